/*
 * Keeps open input panels and windows by name; getPanel answers null for a name that was never put
 * in panels.
 */
package com.rj.common.swing;

import com.rj.InputPanel;

import java.util.HashMap;

import javax.swing.JFrame;

public class PanelManager
{
	public HashMap<String,InputPanel> panels = new HashMap<String,InputPanel>();
	public HashMap<String,JFrame> windows = new HashMap<String,JFrame>();

	public InputPanel getPanel(String strName)
	{
		return panels.get(strName);
	}
}
