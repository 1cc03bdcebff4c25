/*
 * Runs an embedded Jetty server whose single servlet instance answers POSTed XML commands. init
 * loads the config and derives the install folder. It then opens the connection that all requests
 * share, lets CheckITServerSideUtilities set itself up, and starts a JobScheduler on a second
 * connection. doPost passes strCommand and strData to processCommand one request at a time and
 * wraps the escaped text result in the reply.
 */
package com.rj.checkit;

import com.rj.JobScheduler;
import com.rj.StringUtilities;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.xmlparser.Document;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

// The server: <Root><strCommand/><strData/></Root> in, <Root><Result/></Root> out.
public class CheckITServlet extends HttpServlet
{
	String configFile;
	Connection connection;
	CheckITServerSideUtilities utilities;

	public CheckITServlet(String strConfigFile)
	{
		configFile = strConfigFile;
	}

	@Override
	public void init() throws ServletException
	{
		try
		{
			utilities = new CheckITServerSideUtilities();
			utilities.config = Document.load(configFile);
			// The home folder holds conf/Config.xml.
			utilities.installDirectory = new File(configFile).getAbsoluteFile().getParentFile().getParent() + "/";
			String strUrl = utilities.config.getString("DatabaseURL", null);
			connection = DatabaseUtilities.connect(strUrl);
			utilities.initialize(connection);
			// The scheduler gets its own connection, so its polling does not go through the
			// connection that requests share.
			new JobScheduler(DatabaseUtilities.connect(strUrl), utilities.schedulerId).start();
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String strResult;
		try
		{
			Document doc = new Document(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// Requests are serialised on the servlet, so the shared connection and the utilities'
			// state are used by one request at a time.
			synchronized (this)
			{
				// Missing tags become empty strings rather than null.
				strResult = utilities.processCommand(connection, doc.getString("strCommand", ""), doc.getString("strData", ""));
			}
		}
		catch (RuntimeException e)
		{
			// Runtime failures become an "Error: " text result sent with the normal status. These
			// include request text that is not XML and database errors raised as
			// IllegalStateException.
			strResult = "Error: " + e.getMessage();
		}
		response.setContentType("text/xml;charset=UTF-8");
		// Escaping keeps any XML returned by a command as plain text inside Result; the client
		// parses that text a second time.
		response.getWriter().print("<Root><Result>" + StringUtilities.escapeXml(strResult) + "</Result></Root>");
	}

	// Serves at ServletPath and CheckITServletPath on the port of ServerURL.
	public static void main(String[] args) throws Exception
	{
		Document config = Document.load(args[0]);
		// Only the port of ServerURL is used; its host part plays no role here.
		Server server = new Server(new URL(config.getString("ServerURL", null)).getPort());
		ServletContextHandler context = new ServletContextHandler();
		// One holder is mapped to both paths, so both reach the same servlet instance and its
		// shared connection.
		ServletHolder holder = new ServletHolder(new CheckITServlet(args[0]));
		// Init order 0 makes init run when the server starts rather than on the first request.
		holder.setInitOrder(0);
		context.addServlet(holder, config.getString("ServletPath", null));
		context.addServlet(holder, config.getString("CheckITServletPath", null));
		server.setHandler(context);
		server.start();
	}
}
