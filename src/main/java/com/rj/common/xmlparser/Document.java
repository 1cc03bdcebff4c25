/*
 * Wraps a DOM document parsed from XML text or a file, and reads element text by tag name anywhere
 * in the tree. getString and getInteger take the first match in document order and fall back to
 * the default only when no such element exists. An element that is present but empty yields an
 * empty string.
 */
package com.rj.common.xmlparser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Document
{
	public org.w3c.dom.Document document;

	public Document(String strXml)
	{
		try
		{
			// The factory is left non-namespace-aware, so tag names are matched as written, prefix
			// included.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strXml)));
		}
		catch (Exception e)
		{
			// Failures become unchecked, and sendRequest and doPost catch them as runtime errors.
			throw new IllegalArgumentException("Not a usable XML document: " + e.getMessage(), e);
		}
	}

	public static Document load(String strFile) throws IOException
	{
		// Files.readString decodes as UTF-8, whatever encoding the XML declaration names.
		return new Document(Files.readString(Path.of(strFile)));
	}

	// The text of every element with this tag, in document order, CDATA included.
	public List<String> getStrings(String strTag)
	{
		List<String> list = new ArrayList<String>();
		NodeList nodes = document.getElementsByTagName(strTag);
		for (int n = 0; n < nodes.getLength(); n++)
			list.add(nodes.item(n).getTextContent());
		return list;
	}

	public String getString(String strTag, String strDefault)
	{
		List<String> list = getStrings(strTag);
		return list.isEmpty() ? strDefault : list.get(0);
	}

	public Integer getInteger(String strTag, Integer nDefault)
	{
		String str = getString(strTag, null);
		// The text is trimmed first, so " 42 " gives 42; text that is not an integer throws
		// NumberFormatException rather than returning the default.
		return (str == null) ? nDefault : Integer.valueOf(str.trim());
	}
}
