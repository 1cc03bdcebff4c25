/*
 * Polls one IP address over SNMP v2c and records the device in tblObject as a Node row (or the
 * given object type), with Interface and Address child rows linked through nParentObjectId.
 * discover first finds a community that answers a sysName GET, then finds or inserts the node. It
 * then walks the interface, address and ARP tables. Along the way it feeds the shared maps:
 * newIpList marks addresses already covered, and ipHash collects neighbours still to visit. store
 * and delete need the nodeId that discover sets.
 */
package com.rj.checkit.discovery.network;

import com.rj.common.database.DatabaseUtilities;
import com.rj.common.database.DatabaseUtilities.QueryType;
import com.rj.common.database.QueryResult;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

// One address asked over SNMP; what it answers is stored as a Node with its Interface and Address rows.
public class DiscoveryTarget
{
	public String ipAddress;
	public Integer nodeId;
	Network network;
	String objectType;

	public DiscoveryTarget(String strIpAddress, Network network, String strObjectType)
	{
		ipAddress = strIpAddress;
		this.network = network;
		objectType = strObjectType;
	}

	// True only when the address answers and its node was not stored before.
	public Boolean discover(Integer nUpdateTime, HashMap<String,String> ipHash, HashMap<String,Integer> newIpList, String strCommunity, HashMap<String,Integer> nodeHash)
	{
		Connection connection = network.discoveryContext.connection;
		// The address is marked before any request, so it stays out of ipHash even when it never
		// answers.
		newIpList.put(ipAddress, nUpdateTime);
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping()))
		{
			snmp.listen();
			CommunityTarget<UdpAddress> target = null;
			String strSysName = null;
			// The given community is tried first, then the config's Community (default "public").
			// The LinkedHashSet keeps that order and drops a repeat, so the same community is
			// never asked twice.
			for (String strTry : new LinkedHashSet<String>(Arrays.asList(strCommunity, network.discoveryContext.config.getString("Community", "public"))))
			{
				// A null given community is skipped, leaving only the configured one.
				if (strTry == null)
					continue;
				target = new CommunityTarget<UdpAddress>(new UdpAddress(ipAddress + "/161"), new OctetString(strTry));
				target.setVersion(SnmpConstants.version2c);
				// With a 1000 ms timeout and one retry, a silent address costs about two seconds
				// per community tried.
				target.setTimeout(1000);
				target.setRetries(1);
				// getResponse is null on timeout, and an error status of 0 means the agent
				// answered the sysName GET.
				PDU response = snmp.send(new PDU(PDU.GET, List.of(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")))), target).getResponse();
				if ((response != null) && (response.getErrorStatus() == 0))
				{
					strSysName = response.get(0).getVariable().toString();
					break;
				}
			}
			// No community worked, so nothing about this address is stored.
			if (strSysName == null)
				return false;

			// An address known either as a node or as one of a node's addresses resolves to that
			// node, so a device reached through another of its addresses is not stored twice. Both
			// halves of the query read back as column nObjectId.
			QueryResult rs = DatabaseUtilities.execute(connection, "SELECT nObjectId FROM tblObject WHERE strType = 'Node' AND strIpAddr = ? UNION ALL SELECT nParentObjectId FROM tblObject WHERE strType = 'Address' AND strIpAddr = ?", QueryType.Query, ipAddress, ipAddress);
			Boolean bNew = !rs.next();
			if (bNew)
			{
				// RETURNING hands back the new id as a result set, which is why the insert runs as
				// a Query.
				rs = DatabaseUtilities.execute(connection, "INSERT INTO tblObject (strType,strIpAddr) VALUES (?,?) RETURNING nObjectId", QueryType.Query, objectType, ipAddress);
				rs.next();
			}
			// Either way, the current row now holds the node id, from the lookup or from the
			// insert.
			nodeId = rs.getInteger("nObjectId");
			// Name and update time are refreshed on every answered poll, whether the node is new
			// or not.
			DatabaseUtilities.execute(connection, "UPDATE tblObject SET strName = ?, nUpdateTime = ? WHERE nObjectId = ?", QueryType.NonQuery, strSysName, nUpdateTime, nodeId);

			// ifIndex, ifDescr, ifOperStatus
			for (VariableBinding[] row : walk(snmp, target, "1.3.6.1.2.1.2.2.1.1", "1.3.6.1.2.1.2.2.1.2", "1.3.6.1.2.1.2.2.1.8"))
				store("Interface", row[1].getVariable().toString(), null, row[0].getVariable().toInt(), row[2].getVariable().toInt(), nUpdateTime);
			// ipAdEntAddr, ipAdEntIfIndex
			for (VariableBinding[] row : walk(snmp, target, "1.3.6.1.2.1.4.20.1.1", "1.3.6.1.2.1.4.20.1.2"))
			{
				// An Address row is keyed by its IP and carries the ifIndex that AddressRecords
				// later uses to copy its interface's status.
				store("Address", null, row[0].getVariable().toString(), row[1].getVariable().toInt(), null, nUpdateTime);
				// The device's own addresses count as covered, so none of them is queued as a
				// neighbour.
				newIpList.put(row[0].getVariable().toString(), nUpdateTime);
			}
			// ipNetToMediaNetAddress: neighbours not seen yet are discovered next.
			for (VariableBinding[] row : walk(snmp, target, "1.3.6.1.2.1.4.22.1.3"))
			{
				String strIp = row[0].getVariable().toString();
				// Only addresses that are neither covered nor already queued are added, with a
				// null value.
				if (!newIpList.containsKey(strIp) && !ipHash.containsKey(strIp))
					ipHash.put(strIp, null);
			}
			return bNew;
		}
		catch (IOException e)
		{
			// Transport failures are logged and count as not new; any rows already written stay.
			network.discoveryContext.logger.severe("Error::SNMP to " + ipAddress + " failed: " + e);
			return false;
		}
	}

	// The rows of a table whose columns all answered.
	static List<VariableBinding[]> walk(Snmp snmp, CommunityTarget<UdpAddress> target, String... astrColumns)
	{
		OID[] aColumns = new OID[astrColumns.length];
		for (int n = 0; n < aColumns.length; n++)
			aColumns[n] = new OID(astrColumns[n]);
		// Each returned array holds one row's columns in the order asked, so callers index row[0],
		// row[1] by that order. Rows from error events, or with any asked column missing, are
		// dropped; an interface without ifDescr is not stored at all.
		return new TableUtils(snmp, new DefaultPDUFactory()).getTable(target, aColumns, null, null).stream()
				.filter(event -> !event.isError() && (event.getColumns() != null) && !Arrays.asList(event.getColumns()).contains(null))
				.map(TableEvent::getColumns).toList();
	}

	// Updates this node's child, an interface found by its ifIndex or an address by its IP, else inserts it.
	void store(String strType, String strName, String strIpAddr, Integer nIfIndex, Integer nOperStatus, Integer nUpdateTime)
	{
		Connection connection = network.discoveryContext.connection;
		Boolean bInterface = strType.equals("Interface");
		// The UPDATE runs as a Query so that its RETURNING row count shows whether a child
		// matched; a count of zero leads to the insert. The key is nIfIndex for an interface and
		// strIpAddr for an address, always within this nodeId. Every column is written, so an
		// interface update nulls strIpAddr, and an address update nulls strName and nOperStatus.
		if (DatabaseUtilities.execute(connection, "UPDATE tblObject SET strName = ?, strIpAddr = ?, nIfIndex = ?, nOperStatus = ?, nUpdateTime = ? WHERE strType = ? AND nParentObjectId = ? AND " + (bInterface ? "nIfIndex" : "strIpAddr") + " = ? RETURNING nObjectId",
				QueryType.Query, strName, strIpAddr, nIfIndex, nOperStatus, nUpdateTime, strType, nodeId, bInterface ? nIfIndex : strIpAddr).getRowCount() == 0)
			DatabaseUtilities.execute(connection, "INSERT INTO tblObject (strName,strIpAddr,nIfIndex,nOperStatus,nUpdateTime,strType,nParentObjectId) VALUES (?,?,?,?,?,?,?)",
					QueryType.NonQuery, strName, strIpAddr, nIfIndex, nOperStatus, nUpdateTime, strType, nodeId);
	}

	public void delete()
	{
		// This removes the node and its direct children only; rows nested below a child are not
		// touched.
		DatabaseUtilities.execute(network.discoveryContext.connection, "DELETE FROM tblObject WHERE nObjectId = ? OR nParentObjectId = ?", QueryType.NonQuery, nodeId, nodeId);
	}

	public static void processRecord(Connection connection, Integer nObjectId)
	{
		// A node row is set to 'Up' without any further check.
		DatabaseUtilities.execute(connection, "UPDATE tblObject SET strStatus = 'Up' WHERE nObjectId = ?", QueryType.NonQuery, nObjectId);
	}
}
