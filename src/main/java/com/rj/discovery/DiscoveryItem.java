/*
 * Fills a text template for one row at a time and appends the result to an export file. The
 * template is read afresh on every call, so edits to it apply from the next row on.
 */
package com.rj.discovery;

import com.rj.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A template with ${column} places; each processed row is appended, filled, to the export file.
public class DiscoveryItem
{
	File template;
	File export;
	HashMap<String,String> itemSettings;
	Logger logger;

	public DiscoveryItem(File fTemplate, File fExport, HashMap<String,String> itemSettings, Logger logger)
	{
		template = fTemplate;
		export = fExport;
		this.itemSettings = itemSettings;
		this.logger = logger;
	}

	// A place that is not a column of the row is filled from the values given, else the item settings.
	public void process(HashMap<String,Object> row, HashMap<String,String> values)
	{
		// A non-null values map replaces the item settings entirely rather than adding to them.
		HashMap<String,String> others = (values == null) ? itemSettings : values;
		try
		{
			// Names are word characters only, so a place such as ${a-b} stays in the text
			// unchanged.
			Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(Files.readString(template.toPath()));
			StringBuilder sb = new StringBuilder();
			while (m.find())
			{
				// containsKey lets a row column that holds null win over the other maps, which
				// gives an empty string.
				Object value = row.containsKey(m.group(1)) ? row.get(m.group(1)) : others.get(m.group(1));
				// Values are XML-escaped, and quoteReplacement keeps a $ or a backslash in a value
				// from being read as a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(StringUtilities.escapeXml(Objects.toString(value, ""))));
			}
			m.appendTail(sb);
			export.getParentFile().mkdirs();
			// CREATE with APPEND makes the file on first use and adds to it afterwards; only the
			// template's own text separates one row's output from the next.
			Files.writeString(export.toPath(), sb, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			// A failed read or write is logged, and that row's output is skipped.
			logger.severe("Error::Discovery Item:" + template + " " + e);
		}
	}
}
