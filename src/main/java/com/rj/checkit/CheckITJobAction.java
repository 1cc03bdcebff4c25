/*
 * Adds the Run Discovery Cycle job command to the monitoring platform's action handling and sends
 * job requests to the CheckIT servlet. handleAction lets the parent try the event first and
 * handles the command only when the parent returned false. sendJobRequest posts a Root envelope
 * with the command and data, then shows the server's Result in a dialog.
 */
package com.rj.checkit;

import com.rj.common.swing.ApplicationFrame;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.monitoringplatformgui.MonitoringPlatformActionHandler;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class CheckITJobAction extends MonitoringPlatformActionHandler
{

	CheckITGUI gui = null;

	public CheckITJobAction(ApplicationFrame frame)
	{
		super(frame);
		// owner is cast to CheckITGUI after super has run, so the frame passed in must be a
		// CheckITGUI.
		gui = (CheckITGUI) owner;
	}

	@Override
	public Boolean handleAction(ActionEvent aevent)
	{
		Boolean bReturn = super.handleAction(aevent);

		if (!bReturn && (aevent.getActionCommand().compareToIgnoreCase("Run Discovery Cycle") == 0))
		{
			bReturn = true;
			requestJob("Run Discovery Cycle");
		}

		return (bReturn);
	}

	public void requestJob(String strCommand)
	{
		sendJobRequest(gui, strCommand, "");
	}

	public static void sendJobRequest(CheckITGUI gui, String strCommand, String strData)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Root>");
		sb.append("\t<strCommand>" + strCommand + "</strCommand>");
		// strData is inserted without a CDATA wrapper; requestJob passes an empty string.
		sb.append("\t<strData>" + strData + "</strData>");
		sb.append("</Root>");

		String strUrl = gui.serverUrl + gui.checkItServletPath;
		Document doc = SwingHTTPUtilities.sendRequest(gui, strUrl, sb.toString(), gui.httpContext);
		if (doc != null)
		{
			String strMessage = doc.getString("Result", null);
			JOptionPane.showMessageDialog(gui.getContentPane(), strMessage, "Job Request:", JOptionPane.INFORMATION_MESSAGE);

		}

	}

}
