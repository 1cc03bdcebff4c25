/*
 * Builds a two-column grid of label and input pairs. Each added field is registered under its name
 * in both maps, and both entries point to the same InputComponent.
 */
package com.rj;

import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Labelled input fields, found by name as components or as fields.
public class InputForm extends JPanel
{
	public static class Field
	{
		public InputComponent component;
	}

	public HashMap<String,InputComponent> components = new HashMap<String,InputComponent>();
	public HashMap<String,Field> fields = new HashMap<String,Field>();

	public InputForm()
	{
		// With zero rows and two columns the grid grows by rows, so each label sits left of its
		// component, with 4-pixel gaps.
		super(new GridLayout(0, 2, 4, 4));
	}

	public void addField(String strName, String strLabel, JComponent component)
	{
		Field field = new Field();
		field.component = new InputComponent(component);
		// A repeated name replaces both map entries, but the earlier label and component stay on
		// the panel.
		components.put(strName, field.component);
		fields.put(strName, field);
		// Adding the label before the component keeps each pair in one grid row.
		add(new JLabel(strLabel));
		add(component);
	}
}
