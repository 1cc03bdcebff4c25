/*
 * Drives the client window against a server on a shared home: menu 0 holds Discover Node, Discover
 * Subnet and Run Discovery Cycle at items 0 to 2, and menu 1 opens the Interfaces view. Every test
 * reads the answer from the message dialog the client shows, which message catches and closes from
 * a polling thread, then checks the rows in the server's database. Tests share one database, so
 * each uses its own addresses.
 */
package com.rj.checkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.InputPanel;
import com.rj.TestHome;
import com.rj.ViewFrame;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The client's menus, dialogs and view against the server, under Xvfb.
class ClientTest
{
	static TestHome server;
	static CheckITGUI gui;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestHome(false).startServer();
		gui = new CheckITGUI(Document.load(server.configFile));
		gui.setVisible(true);
	}

	// Runs the action and answers "title: message" of the message dialog it shows, closing it from this thread.
	static String message(Runnable action) throws Exception
	{
		// A one-element array lets the lambda hand its result back to this method.
		String[] astrSeen = new String[1];
		Thread closer = new Thread(() -> {
			while (astrSeen[0] == null)
			{
				try
				{
					Thread.sleep(200);
					for (Window window : Window.getWindows())
						if ((window instanceof JDialog dialog) && dialog.isShowing() && (dialog.getContentPane().getComponent(0) instanceof JOptionPane pane))
						{
							astrSeen[0] = dialog.getTitle() + ": " + pane.getMessage();
							// Disposing runs on the event thread; a modal dialog would otherwise
							// keep action.run from returning.
							SwingUtilities.invokeAndWait(dialog::dispose);
						}
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		action.run();
		// Waits at most ten seconds; if no dialog appeared, the answer is null.
		closer.join(10000);
		return astrSeen[0];
	}

	// Opens the dialog from its menu item unless it is still open, fills the field and presses OK.
	static String submit(int nMenuItem, String strField, String strValue) throws Exception
	{
		JMenuItem item = gui.getJMenuBar().getMenu(0).getItem(nMenuItem);
		// After an invalid value the dialog stays open, so clicking the menu item again is skipped
		// and the open panel is refilled.
		if (gui.activeDialog == null)
			item.doClick();
		InputPanel panel = gui.panelManager.getPanel(item.getActionCommand());
		((JTextField) panel.inputForm.components.get(strField).component).setText(strValue);
		// The OK button is taken as the panel's second component.
		return message(() -> ((AbstractButton) panel.getComponent(1)).doClick());
	}

	@Test
	void discoverNode() throws Exception
	{
		// An invalid address keeps the dialog open, while the valid one below closes it and sets
		// activeDialog back to null.
		assertEquals("Discover Node: Invalid value was entered for Ip Address", submit(0, "strNodeName", "abc"));
		assertNotNull(gui.activeDialog);
		assertTrue(submit(0, "strNodeName", "127.0.0.1").matches("Discover Node: .*Run Discovery Cycle.* IP Address was added to Discovery list\\."));
		assertNull(gui.activeDialog);
		// The community is the dialog's default, "public".
		assertEquals(1, server.count("tblIpsToDiscover", "strIpAddr = '127.0.0.1' AND strAdditionalCommunity = 'public'"));
	}

	@Test
	void discoverSubnet() throws Exception
	{
		assertEquals("Discover Subnet: Value given is not a class C subnet address (a.b.c.0)", submit(1, "strSubnetName", "127.0.6.5"));
		assertNotNull(gui.activeDialog);
		assertTrue(submit(1, "strSubnetName", "127.0.6.0").matches("Discover Subnet: .*Run Discovery Cycle.* Subnet IP Addresses were added to Discovery list\\."));
		assertNull(gui.activeDialog);
		// A class C subnet queues hosts .1 to .254, which gives 254 rows.
		assertEquals(254, server.count("tblIpsToDiscover", "strIpAddr LIKE '127.0.6.%'"));
	}

	@Test
	void runDiscoveryCycle() throws Exception
	{
		// Either a new job is launched or an earlier test's job is still reported, so both answers
		// are accepted.
		assertTrue(message(() -> gui.getJMenuBar().getMenu(0).getItem(2).doClick()).matches("Job Request:: (GUI Launched:Run Discovery Cycle|Run Discovery Cycle: Job is .*)"));
	}

	@Test
	void interfacesViewUpdatesStatus() throws Exception
	{
		for (String strName : new String[] {"lo", "eth0", "eth1"})
			DatabaseUtilities.execute(server.connection, "INSERT INTO tblObject (strType,strName,strStatus) VALUES ('Interface',?,'Up')", DatabaseUtilities.QueryType.NonQuery, strName);
		gui.getJMenuBar().getMenu(1).getItem(0).doClick();
		ViewFrame view = (ViewFrame) gui.panelManager.windows.get("Interfaces");
		// Selects the first two rows, so the status update below goes to two interfaces.
		view.table.setRowSelectionInterval(0, 1);
		((JTextField) view.parameterForm.fields.get("Update Value").component.component).setText("Down");
		AbstractButton button = (AbstractButton) ((Container) view.getContentPane().getComponent(0)).getComponent(1);
		assertEquals("Update Interface Status: 2 interface(s) were updated to Down.", message(button::doClick));
		// Column 2 is the status; the view reloads after the update, so only the two selected rows
		// show Down.
		assertEquals(List.of("Down", "Down", "Up"), List.of(view.table.getValueAt(0, 2), view.table.getValueAt(1, 2), view.table.getValueAt(2, 2)));
		((JComboBox<?>) view.parameterForm.fields.get("Update Type").component.component).setSelectedItem("All");
		// "All" updates all three rows, including the two already Down, so the count is 3.
		assertEquals("Update Interface Status: 3 interface(s) were updated to Down.", message(button::doClick));
		assertEquals(3, server.count("tblObject", "strStatus = 'Down'"));
	}
}
