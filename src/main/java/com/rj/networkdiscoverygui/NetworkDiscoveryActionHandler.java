/*
 * Handles menu and button commands of the discovery client, compared without regard to case; each
 * test is separate, so a command runs every branch it matches. The two panel commands open a
 * dialog whose OK button sends DiscoverNode or DiscoverSubnet back to this same listener;
 * "Interfaces" opens a view registered under that name and makes it current; "Update Interface
 * Status" reloads the current window, which must then be a ViewFrame.
 */
package com.rj.networkdiscoverygui;

import com.rj.InputPanel;
import com.rj.ViewFrame;
import com.rj.common.swing.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.http.client.protocol.HttpClientContext;

// Opens the discovery dialogs and the Interfaces view; reloads the current view after an update.
public class NetworkDiscoveryActionHandler implements ActionListener
{
	public ApplicationFrame frame;
	public HttpClientContext requestContext = HttpClientContext.create();

	public NetworkDiscoveryActionHandler(ApplicationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent aevent)
	{
		processAction(aevent);
	}

	public void processAction(ActionEvent aevent)
	{
		String strCommand = aevent.getActionCommand();
		if (strCommand.compareToIgnoreCase("DiscoverNodePanel") == 0)
			openDialog(strCommand, "Discover Node", "strNodeName", "IP Address", "DiscoverNode");
		if (strCommand.compareToIgnoreCase("DiscoverSubnetPanel") == 0)
			openDialog(strCommand, "Discover Subnet", "strSubnetName", "Subnet (a.b.c.0)", "DiscoverSubnet");
		if (strCommand.compareToIgnoreCase("Interfaces") == 0)
		{
			ViewFrame view = new ViewFrame(frame, strCommand, this);
			frame.panelManager.windows.put(strCommand, view);
			frame.currentWindowKey = strCommand;
			view.setVisible(true);
		}
		if (strCommand.compareToIgnoreCase("Update Interface Status") == 0)
			((ViewFrame) frame.panelManager.windows.get(frame.currentWindowKey)).load();
	}

	void openDialog(String strPanel, String strTitle, String strField, String strLabel, String strOkCommand)
	{
		InputPanel panel = new InputPanel();
		panel.inputForm.addField(strField, strLabel, new JTextField(15));
		// The community field starts as "public", so leaving it alone sends that value.
		panel.inputForm.addField("strCommunity", "Community", new JTextField("public", 15));
		JButton ok = new JButton("OK");
		ok.setActionCommand(strOkCommand);
		ok.addActionListener(this);
		panel.add(ok, BorderLayout.SOUTH);
		// The panel is stored under its panel command, so the panel of a menu item can be fetched
		// later by that item's action command.
		frame.panelManager.panels.put(strPanel, panel);
		frame.activeDialog = new JDialog(frame, strTitle);
		frame.activeDialog.add(panel);
		frame.activeDialog.pack();
		// The window that was current before the dialog is kept in previousWindowKey before the
		// dialog's key replaces it.
		frame.previousWindowKey = frame.currentWindowKey;
		frame.currentWindowKey = strPanel;
		frame.activeDialog.setVisible(true);
	}
}
