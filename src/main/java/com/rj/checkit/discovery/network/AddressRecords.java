/*
 * Sets an Address row's strStatus from the Interface row that has the same parent node and the
 * same nIfIndex. When no such interface exists, the subquery gives NULL, and the status becomes
 * NULL.
 */
package com.rj.checkit.discovery.network;

import com.rj.common.database.DatabaseUtilities;

import java.sql.Connection;

public class AddressRecords
{
	// An address takes the status of its node's interface with the same ifIndex.
	public static void processRecord(Connection connection, Integer nObjectId)
	{
		DatabaseUtilities.execute(connection, "UPDATE tblObject SET strStatus = (SELECT i.strStatus FROM tblObject i WHERE i.strType = 'Interface' AND i.nParentObjectId = tblObject.nParentObjectId AND i.nIfIndex = tblObject.nIfIndex) WHERE nObjectId = ?", DatabaseUtilities.QueryType.NonQuery, nObjectId);
	}
}
