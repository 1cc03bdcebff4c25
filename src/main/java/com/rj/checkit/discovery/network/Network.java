/*
 * Runs one network discovery cycle as a standalone program: main loads a DiscoveryContext from the
 * configuration file, then runDiscovery walks a working set of IP addresses, discovering each as a
 * DiscoveryTarget. Addresses queued in tblIpsToDiscover take priority and are polled between
 * discovered addresses; otherwise the cycle starts from the addresses already stored in tblObject.
 * For each discovered node, the node, interface and address rows touched in this cycle are
 * exported through discovery items and then processed record by record. Configured views are
 * regenerated on the server over HTTP at intervals and once more at the end.
 */
package com.rj.checkit.discovery.network;

import com.rj.ExceptionLogger;
import com.rj.common.CommonApiJni;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.database.QueryResult;
import com.rj.common.io.PathUtilities;
import com.rj.common.io.TextFileUtilities;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.discovery.DiscoveryItem;
import com.rj.discovery.DiscoveryItemSet;
import com.rj.StringUtilities;
import com.rj.IpUtilities;
import com.rj.networkdiscovery.DiscoveryContext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class Network
{
	DiscoveryContext discoveryContext;
	/**
	 * Maps a view name to its refresh key; keys containing OnUserNode or OnNewNode decide when
	 * runDiscovery regenerates the view mid-cycle.
	 */
	HashMap<String,String> refreshedViews = new HashMap<String,String>();
	/**
	 * IP entries allowed for discovery; a null or empty list lets isIpIncluded accept every valid
	 * host address.
	 */
	ArrayList<String> includeIpList = null;
	String serverUrl = null;
	String servletPath = null;
	/**
	 * The limit comes from the license counter, with -1 meaning no limit; nodeCount starts as the
	 * number of Node rows and grows with each successful discovery.
	 */
	Integer nodeLicenseLimit = 0;
	Integer nodeCount = 0;

	public Network()
	{
		discoveryContext = new DiscoveryContext();
	}
	
	/**
	 * discoveryContext.load must come first, because the license path, node count, server settings
	 * and include list below all read from the loaded context; call this before runDiscovery.
	 */
	void loadConfig(String fileName) throws IOException
	{
		discoveryContext.load(fileName,null);
		
		nodeLicenseLimit = CommonApiJni.CommonGetCounter(discoveryContext.homeDirectory + "/conf/" + discoveryContext.licenseFileName,"3");
		nodeCount = DatabaseUtilities.countRows(discoveryContext.connection, "tblObject", "strType = 'Node'");
		
		serverUrl = discoveryContext.config.getString("ServerURL",null);
		servletPath = discoveryContext.config.getString("ServletPath",null);
		
		String refreshedViewsFile = discoveryContext.config.getString("DiscoveryRefreshedViewsFile",null);
		
		if (refreshedViewsFile != null)
		{
			String [] views = TextFileUtilities.readLines(refreshedViewsFile);
			for (String view : views)
			{
				// Blank lines and lines starting with # are skipped, and only lines that split
				// into exactly two parts, view name and key, are kept.
				if ((view != null) && (view.length() > 0) && (view.substring(0,1).compareTo("#") != 0))
				{
					//the format is viewName,Key
					String[] viewInfo = StringUtilities.split(view, ",", 2);
					if (viewInfo.length == 2)
						refreshedViews.put(viewInfo[0], viewInfo[1]);
				}
			}
		}
		
		includeIpList = loadIncludeList();
	}
	
	
    /**
     * Known addresses are loaded only when nothing is queued at the start. A cycle started by
     * queued IPs continues only with whatever is left in ipHash once those IPs are processed,
     * since ipHash is handed to each discovery.
     */
    public void runDiscovery()
    {
		Boolean bReturn = false;
		// Counts successful discoveries since the last OnNewNode refresh; views with that key are
		// regenerated once it reaches 10.
		Integer nUpdateCount = 0;
		// Cycle start in whole seconds; rows whose nUpdateTime is at least this value count as
		// touched by this cycle in the export and child-processing queries.
		Integer nUpdateTime = (int) (System.currentTimeMillis() / 1000);

		//Load the first list of IP's to discover.
		HashMap<String,Integer> newIpList = new HashMap<String,Integer>();
		HashMap<String,String> queuedIpList = takeIpsToDiscover();
		HashMap<String,String> ipHash = new HashMap<String,String>();
		HashMap<String,Integer> nodeHash = new HashMap<String,Integer>();
		if (queuedIpList.size() == 0)
			ipHash = loadKnownAddresses();
		
		// Check if a new ip has been added to the task list
		// Cycle and then return to the original list.
		while ((ipHash.size() > 0) || (queuedIpList.size() > 0))
		{
			if (queuedIpList.size() > 0)
			{
				String[] aIp2Discover = new String[0];
				// The keys are copied to an array because entries are removed from the map inside
				// the loop.
				aIp2Discover = queuedIpList.keySet().toArray(aIp2Discover);
				for (String strIttd : aIp2Discover)
				{
					String strCmdLineCommunity = queuedIpList.get(strIttd);
					DiscoveryTarget dt = new DiscoveryTarget(strIttd, this,"Node");
					queuedIpList.remove(strIttd);
					//Execute a user supplied ip address.
					processNode(dt,strCmdLineCommunity, nUpdateTime,newIpList,ipHash,nodeHash);
					
					// After every queued address, OnUserNode views are regenerated, the context is
					// saved and the counter restarts; OnNewNode views here regenerate only if the
					// counter had already reached 10.
					for (String viewName : refreshedViews.keySet())
					{
						String viewKey = refreshedViews.get(viewName);
						if ((viewKey != null) && (viewKey.indexOf("OnUserNode") > -1))
						{
							generateViewByName(viewName);
							nUpdateCount = 0;
			            	discoveryContext.save();
						}
						if ((viewKey != null) && (viewKey.indexOf("OnNewNode") > -1))
						{
							if (nUpdateCount >= 10)
							{
								generateViewByName(viewName);
								nUpdateCount = 0;
				            	discoveryContext.save();
							}
						}
					}
				}
			}
			
			Boolean stop = false;
			while ((ipHash.size() > 0) && !stop)
			{
				//Execute a discovered ip address.
				String[] aIp2Discover = new String[0];
				aIp2Discover = ipHash.keySet().toArray(aIp2Discover);
				// Takes whichever key the map yields first and removes it before processing, so an
				// address is processed once for each time it is present in ipHash.
				String strIttd = aIp2Discover[0];
				String strCmdLineCommunity = ipHash.get(strIttd);
				DiscoveryTarget dt = new DiscoveryTarget(strIttd, this,"Node");
				ipHash.remove(strIttd);
				bReturn = processNode(dt,strCmdLineCommunity, nUpdateTime,newIpList,ipHash,nodeHash);

				if (bReturn)
				{
					nUpdateCount++;
					for (String viewName : refreshedViews.keySet())
					{
						String viewKey = refreshedViews.get(viewName);
						if ((viewKey != null) && (viewKey.indexOf("OnNewNode") > -1))
						{
							if (nUpdateCount >= 10)
							{
								generateViewByName(viewName);
								discoveryContext.save();
								nUpdateCount = 0;
							}
						}
					}
				}

					//check for new ip addresses added from the gui while we are discovering.
					queuedIpList = takeIpsToDiscover();

				// takeIpsToDiscover deletes the rows it reads, so the returned map is the only
				// copy of those requests. Stopping the inner loop makes the outer loop process
				// them before any further discovered address.
				if (queuedIpList.size() > 0)
					stop = true;
			}
			
			
		}

		// Once the working set empties, the items file is run once and every configured view is
		// regenerated regardless of its key.
		processItemsFile();
		
		//Generate all the configured views.
		for (String viewName : refreshedViews.keySet())
		{
			generateViewByName(viewName);
		}
		
		discoveryContext.save();
    }

    public Boolean processNode(DiscoveryTarget dt, String strCmdLineCommunity, Integer nUpdateTime, HashMap<String,Integer> newIpList, HashMap<String,String> ipHash,HashMap<String,Integer> nodeHash)
    {
    	Boolean bReturn = false;
    	
    	if (CommonApiJni.CommonPrepareCommandForExecute() == 0)
    		return(bReturn); //failed to prepare
		
	    if ((dt.ipAddress.compareToIgnoreCase("127.0.0.1") == 0) || isIpIncluded(includeIpList,dt.ipAddress))
    	{
			bReturn = dt.discover(nUpdateTime, ipHash, newIpList,strCmdLineCommunity,nodeHash);
			
			Boolean bContinue = true;
			if (bReturn)
			{
				// Example: with a limit of 100 and 100 nodes already counted, the new node is
				// deleted and nothing is exported, though true is still returned; a limit of -1
				// skips the check.
				if ((nodeLicenseLimit != -1) && (nodeLicenseLimit <= nodeCount))
				{
					bContinue = false;
					discoveryContext.logger.severe("Error::Nodes license limits:" + nodeLicenseLimit + " was reached. Node:" + dt.ipAddress + " was deleted.");
					dt.delete();
				}
				else
				{
					nodeCount++;
				}
			}
	
			if (bContinue)
			{
				// The exports need a node id; they select only rows touched since this cycle's
				// start and run before the per-record processing of the same three types.
				if (dt.nodeId != null)
				{
					exportObjectsForParent("Node",dt.nodeId, nUpdateTime);
					exportObjectsForParent("Interface",dt.nodeId, nUpdateTime);
					exportObjectsForParent("Address",dt.nodeId, nUpdateTime);
		
					processChildObjects(discoveryContext.connection, "Node", dt.nodeId, nUpdateTime);
					processChildObjects(discoveryContext.connection, "Interface", dt.nodeId, nUpdateTime);
					processChildObjects(discoveryContext.connection, "Address", dt.nodeId, nUpdateTime);
				}
			}
	    }
		
		return(bReturn);
	}
    
    /**
     * Posts the GenerateViewByName command to the configured servlet using the ServiceUser and
     * ServicePassword settings; the result of the post is not used.
     */
    public void generateViewByName(String viewName)
    {
		StringBuilder sb = new StringBuilder();
		sb.append("<Root>");
		sb.append("\t<strCommand>GenerateViewByName</strCommand>");
		sb.append("\t<strData>").append(viewName).append("</strData>");
		sb.append("</Root>");
		
		SwingHTTPUtilities.postRequest(serverUrl + servletPath, discoveryContext.config.getString("ServiceUser",null), discoveryContext.config.getString("ServicePassword",null), sb.toString(), discoveryContext.logger,false);
    }

    
    /**
     * Each non-comment line of conf/discoveryitems2process.txt is split at a comma into a path
     * suffix and a query and run as a discovery item; a missing file is skipped.
     */
    public void processItemsFile()
    {
    	String strItemsFile = discoveryContext.homeDirectory + "/conf/discoveryitems2process.txt";
    	File fItemsFile = new File(PathUtilities.normalize(strItemsFile));
    	if (fItemsFile.exists())
		{
    		String[] astrLines = TextFileUtilities.readLines(fItemsFile.getAbsolutePath());
    		for (String strLine : astrLines)
    		{
    			if ((strLine == null) || (strLine.length() == 0) || (strLine.substring(0,1).compareToIgnoreCase("#") == 0))
    				continue;
    			
    			String[] astrVars = StringUtilities.split(strLine,",",2);
    			if (astrVars.length == 2)
    				runDiscoveryItem(astrVars[0], astrVars[1]);
    		}
		}
    }
    
    /**
     * For Node, the parent id is itself the node record. For Interface and Address, it selects
     * child rows of that parent touched in this cycle and processes each with the matching records
     * class. Other types do nothing.
     */
    public void processChildObjects(Connection connection, String strObjectType, Integer nParentObjectId, Integer nUpdateTime)
    {
    	if (nParentObjectId != null)
    	{
    		if (strObjectType.compareToIgnoreCase("Node") == 0)
    		{
    			DiscoveryTarget.processRecord(connection, nParentObjectId);
    		}

    		//Process the Interface and Address records.
    		if ((strObjectType.compareToIgnoreCase("Interface") == 0) || (strObjectType.compareToIgnoreCase("Address") == 0))
    		{
    			String strQuery = "SELECT nObjectId FROM tblObject WHERE strType = '" + strObjectType + "' AND " +
 						  	"nParentObjectId = " + nParentObjectId + " AND " +
    						  	"nUpdateTime >= " + nUpdateTime.toString();
    			QueryResult rs = DatabaseUtilities.execute(connection, strQuery,DatabaseUtilities.QueryType.Query);
    			while(rs.next())
    			{
    				Integer nObjectId = rs.getInteger("nObjectId");
    				if (strObjectType.compareToIgnoreCase("Interface") == 0)
    				{
    					InterfaceRecords.processRecord(connection, nObjectId);
    				}
    				
    				if (strObjectType.compareToIgnoreCase("Address") == 0)
    				{
    					AddressRecords.processRecord(connection, nObjectId);
    				}
    			}
    		}
    	}
    }

    /**
     * Same per-type processing as processChildObjects, but for every object of the type updated at
     * or after nUpdateTime, regardless of parent.
     */
    public void processUpdatedObjects(Connection connection, String strObjectType, Integer nUpdateTime)
    {
		String strQuery = "SELECT nObjectId FROM tblObject WHERE strType = '" + strObjectType + "' AND " +
						  	"nUpdateTime >= " + nUpdateTime.toString();
		QueryResult rs = DatabaseUtilities.execute(connection, strQuery,DatabaseUtilities.QueryType.Query);
		while(rs.next())
		{
			Integer nObjectId = rs.getInteger("nObjectId");
			if (strObjectType.compareToIgnoreCase("Node") == 0)
			{
				DiscoveryTarget.processRecord(connection, nObjectId);
			}
			
			if (strObjectType.compareToIgnoreCase("Interface") == 0)
			{
				InterfaceRecords.processRecord(connection, nObjectId);
			}
			
			if (strObjectType.compareToIgnoreCase("Address") == 0)
			{
				AddressRecords.processRecord(connection, nObjectId);
			}
		}
    }
    
    
    public void exportObjects(String strObjectType, Integer nUpdateTime)
    {
    	// The discovery item is looked up by type name plus .xml, e.g. Interface.xml.
    	String strPathSuffix = strObjectType + ".xml";
		String strQuery = "SELECT * FROM tblObject WHERE strType = '" + strObjectType + "' AND " +
						  	"nUpdateTime >= " + nUpdateTime.toString();

		runDiscoveryItem(strPathSuffix,strQuery);
    }
    
    
    public void exportObjectsForParent(String strObjectType,Integer nParentObjectId, Integer nUpdateTime)
    {
    	String strPathSuffix = strObjectType + ".xml";
    	String strQuery = null;
    	
    	// Node matches the row with the given id itself, while Interface and Address match rows
    	// whose parent is that id.
    	if (strObjectType.compareToIgnoreCase("Node") == 0)
    		strQuery = "SELECT * FROM tblObject WHERE strType = '" + strObjectType + "' AND " +
    					  "nObjectId = " + nParentObjectId + " AND " +
    					  "nUpdateTime >= " + nUpdateTime.toString();

    	if ((strObjectType.compareToIgnoreCase("Interface") == 0) || (strObjectType.compareToIgnoreCase("Address") == 0))
    		strQuery = "SELECT * FROM tblObject WHERE strType = '" + strObjectType + "' AND " +
    					  "nParentObjectId = " + nParentObjectId + " AND " +
    					  "nUpdateTime >= " + nUpdateTime.toString();

    	runDiscoveryItem(strPathSuffix,strQuery);
    }
    
    public void runDiscoveryItem(String strPathSuffix, String strQuery)
    {
		// The item set is built and loaded on every call, then the item for this suffix processes
		// each result row; when the item is absent, one error is logged per row.
		DiscoveryItemSet itemSet = new DiscoveryItemSet(discoveryContext.homeDirectory, discoveryContext.itemSettings,discoveryContext.connection, discoveryContext.itemOptions, discoveryContext.itemFlags, strPathSuffix, discoveryContext.logger);
		itemSet.load();
		DiscoveryItem item = itemSet.items.get(strPathSuffix);
		
		QueryResult rs = DatabaseUtilities.execute(discoveryContext.connection, strQuery,DatabaseUtilities.QueryType.Query);
		while(rs.next())
		{
			if (item != null)
				item.process(rs.getRow(),null);
			else
				discoveryContext.logger.severe("Error::Discovery Item:" + strPathSuffix + " not found.");
		}
    }
   
	/**
	 * Reads the queue and then clears the rows it read. Duplicate IPs collapse to one entry, with the last
	 * row's community kept.
	 */
	public HashMap<String,String> takeIpsToDiscover()
	{
		HashMap<String,String> ipHash = new HashMap<String,String>();
		
		String strQuery = "SELECT strIpAddr,strAdditionalCommunity from tblIpsToDiscover";
		QueryResult rs = DatabaseUtilities.execute(discoveryContext.connection, strQuery,DatabaseUtilities.QueryType.Query);
		if (rs.getRowCount() > 0)
		{
			while (rs.next())
			{
				String strIttd = rs.getString("strIpAddr");
				ipHash.put(strIttd,rs.getString("strAdditionalCommunity"));
				
				//Since we are updating the address records by ip address, we
				//will set the update time of the records to null so
				//that they may be updated by the network discovery later.
				String strReset = "UPDATE tblObject SET nUpdateTime = null " +
								"\tWHERE strType = 'Address' AND " +
								"strIpAddr = '" + escapeSql(strIttd) + "' ";

				DatabaseUtilities.execute(discoveryContext.connection, strReset, DatabaseUtilities.QueryType.NonQuery);
				
				//This task is copied, so its rows can be cleared; rows queued since the select stay.
				DatabaseUtilities.execute(discoveryContext.connection, "DELETE FROM tblIpsToDiscover WHERE strIpAddr = ?",DatabaseUtilities.QueryType.NonQuery, strIttd);
			}
		}

		return (ipHash);
	}

	// Doubles single quotes so a value can be embedded in a SQL string literal.
	private static String escapeSql(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}
	
    public HashMap<String,String> loadKnownAddresses()
    {
    	HashMap<String,String> ipHash = new HashMap<String,String>();
		String strQuery = "SELECT strIpAddr from tblObject WHERE strType = 'Address'";
		QueryResult rs = DatabaseUtilities.execute(discoveryContext.connection, strQuery,DatabaseUtilities.QueryType.Query);
		while (rs.next())
		{
			String strIttd = rs.getString("strIpAddr");
		    if ((strIttd != null) && (strIttd.length() > 0) && (strIttd.compareToIgnoreCase("null") != 0) && (!StringUtilities.isBlank(strIttd))) 
	    		ipHash.put(strIttd,null);
		}
		if (ipHash.size() == 0)
			ipHash.put("127.0.0.1",null);
		
		return (ipHash);
    }

	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.out.println("Format:DiscoverNetwork  Config.xml  ");
		}
		else
		{
			Logger l = Logger.getLogger("NetworkDiscovery.log");
			try
			{
				//Set up the configuration parameters.
				String strConfig = args[0];
				Network network = new Network();
				network.loadConfig(strConfig);
				// Until loadConfig succeeds, errors go to a fallback logger; after that the
				// context's logger is used, and any Throwable is logged rather than rethrown.
				l = network.discoveryContext.logger;

				network.runDiscovery();
				l.info("checkit.network.discovery:: completed successfully");
            } catch (Throwable t) {
				ExceptionLogger.log(t,l);
			} 
		} 
	}
	
	/**
	 * Reads conf/DiscoveryIncludeIpList.txt under the home directory. Each non-comment line may
	 * hold several entries separated by spaces or commas, and only entries that isValidIpEntry
	 * accepts are kept.
	 */
	public ArrayList<String> loadIncludeList()
	{
		ArrayList<String> ipList = new ArrayList<String>();
		String includeListFileName = PathUtilities.normalize(discoveryContext.homeDirectory + "/conf/DiscoveryIncludeIpList.txt");
		String[] astrLines = TextFileUtilities.readLines(includeListFileName);
		for (String strLine : astrLines)
		{
			if ((strLine == null) || (StringUtilities.isBlank(strLine)) || (strLine.length() == 0) || (strLine.substring(0,1).compareToIgnoreCase("#") == 0))
				continue;
			
			String[] astrIps = StringUtilities.tokenize(strLine," ,");
			for (String strIp : astrIps)
			{
				if ((strIp != null) && (strIp.length() > 0) && (!StringUtilities.isBlank(strIp)) && IpUtilities.isValidIpEntry(strIp))
					ipList.add(strIp);
			}
		}
	
		return(ipList);
	}
	
	public Boolean isIpIncluded(ArrayList<String> includeList, String strIp)
	{
		Boolean bReturn = false;
		Boolean bContinue = true;
		if (IpUtilities.isValidIp(strIp))
    	{
			String[] astrOctets = StringUtilities.tokenize(strIp, ".");
			if ((astrOctets[0].compareToIgnoreCase("0") == 0) ||
				(astrOctets[3].compareToIgnoreCase("0") == 0) ||
				(astrOctets[3].compareToIgnoreCase("255") == 0))
			{
				bReturn = false;
				bContinue = false;
			}
					
			if (bContinue && ((includeList == null) || (includeList.size() == 0)))
			{
				bReturn = true;
				bContinue = false;
			}
			
			if (bContinue)
			{
				for (String strIpTest : includeList)
				{
					if (!bReturn)
					{
						bReturn = IpUtilities.matchesIpEntry(strIp,strIpTest);
						bContinue = false;
					}
				}
			}
    	}
	
		return(bReturn);
	}
	
	
}
