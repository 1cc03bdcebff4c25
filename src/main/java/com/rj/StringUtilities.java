/*
 * Provides string helpers for null-tolerant blank checks, literal splitting, tokenizing and
 * escaping element text for XML.
 */
package com.rj;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class StringUtilities
{
	public static String removeLastCharacter(String str)
	{
		return str.isEmpty() ? str : str.substring(0, str.length() - 1);
	}

	public static String[] split(String str, String strSeparator, int nMax)
	{
		// The separator is quoted, so "." splits on a literal dot rather than on any character;
		// nMax is passed on as String.split's limit.
		return str.split(Pattern.quote(strSeparator), nMax);
	}

	public static boolean isBlank(String str)
	{
		return (str == null) || str.trim().isEmpty();
	}

	public static String[] tokenize(String str, String strDelimiters)
	{
		StringTokenizer st = new StringTokenizer(str, strDelimiters);
		// StringTokenizer skips empty tokens, so "a,,b" with "," gives two tokens, not three.
		String[] astrTokens = new String[st.countTokens()];
		for (int n = 0; n < astrTokens.length; n++)
			astrTokens[n] = st.nextToken();
		return astrTokens;
	}

	public static String escapeXml(String str)
	{
		// Quotes are left as they are, so the result suits element text, such as the server's
		// Result element; null becomes an empty string.
		return (str == null) ? "" : str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
