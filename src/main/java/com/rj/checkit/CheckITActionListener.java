/*
 * Handles three CheckIT GUI commands before passing every action on to the parent handler: node
 * discovery, subnet discovery and interface status updates. Each command reads fields from a named
 * input panel or from the current view. It wraps them in a Data fragment, places that in a CDATA
 * strData element of a Root envelope, and posts the XML to the server with
 * SwingHTTPUtilities.sendRequest. Any Result text in the reply is shown in a message dialog. After
 * a discovery request the active dialog is closed and the window key is restored from
 * previousWindowKey.
 */
package com.rj.checkit;

import com.rj.InputComponent;
import com.rj.InputPanel;
import com.rj.IpUtilities;
import com.rj.StringCodec;
import com.rj.StringUtilities;
import com.rj.ViewFrame;
import com.rj.common.swing.ApplicationFrame;
import com.rj.common.swing.FieldValues;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.networkdiscoverygui.NetworkDiscoveryActionHandler;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class CheckITActionListener extends NetworkDiscoveryActionHandler
{

	public CheckITActionListener(ApplicationFrame frame)
	{
		super(frame);
	}
	
    @Override
    public void processAction(ActionEvent aevent)
    {
		String strCommand = aevent.getActionCommand();
		
		// Matching is case-insensitive, and the checks are separate ifs rather than else-ifs, so
		// after any branch runs, control still reaches super.processAction at the end.
		if (strCommand.compareToIgnoreCase("Update Interface Status") == 0)
			updateInterfaceStatus();
		
    	if (strCommand.compareToIgnoreCase("DiscoverNode") == 0)
        {
    		//Get the data from the GUI.
    		InputPanel targetPanel = frame.panelManager.getPanel("DiscoverNodePanel");
    		String strNodeName = FieldValues.getValue(targetPanel.inputForm.components.get("strNodeName"));
    		String strCommunity = FieldValues.getValue(targetPanel.inputForm.components.get("strCommunity"));
    		// Only a value accepted by IpUtilities.isValidIp is sent; otherwise nothing is posted
    		// and an error dialog is shown. The community string goes through StringCodec.encode
    		// before being embedded, and the server side decodes it with StringCodec.decode.
    		if ((strNodeName != null) && (IpUtilities.isValidIp(strNodeName)))
        	{
     	   		StringBuilder sbData = new StringBuilder();
	   			sbData.append("<Data>")
	   				.append("\t<strNode>").append(strNodeName).append("</strNode>")
	   				.append("\t<strCommunity>").append(StringCodec.encode(strCommunity.getBytes())).append("</strCommunity>")
	   				.append("</Data>");
	   			StringBuilder sbXml = new StringBuilder();
	   			// The Data fragment is wrapped in CDATA so its tags travel as text inside strData,
	   			// where the server parses it as a separate document.
	   			sbXml.append("<Root>")
	   				.append("\t<strCommand>DiscoverNode</strCommand>")
	   				.append("\t<strData><![CDATA[").append(sbData.toString()).append("]]></strData>")
	   				.append("</Root>");
	            
        		// Discovery commands go to the frame's servletPath with frame.httpContext, whereas
        		// interface updates go to the CheckIT servlet path.
        		String strUrl = frame.serverUrl + frame.servletPath;
                Document doc = SwingHTTPUtilities.sendRequest(frame, strUrl, sbXml.toString(), frame.httpContext);

				// A null document means no usable reply; the dialog is still closed below. An
				// empty Result shows no message.
				if (doc != null)
                {
					String strMessage = doc.getString("Result",null);
					if ((strMessage != null) && (strMessage.length() > 0))
			    		JOptionPane.showMessageDialog(frame.getContentPane(), strMessage, "Discover Node", JOptionPane.INFORMATION_MESSAGE);
				}
				
				//dispose of Window
				if (frame.activeDialog != null)
			    {
			        // Moving previousWindowKey into currentWindowKey hands the window bookkeeping
			        // back to the window that opened the dialog; previousWindowKey is then nulled
			        // so it is restored only once.
			        frame.activeDialog.dispose();
			        frame.activeDialog = null;
			        if(frame.previousWindowKey != null)
			        {
			            frame.currentWindowKey = frame.previousWindowKey;
			            frame.previousWindowKey = null;
			        }
			    }
			}
			else
			    JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered for Ip Address", "Discover Node",JOptionPane.INFORMATION_MESSAGE);
        }

		
		if (strCommand.compareToIgnoreCase("DiscoverSubnet") == 0)
        {
    		//Get the data from the GUI.
    		InputPanel targetPanel = frame.panelManager.getPanel("DiscoverSubnetPanel");
    		String strSubnet = FieldValues.getValue(targetPanel.inputForm.components.get("strSubnetName"));
    		String strCommunity = FieldValues.getValue(targetPanel.inputForm.components.get("strCommunity"));
    		if ((strSubnet != null) && (IpUtilities.isValidIp(strSubnet))  && (strSubnet.compareToIgnoreCase(IpUtilities.getNetworkAddress(strSubnet,"255.255.255.0")) == 0))
        	{
     	   		StringBuilder sbData = new StringBuilder();
	   			sbData.append("<Data>")
	   				.append("\t<strSubnet>").append(strSubnet).append("</strSubnet>")
	   				.append("\t<strCommunity>").append(StringCodec.encode(strCommunity.getBytes())).append("</strCommunity>")
	   				.append("</Data>");
	   			StringBuilder sbXml = new StringBuilder();
	   			sbXml.append("<Root>")
	   				.append("\t<strCommand>DiscoverSubnet</strCommand>")
	   				.append("\t<strData><![CDATA[").append(sbData.toString()).append("]]></strData>")
	   				.append("</Root>");
	            
        		String strUrl = frame.serverUrl + frame.servletPath;
                Document doc = SwingHTTPUtilities.sendRequest(frame, strUrl, sbXml.toString(), frame.httpContext);

				if (doc != null)
                {
					String strMessage = doc.getString("Result",null);
					if ((strMessage != null) && (strMessage.length() > 0))
			    		JOptionPane.showMessageDialog(frame.getContentPane(), strMessage, "Discover Subnet", JOptionPane.INFORMATION_MESSAGE);
				}
				
				//dispose of Window
				if (frame.activeDialog != null)
			    {
			        frame.activeDialog.dispose();
			        frame.activeDialog = null;
			        if(frame.previousWindowKey != null)
			        {
			            frame.currentWindowKey = frame.previousWindowKey;
			            frame.previousWindowKey = null;
			        }
			    }
			}
			else
			    JOptionPane.showMessageDialog(frame.getContentPane(), "Value given is not a class C subnet address (a.b.c.0)", "Discover Subnet",JOptionPane.INFORMATION_MESSAGE);
        }
		
		
		super.processAction(aevent);
    }
    
    /**
     * Builds a request whose Data holds three Key/Value Parameter entries: UpdateType, NewStatus
     * and SelectedList. The view is looked up in panelManager.windows by currentWindowKey and cast
     * to ViewFrame, so this must be triggered from such a view.
     */
    private void updateInterfaceStatus()
    {
		   //Get the data from the GUI.
		   ViewFrame currentView = (ViewFrame)frame.panelManager.windows.get(frame.currentWindowKey);
		   InputComponent oUpdateValue = currentView.parameterForm.fields.get("Update Value").component;
		   InputComponent oUpdateType = currentView.parameterForm.fields.get("Update Type").component;
		   String strNewStatus = FieldValues.getValue(oUpdateValue);
		   String strUpdateType = FieldValues.getValue(oUpdateType);
		   String strSelectedList = "";
		   // Only in Selected mode are the table's selected Object_Id values joined, e.g. ids 4
		   // and 9 give "4,9," and then "4,9" once the last character is removed; in any other
		   // mode SelectedList stays empty.
		   if (strUpdateType.compareToIgnoreCase("Selected") == 0)
		   {
			   for (Object objectId : currentView.table.getSelectedValues("Object_Id"))
			       strSelectedList += objectId + ",";
			   strSelectedList = StringUtilities.removeLastCharacter(strSelectedList);
		   }
		   
		   StringBuilder sbData = new StringBuilder();
		   sbData.append("<Data>")
		   	.append("\t<Parameter>")
		   	.append("\t\t<Key>UpdateType</Key>")
		   	.append("\t\t<Value>").append(strUpdateType).append("</Value>")
		   	.append("\t</Parameter>")
		   	.append("\t<Parameter>")
		   	.append("\t\t<Key>NewStatus</Key>")
		   	.append("\t\t<Value>").append(strNewStatus).append("</Value>")
		   	.append("\t</Parameter>")
		   	.append("\t<Parameter>")
		   	.append("\t\t<Key>SelectedList</Key>")
		   	.append("\t\t<Value>").append(strSelectedList).append("</Value>")
		   	.append("\t</Parameter>")
		   	.append("</Data>");

		   StringBuilder sbXml = new StringBuilder();
		   sbXml.append("<Root>")
		   	.append("\t<strCommand>Update Interface Status</strCommand>")
		   	.append("\t<strData><![CDATA[").append(sbData.toString()).append("]]></strData>")
		   	.append("</Root>");
		   
		   // The frame is cast to CheckITGUI to reach checkItServletPath, and this request uses
		   // the handler's requestContext rather than frame.httpContext.
		   CheckITGUI gui = (CheckITGUI)frame;
           String strUrl = frame.serverUrl + gui.checkItServletPath;
           Document doc = SwingHTTPUtilities.sendRequest(frame, strUrl, sbXml.toString(), requestContext);

           if (doc != null)
                {
                    String strMessage = doc.getString("Result",null);
                    // Unlike the discovery branches, the Result is shown even when it is null or
                    // empty.
                    JOptionPane.showMessageDialog(frame.getContentPane(), strMessage, "Update Interface Status", JOptionPane.INFORMATION_MESSAGE);
                }
    }
    
}
