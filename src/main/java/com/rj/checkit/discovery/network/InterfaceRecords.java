/*
 * Sets an Interface row's strStatus from its stored nOperStatus; a NULL nOperStatus also falls
 * through the CASE to 'Down'.
 */
package com.rj.checkit.discovery.network;

import com.rj.common.database.DatabaseUtilities;

import java.sql.Connection;

public class InterfaceRecords
{
	// ifOperStatus 1 is up; any other value is down.
	public static void processRecord(Connection connection, Integer nObjectId)
	{
		DatabaseUtilities.execute(connection, "UPDATE tblObject SET strStatus = CASE nOperStatus WHEN 1 THEN 'Up' ELSE 'Down' END WHERE nObjectId = ?", DatabaseUtilities.QueryType.NonQuery, nObjectId);
	}
}
