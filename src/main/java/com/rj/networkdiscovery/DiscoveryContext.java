/*
 * Gathers what a discovery cycle runs with. load takes the home as the folder above the config
 * file's folder, reads the licence file name and database URL from it, opens the database
 * connection, and points the shared NetworkDiscovery logger at home/logs/NetworkDiscovery.log in
 * append mode. save only flushes that log, so load must run first.
 */
package com.rj.networkdiscovery;

import com.rj.common.database.DatabaseUtilities;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

// What a discovery cycle runs with, read from the home's conf/Config.xml.
public class DiscoveryContext
{
	public String homeDirectory;
	public Document config;
	public String licenseFileName;
	public Connection connection;
	public Logger logger;
	// Values an item template may use beside the row's columns.
	public HashMap<String,String> itemSettings = new HashMap<String,String>();
	public String itemOptions;
	public Integer itemFlags = 0;

	// Nothing beyond Config.xml is read: the second argument is not used.
	public void load(String strConfigFile, String strSettings) throws IOException
	{
		File fConfig = new File(strConfigFile).getAbsoluteFile();
		// For /opt/x/conf/Config.xml the parent is /opt/x/conf and the home is /opt/x.
		homeDirectory = fConfig.getParentFile().getParent();
		config = Document.load(fConfig.getPath());
		licenseFileName = config.getString("LicenseFileName", null);
		try
		{
			connection = DatabaseUtilities.connect(config.getString("DatabaseURL", null));
		}
		catch (SQLException e)
		{
			// A database failure is rethrown as IOException, so callers handle one exception type
			// for the whole load.
			throw new IOException(e);
		}
		new File(homeDirectory, "logs").mkdirs();
		logger = Logger.getLogger("NetworkDiscovery");
		// The logger is shared by name across the JVM, so earlier handlers are dropped; without
		// this a second load would write every record twice.
		for (Handler handler : logger.getHandlers())
			logger.removeHandler(handler);
		FileHandler handler = new FileHandler(homeDirectory + "/logs/NetworkDiscovery.log", true);
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
		itemSettings.put("HomeDirectory", homeDirectory);
	}

	// Writes out what has been logged so far.
	public void save()
	{
		for (Handler handler : logger.getHandlers())
			handler.flush();
	}
}
