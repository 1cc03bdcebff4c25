/*
 * Posts XML to the server with Apache HttpClient. post sends the text as UTF-8 text/xml and
 * returns the body only for status 200. sendRequest parses that body and turns transport, status
 * or parse failures into a dialog, while postRequest only logs them.
 */
package com.rj.common.swing;

import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class SwingHTTPUtilities
{
	// The reply as a document, or null after a message when there is no usable reply.
	public static Document sendRequest(ApplicationFrame frame, String strUrl, String strXml, HttpClientContext context)
	{
		try
		{
			// IllegalArgumentException comes from Document when the reply text is not XML.
			return new Document(post(strUrl, strXml, context));
		}
		catch (IOException | IllegalArgumentException e)
		{
			// The message dialog is modal, so the caller waits until it is dismissed before
			// getting null.
			JOptionPane.showMessageDialog(frame.getContentPane(), "No usable reply from " + strUrl + ": " + e.getMessage(), "Server Request", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	// For a background process: a failure is logged, not shown. The server asks no user or password.
	public static void postRequest(String strUrl, String strUser, String strPassword, String strXml, Logger logger, Boolean bShowErrors)
	{
		try
		{
			// No context is passed, so each background request carries no state from earlier ones.
			post(strUrl, strXml, null);
		}
		catch (Exception e)
		{
			// Every exception, runtime ones included, ends here and is only logged.
			logger.severe("Error::Request to " + strUrl + " failed: " + e);
		}
	}

	static String post(String strUrl, String strXml, HttpClientContext context) throws IOException
	{
		HttpPost post = new HttpPost(strUrl);
		post.setEntity(new StringEntity(strXml, ContentType.TEXT_XML.withCharset(StandardCharsets.UTF_8)));
		// A client is created and closed on every call; only the passed context carries state
		// between calls.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post, context))
		{
			// Any status other than 200 is treated as a failure, with the status line as its
			// message.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new IOException(response.getStatusLine().toString());
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}
}
