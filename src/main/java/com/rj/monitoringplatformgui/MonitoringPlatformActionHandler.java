/*
 * Every action event goes to handleAction, which claims nothing here: it always returns false, and
 * actionPerformed ignores that result.
 */
package com.rj.monitoringplatformgui;

import com.rj.common.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// The base job action handler; it claims no command itself.
public class MonitoringPlatformActionHandler implements ActionListener
{
	public ApplicationFrame owner;

	public MonitoringPlatformActionHandler(ApplicationFrame frame)
	{
		owner = frame;
	}

	@Override
	public void actionPerformed(ActionEvent aevent)
	{
		handleAction(aevent);
	}

	public Boolean handleAction(ActionEvent aevent)
	{
		return false;
	}
}
