/*
 * Exercises the server over HTTP on one shared home: each test posts a command, checks the Result
 * text and then checks the rows it expects in that home's database. The last test builds a second
 * home whose job runs a real discovery cycle against the local snmpd.
 */
package com.rj.checkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.StringCodec;
import com.rj.TestHome;
import com.rj.common.database.DatabaseUtilities;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The server over HTTP. Its jobs find no bin/discoverycycle and end at once, except in runDiscoveryCycle's own home.
class ServerTest
{
	static TestHome server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestHome(false).startServer();
	}

	static String discoverNode(String strIp) throws Exception
	{
		// The community is sent encoded with StringCodec, and the test expects it stored decoded
		// as "private".
		return server.post("DiscoverNode", "<Data><strNode>" + strIp + "</strNode><strCommunity>" + StringCodec.encode("private".getBytes()) + "</strCommunity></Data>");
	}

	@Test
	void discoverNodeQueuesTheAddressAndAJob() throws Exception
	{
		// Earlier jobs must end first; otherwise the reply reports the running job instead of a
		// newly launched one.
		server.waitForJobs();
		assertEquals("GUI Launched:Run Discovery Cycle IP Address was added to Discovery list.", discoverNode("127.0.0.7"));
		assertEquals(1, server.count("tblIpsToDiscover", "strIpAddr = '127.0.0.7' AND strAdditionalCommunity = 'private'"));
		// The queued job's command line starts with sudo and names the home's bin/discoverycycle.
		assertTrue(server.count("tblJob", "strName = 'Run Discovery Cycle' AND strCommandLine LIKE 'sudo %/bin/discoverycycle%'") > 0);
	}

	@Test
	void aRunningJobIsReportedAndNoSecondJobQueued() throws Exception
	{
		// An open job with this name makes the server report its status instead of queueing a
		// second job.
		DatabaseUtilities.execute(server.connection, "INSERT INTO tblJob (strName,nSchedulerId,strStatus) VALUES ('Run Discovery Cycle',99,'Job is running')", DatabaseUtilities.QueryType.NonQuery);
		int nJobs = server.count("tblJob", "1 = 1");
		assertEquals("Run Discovery Cycle: Job is running IP Address was added to Discovery list.", discoverNode("127.0.0.8"));
		assertEquals("Run Discovery Cycle: Job is running", server.post("Run Discovery Cycle", ""));
		assertEquals(nJobs, server.count("tblJob", "1 = 1"));
		// Ending the fake job keeps waitForJobs in other tests from waiting out its full minute on
		// it.
		DatabaseUtilities.execute(server.connection, "UPDATE tblJob SET strStatus = 'Job has ended' WHERE nSchedulerId = 99", DatabaseUtilities.QueryType.NonQuery);
	}

	@Test
	void discoverSubnetQueuesItsHosts() throws Exception
	{
		// The literal text "null" is stored as the community as it is.
		assertTrue(server.post("DiscoverSubnet", "<Data><strSubnet>127.0.5.0</strSubnet><strCommunity>null</strCommunity></Data>").endsWith(" Subnet IP Addresses were added to Discovery list."));
		assertEquals(254, server.count("tblIpsToDiscover", "strIpAddr LIKE '127.0.5.%' AND strAdditionalCommunity = 'null'"));
		// The network and broadcast addresses, .0 and .255, are not queued.
		assertEquals(0, server.count("tblIpsToDiscover", "strIpAddr IN ('127.0.5.0','127.0.5.255')"));
	}

	@Test
	void interfaceStatusAndViewsAndUnknownCommands() throws Exception
	{
		for (String strName : new String[] {"lo", "eth0", "eth1"})
			DatabaseUtilities.execute(server.connection, "INSERT INTO tblObject (strType,strName,strStatus) VALUES ('Interface',?,'Up')", DatabaseUtilities.QueryType.NonQuery, strName);
		String strData = "<Data><Parameter><Key>UpdateType</Key><Value>%s</Value></Parameter><Parameter><Key>NewStatus</Key><Value>%s</Value></Parameter><Parameter><Key>SelectedList</Key><Value>%s</Value></Parameter></Data>";
		// The three interfaces get object ids 1 to 3 in insert order, so "1,3" updates lo and
		// eth1.
		assertEquals("2 interface(s) were updated to Down.", server.post("Update Interface Status", String.format(strData, "Selected", "Down", "1,3")));
		assertEquals(2, server.count("tblObject", "strStatus = 'Down'"));
		// Row elements are named after the columns of conf/views/Interfaces.sql.
		assertTrue(server.post("GenerateViewByName", "Interfaces").contains("<Row><Object_Id>3</Object_Id><Interface>eth1</Interface><Status>Down</Status></Row>"));
		// "All" ignores the empty selection and updates all three rows.
		assertEquals("3 interface(s) were updated to Testing.", server.post("Update Interface Status", String.format(strData, "All", "Testing", "")));
		assertEquals("Command not found.", server.post("Reboot", ""));
		// No Nodes.sql exists under conf/views.
		assertEquals("View not found: Nodes", server.post("GenerateViewByName", "Nodes"));
	}

	@Test
	void runDiscoveryCycleRunsACycleToItsEnd() throws Exception
	{
		TestHome.startSnmpd();
		TestHome home = new TestHome(true).startServer();
		assertEquals("GUI Launched:Run Discovery Cycle", home.post("Run Discovery Cycle", ""));
		home.waitForJobs();
		assertEquals(1, home.count("tblJob", "strStatus = 'Job has ended'"));
		assertTrue(Files.readString(home.home.resolve("logs/NetworkDiscovery.log")).contains("completed successfully"));
	}
}
