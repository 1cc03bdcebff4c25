/*
 * Dispatches CheckIT server-side commands: it recognizes Run Discovery Cycle, DiscoverNode and
 * DiscoverSubnet and hands any other command to the monitoring platform parent. The two discovery
 * commands insert target addresses, each with an optional community, into tblIpsToDiscover and
 * then try to queue a discovery job through startJob. startJob declines to queue while
 * getRunningJobStatus reports a discovery-related job that has not ended, and returns that status
 * instead.
 */
package com.rj.checkit;

import com.rj.JobScheduler;
import com.rj.StringCodec;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.io.PathUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.monitoringplatform.MonitoringPlatformServerSideUtilities;
import com.rj.IpUtilities;

import java.io.File;
import java.sql.Connection;

public class CheckITServerSideUtilities extends MonitoringPlatformServerSideUtilities
{

	@Override
	public void initialize(Connection connection)
	{
		super.initialize(connection);
		// Runs after the parent's initialize, which the config lookup relies on; SchedulerId
		// defaults to 1 and is passed to every job added by startJob.
		schedulerId = config.getInteger("SchedulerId", 1);
	}

	public CheckITServerSideUtilities()
    {
    }

	@Override
	public String processCommand(Connection connection, String strCommand, String strData)
	{
		
		Boolean found = false;
		String strReturn = "Command not found.";
		
		// Each command is tested in its own if. found records whether any matched so that
		// unmatched commands fall through to the parent, and every matched case replaces the
		// default message.
		if (strCommand.compareToIgnoreCase("Run Discovery Cycle") == 0)
		{
			found = true;
			strReturn = startJob(connection, strCommand, null);
		}

		if (strCommand.compareToIgnoreCase("DiscoverNode") == 0)
		{
			found = true;
			Document doc = new Document(strData);
			String strNode = doc.getString("strNode",null);
			String strCommunity = doc.getString("strCommunity",null);
			// A community equal to the text "null", in any letter case, is stored without
			// decoding; any other non-null value is decoded with StringCodec.
			if ((strCommunity != null) && (strCommunity.compareToIgnoreCase("null") != 0))
				strCommunity = StringCodec.decode(strCommunity);
			DatabaseUtilities.execute(connection, "INSERT INTO tblIpsToDiscover (strIpAddr,strAdditionalCommunity) VALUES ('" + escapeSql(strNode) + "', '" + escapeSql(strCommunity) + "')", DatabaseUtilities.QueryType.NonQuery);
			// The address row is inserted before the job request, and the note is appended whether
			// startJob queued a job or returned a running job's status.
			strReturn = startJob(connection, "Run Discovery Cycle", null);
			strReturn += " IP Address was added to Discovery list.";
		}

		if (strCommand.compareToIgnoreCase("DiscoverSubnet") == 0)
		{
			found = true;
			Document doc = new Document(strData);
			String strSubnet = doc.getString("strSubnet",null);
			String strCommunity = doc.getString("strCommunity",null);
			if ((strCommunity != null) && (strCommunity.compareToIgnoreCase("null") != 0))
				strCommunity = StringCodec.decode(strCommunity);

			//Parse the Subnet value to get the network value then discover the subnet hosts.
			int nTokenIndex = strSubnet.lastIndexOf(".0");
			String strNetwork = strSubnet.substring(0,nTokenIndex) + ".1-254";
			String [] aHostList = IpUtilities.expandIpRange(strNetwork);
			for (String strHost : aHostList)
			{
				DatabaseUtilities.execute(connection, "INSERT INTO tblIpsToDiscover (strIpAddr,strAdditionalCommunity) VALUES ('" + escapeSql(strHost) + "', '" + escapeSql(strCommunity) + "')", DatabaseUtilities.QueryType.NonQuery);
			}
			
			strReturn = startJob(connection, "Run Discovery Cycle", null);
			strReturn += " Subnet IP Addresses were added to Discovery list.";
		}
		
		if (!found)
			strReturn = super.processCommand(connection, strCommand, strData);
		
		return (strReturn);
	}

	// Doubles single quotes so a value can be embedded in a SQL string literal.
	private static String escapeSql(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Queues a scheduled job only for Run Discovery Cycle; any other command yields "Invalid
	 * parameters passed." unless a running job's status is returned first.
	 */
	private String startJob(Connection connection, String strCommand, String strUrl)
	{
		String strReturn = "";
		
		String strStatus = getRunningJobStatus(connection);
		// If the reported status does not contain the end marker, a job counts as still running.
		// The status text is then returned and no new job is queued.
		if ((strStatus != null) && (strStatus.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1))
			strReturn = strStatus;
		else
		{
			String strCommandLine = null;
			String strReturnMessage = "GUI Launched:" + strCommand;
			if (strCommand.compareToIgnoreCase("Run Discovery Cycle") == 0)
			{
				strCommandLine = PathUtilities.normalize(installDirectory + "bin/discoverycycle ");
				// A ':' path separator indicates a Unix-like system, where the command line is
				// prefixed with sudo.
				if (File.pathSeparator.compareTo(":") == 0)
					strCommandLine = "sudo " + strCommandLine;
			}
				
			if (strCommandLine == null)
				strReturn = "Invalid parameters passed.";
			else
			{
				// The job time is the current time in whole seconds since the epoch.
				Integer nCmdTime = (int) (System.currentTimeMillis() / 1000);
				JobScheduler.addJob(connection, jobSource, nCmdTime, strCommand, strCommandLine, strReturnMessage, 0, "Default", schedulerId, true,null,null);
				strReturn = strReturnMessage;
			}
		}
		return (strReturn);
	}
	
	/**
	 * Checks three job names in order and stops at the first whose status is null or lacks the
	 * "Job has ended" marker, returning that status. If all three have ended it returns the last
	 * status, which contains the marker, so startJob treats nothing as running; a null return also
	 * lets startJob queue the job.
	 */
	private String getRunningJobStatus(Connection connection)
	{
		Boolean bReturn = false;
		String strReturn = null;
		
		strReturn = getJobStatus(connection,"Run Discovery Cycle");
		if ((strReturn == null) || (strReturn.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1))
			bReturn = true;
		
		if (!bReturn)
		{
			strReturn = getJobStatus(connection,"Run Arp Provisioning and Discovery");
			if ((strReturn == null) || (strReturn.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1))
				bReturn = true;
		}
		
		if (!bReturn)
		{
			strReturn = getJobStatus(connection,"Add Arp Info to Provision File");
			if ((strReturn == null) || (strReturn.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1))
				bReturn = true;
		}

		return(strReturn);
	}
}
