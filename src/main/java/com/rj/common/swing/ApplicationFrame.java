/*
 * Holds what the client's windows share. Requests go to serverUrl joined with servletPath, and one
 * HttpClientContext is reused across requests so state such as cookies carries from one to the
 * next.
 */
package com.rj.common.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.http.client.protocol.HttpClientContext;

// The client's main window: where the server is, the open panels and windows, the active dialog.
public class ApplicationFrame extends JFrame
{
	public PanelManager panelManager = new PanelManager();
	public String serverUrl;
	public String servletPath;
	public HttpClientContext httpContext = HttpClientContext.create();
	public JDialog activeDialog;
	public String currentWindowKey;
	public String previousWindowKey;

	public ApplicationFrame(String strTitle)
	{
		super(strTitle);
	}
}
