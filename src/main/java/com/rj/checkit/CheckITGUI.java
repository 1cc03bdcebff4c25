/*
 * Builds the client window from a config document that gives the server URL and two servlet paths.
 * Its menu items set action commands that route clicks to one shared CheckITActionListener or, for
 * the discovery cycle, to a CheckITJobAction. main loads the config named by the first argument
 * and builds the window on the Swing event thread.
 */
package com.rj.checkit;

import com.rj.common.swing.ApplicationFrame;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

// The client's main window: menus for the discovery dialogs, the Interfaces view and the discovery job.
public class CheckITGUI extends ApplicationFrame
{
	public String checkItServletPath;

	public CheckITGUI(Document config)
	{
		super("Network Discovery");
		// Missing config entries leave these fields null.
		serverUrl = config.getString("ServerURL", null);
		servletPath = config.getString("ServletPath", null);
		checkItServletPath = config.getString("CheckITServletPath", null);
		CheckITActionListener listener = new CheckITActionListener(this);
		JMenu discovery = new JMenu("Discovery");
		// The listener receives the action command, not the menu text; for the two dialogs this
		// command is a panel name.
		addItem(discovery, "Discover Node...", "DiscoverNodePanel", listener);
		addItem(discovery, "Discover Subnet...", "DiscoverSubnetPanel", listener);
		// Only this item is given its own action object instead of the shared listener.
		addItem(discovery, "Run Discovery Cycle", "Run Discovery Cycle", new CheckITJobAction(this));
		JMenu views = new JMenu("Views");
		addItem(views, "Interfaces", "Interfaces", listener);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(discovery);
		menuBar.add(views);
		setJMenuBar(menuBar);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(480, 320);
	}

	void addItem(JMenu menu, String strText, String strCommand, ActionListener listener)
	{
		JMenuItem item = new JMenuItem(strText);
		item.setActionCommand(strCommand);
		item.addActionListener(listener);
		menu.add(item);
	}

	public static void main(String[] args) throws IOException
	{
		Document config = Document.load(args[0]);
		// The window is built on the event dispatch thread; a missing first argument throws before
		// any window exists.
		SwingUtilities.invokeLater(() -> new CheckITGUI(config).setVisible(true));
	}
}
