package com.rj.checkit.discovery.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.TestHome;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.database.DatabaseUtilities.QueryType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Discovery cycles against Debian's snmpd on 127.0.0.1, and the rules they rest on.
class NetworkTest
{
	@BeforeAll
	static void startSnmpd() throws Exception
	{
		TestHome.startSnmpd();
	}

	/**
	 * Reads the configuration without running a cycle, so single steps can be called on their own.
	 */
	static Network load(TestHome home) throws Exception
	{
		Network network = new Network();
		network.loadConfig(home.configFile);
		return network;
	}

	@Test
	void aKnownNodeIsRediscoveredStoredExportedAndItsViewsRefreshed() throws Exception
	{
		TestHome home = new TestHome(false);
		List<String> requests = new ArrayList<String>();
		// Listens on the port Config.xml now names for the server and records each request body,
		// so the view refresh the cycle sends can be checked.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", home.port), 0);
		server.createContext("/", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends the 200 reply with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The node is already known, so the licence limit of 0 does not refuse it.
		DatabaseUtilities.execute(home.connection, "INSERT INTO tblObject (strType,strIpAddr) VALUES ('Node','127.0.0.1')", QueryType.NonQuery);
		Network.main(new String[] {home.configFile});
		server.stop(0);
		assertEquals(1, home.count("tblObject", "strType = 'Node' AND strStatus = 'Up' AND strName IS NOT NULL"));
		assertEquals(1, home.count("tblObject", "strType = 'Interface' AND strName = 'lo' AND strStatus = 'Up'"));
		assertEquals(1, home.count("tblObject", "strType = 'Address' AND strIpAddr = '127.0.0.1' AND strStatus = 'Up'"));
		assertTrue(Files.readString(home.home.resolve("export/Interface.xml")).contains("<Name>lo</Name>"));
		assertTrue(Files.readString(home.home.resolve("export/Address.xml")).contains("<IpAddress>127.0.0.1</IpAddress>"));
		assertTrue(requests.get(0).contains("<strCommand>GenerateViewByName</strCommand>\t<strData>Interfaces</strData>"));
		assertTrue(Files.readString(home.home.resolve("logs/NetworkDiscovery.log")).contains("completed successfully"));
	}

	@Test
	void onNewNodeViewsAreRefreshedAfterTenNewNodesAndAtTheEnd() throws Exception
	{
		TestHome home = new TestHome(false);
		// Summary is refreshed on new nodes.
		Files.writeString(home.home.resolve("conf/DiscoveryRefreshedViews.txt"), "Summary,OnNewNode\n");
		// Ten known addresses, each accepted by the overridden processNode, give one refresh after
		// the tenth new node and one at the end, two in all.
		for (int n = 1; n <= 10; n++)
			DatabaseUtilities.execute(home.connection, "INSERT INTO tblObject (strType,strIpAddr) VALUES ('Address',?)", QueryType.NonQuery, "127.0.0." + n);
		List<String> views = new ArrayList<String>();
		Network network = new Network()
		{
			@Override
			public Boolean processNode(DiscoveryTarget dt, String strCmdLineCommunity, Integer nUpdateTime, HashMap<String,Integer> newIpList, HashMap<String,String> ipHash, HashMap<String,Integer> nodeHash)
			{
				return true;
			}

			@Override
			public void generateViewByName(String viewName)
			{
				views.add(viewName);
			}
		};
		network.loadConfig(home.configFile);
		network.runDiscovery();
		assertEquals(List.of("Summary", "Summary"), views);
	}

	@Test
	void aNewNodeIsRefusedByTheLicenceLimitAndDeleted() throws Exception
	{
		TestHome home = new TestHome(false);
		// An unknown queued address is a new node; the counter of 0 refuses it, and both the node
		// and its queue row are removed.
		DatabaseUtilities.execute(home.connection, "INSERT INTO tblIpsToDiscover VALUES ('127.0.0.1','public')", QueryType.NonQuery);
		Network.main(new String[] {home.configFile});
		assertTrue(Files.readString(home.home.resolve("logs/NetworkDiscovery.log")).contains("Error::Nodes license limits:0 was reached. Node:127.0.0.1 was deleted."));
		assertEquals(0, home.count("tblObject", "1 = 1"));
		assertEquals(0, home.count("tblIpsToDiscover", "1 = 1"));
	}

	@Test
	void onlyIncludedAddressesAreAsked() throws Exception
	{
		TestHome home = new TestHome(false);
		Files.writeString(home.home.resolve("conf/DiscoveryIncludeIpList.txt"), "# loopback only\n127.0.0.1-9, 127.0.1.1 300.1.1.1\n");
		Network network = load(home);
		assertEquals(List.of("127.0.0.1-9", "127.0.1.1"), network.includeIpList);
		// The range 1-9 covers the last octet 9 but not 10.
		assertTrue(network.isIpIncluded(network.includeIpList, "127.0.0.9"));
		assertFalse(network.isIpIncluded(network.includeIpList, "127.0.0.10"));
		// An empty list includes every address except a .255 one.
		assertFalse(network.isIpIncluded(new ArrayList<String>(), "127.0.0.255"));
		assertTrue(network.isIpIncluded(new ArrayList<String>(), "127.0.0.10"));
		HashMap<String,Integer> newIpList = new HashMap<String,Integer>();
		// An address outside the include list is refused before any query, so nothing is added to
		// newIpList.
		assertFalse(network.processNode(new DiscoveryTarget("127.0.0.20", network, "Node"), null, 0, newIpList, new HashMap<String,String>(), new HashMap<String,Integer>()));
		assertTrue(newIpList.isEmpty());
	}

	@Test
	void queuedAddressesAreTakenOnceAndKnownOnesOnlyWhenNoneAreQueued() throws Exception
	{
		TestHome home = new TestHome(false);
		Network network = load(home);
		assertEquals(List.of("127.0.0.1"), List.copyOf(network.loadKnownAddresses().keySet()));
		DatabaseUtilities.execute(home.connection, "INSERT INTO tblObject (strType,strIpAddr,nUpdateTime) VALUES ('Address','127.0.0.3',5)", QueryType.NonQuery);
		// Two queue rows for one address keep the last community, "b"; taking them also clears
		// that address's nUpdateTime.
		DatabaseUtilities.execute(home.connection, "INSERT INTO tblIpsToDiscover VALUES ('127.0.0.3','a'), ('127.0.0.3','b')", QueryType.NonQuery);
		assertEquals("b", network.takeIpsToDiscover().get("127.0.0.3"));
		assertEquals(1, home.count("tblObject", "nUpdateTime IS NULL"));
		// The queue is emptied by the first take, so a second take finds nothing and known
		// addresses are read from tblObject instead.
		assertEquals(0, network.takeIpsToDiscover().size());
		assertEquals(List.of("127.0.0.3"), List.copyOf(network.loadKnownAddresses().keySet()));
	}

	@Test
	void itemsFileLinesAndViewKeys() throws Exception
	{
		TestHome home = new TestHome(false);
		// Lines starting with # and lines without a comma are skipped; the key maps to everything
		// after the first comma.
		Files.writeString(home.home.resolve("conf/DiscoveryRefreshedViews.txt"), "#Skipped,OnNewNode\nSummary,OnNewNode,OnUserNode\nNoKey\n");
		// Each line names an export file and its query; a missing item is logged and the remaining
		// lines are still handled.
		Files.writeString(home.home.resolve("conf/discoveryitems2process.txt"), "# comment\nNode.xml,SELECT * FROM tblObject WHERE strType = 'Node'\nMissing.xml,SELECT * FROM tblObject\nno query\n");
		DatabaseUtilities.execute(home.connection, "INSERT INTO tblObject (strType,strName) VALUES ('Node','a<b')", QueryType.NonQuery);
		Network network = load(home);
		assertEquals(Map.of("Summary", "OnNewNode,OnUserNode"), network.refreshedViews);
		network.processItemsFile();
		// Column values are XML-escaped, so a<b is written as a&lt;b.
		assertTrue(Files.readString(home.home.resolve("export/Node.xml")).contains("<Name>a&lt;b</Name>"));
		assertTrue(Files.readString(home.home.resolve("logs/NetworkDiscovery.log")).contains("Error::Discovery Item:Missing.xml not found."));
	}
}
