/*
 * Holds one InputForm filling the centre of a BorderLayout, so the form grows with the panel.
 */
package com.rj;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class InputPanel extends JPanel
{
	public InputForm inputForm = new InputForm();

	public InputPanel()
	{
		super(new BorderLayout());
		add(inputForm, BorderLayout.CENTER);
	}
}
