/*
 * Reads a text file's lines with Files.readAllLines, which decodes as UTF-8, so a file that is not
 * valid UTF-8 also reads as no lines.
 */
package com.rj.common.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TextFileUtilities
{
	// An absent or unreadable file reads as no lines.
	public static String[] readLines(String strFile)
	{
		try
		{
			return Files.readAllLines(Path.of(strFile)).toArray(new String[0]);
		}
		catch (IOException e)
		{
			return new String[0];
		}
	}
}
