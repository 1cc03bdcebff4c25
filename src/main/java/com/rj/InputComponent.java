/*
 * Wraps one Swing input component so that a form's two maps and any value reader can share the
 * same object.
 */
package com.rj;

import javax.swing.JComponent;

public class InputComponent
{
	public JComponent component;

	public InputComponent(JComponent component)
	{
		this.component = component;
	}
}
