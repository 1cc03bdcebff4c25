/*
 * Builds a DiscoveryItem for each matching template, exporting to a file of the same name under
 * <home>/export and sharing the set's item settings and logger.
 */
package com.rj.discovery;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

// The item templates under <home>/conf/discoveryitems whose file name ends with the path suffix.
public class DiscoveryItemSet
{
	public HashMap<String,DiscoveryItem> items = new HashMap<String,DiscoveryItem>();
	String homeDirectory;
	HashMap<String,String> itemSettings;
	String pathSuffix;
	Logger logger;

	// The connection, options and flags are not needed by file templates.
	public DiscoveryItemSet(String strHomeDirectory, HashMap<String,String> itemSettings, Connection connection, String strOptions, Integer nFlags, String strPathSuffix, Logger logger)
	{
		homeDirectory = strHomeDirectory;
		this.itemSettings = itemSettings;
		pathSuffix = strPathSuffix;
		this.logger = logger;
	}

	public void load()
	{
		// listFiles gives null when the folder is missing or unreadable, and that case is treated
		// as no templates.
		File[] afFiles = new File(homeDirectory, "conf/discoveryitems").listFiles();
		// Directories are listed too, so a folder whose name ends with the suffix is also taken.
		for (File fItem : (afFiles == null) ? new File[0] : afFiles)
			if (fItem.getName().endsWith(pathSuffix))
				items.put(pathSuffix, new DiscoveryItem(fItem, new File(homeDirectory, "export/" + fItem.getName()), itemSettings, logger));
	}
}
