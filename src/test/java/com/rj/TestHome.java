/*
 * Builds a throwaway home for one test: a temporary folder with a copy of conf/, a Config.xml
 * rewritten to point at that folder and at a free port, and a SQLite database there. startServer
 * runs the servlet on that configuration; post then sends commands to it, and count and
 * waitForJobs read the same database through the connection held here.
 */
package com.rj;

import com.rj.checkit.CheckITServlet;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.xmlparser.Document;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

// A home folder with the shipped conf/, its own database and a free port; bin/ only when its jobs are to run real cycles.
public class TestHome
{
	public Path home;
	public String configFile;
	public Connection connection;
	public int port;

	public TestHome(boolean bWithCycle) throws Exception
	{
		home = Files.createTempDirectory("checkit");
		// Files.walk lists a folder before its contents, so each directory is created before the
		// files copied into it; relative paths land under home/conf.
		for (Path source : Files.walk(Path.of("conf")).toList())
			Files.copy(source, home.resolve(source.toString()));
		// Port 0 lets the system pick a free port; the socket is closed at once so the server can
		// bind it later.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		configFile = home + "/conf/Config.xml";
		// "data/" paths move into the home, port 8080 becomes the chosen port, and element values
		// starting with conf/ become absolute.
		Files.writeString(Path.of(configFile), Files.readString(Path.of(configFile)).replace("data/", home + "/")
				.replace("8080", "" + port).replace(">conf/", ">" + home + "/conf/"));
		if (bWithCycle)
			Files.createSymbolicLink(Files.createDirectory(home.resolve("bin")).resolve("discoverycycle"), Path.of("bin/discoverycycle").toAbsolutePath());
		connection = DatabaseUtilities.connect("jdbc:sqlite:" + home + "/checkit.db");
	}

	public TestHome startServer() throws Exception
	{
		CheckITServlet.main(new String[] {configFile});
		return this;
	}

	public String post(String strCommand, String strData) throws Exception
	{
		// The data goes inside CDATA, so XML in strData reaches the server as text and is not
		// parsed as part of the request.
		String strXml = "<Root><strCommand>" + strCommand + "</strCommand><strData><![CDATA[" + strData + "]]></strData></Root>";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/servlet/CheckITServlet")).POST(HttpRequest.BodyPublishers.ofString(strXml)).build();
		return new Document(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getString("Result", null);
	}

	public void waitForJobs() throws InterruptedException
	{
		// Polls at most 120 times every 500 ms, so it gives up after about 60 seconds even if a
		// job is still open.
		for (int n = 0; (n < 120) && (count("tblJob", "strStatus <> 'Job has ended'") > 0); n++)
			Thread.sleep(500);
	}

	public int count(String strTable, String strWhere)
	{
		return DatabaseUtilities.countRows(connection, strTable, strWhere);
	}

	// Debian's snmpd on 127.0.0.1:161; a second start, when one already answers there, fails to bind and ends.
	public static void startSnmpd() throws Exception
	{
		new ProcessBuilder("snmpd", "-C", "-c", "stubs/snmpd.conf", "-Lf", "/dev/null").inheritIO().start().waitFor();
	}
}
