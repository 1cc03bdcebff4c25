/*
 * Reads an input's value. A combo box gives its selected item as text ("null" when nothing is
 * selected), otherwise the text component's trimmed text is used, and any other component type
 * throws ClassCastException.
 */
package com.rj.common.swing;

import com.rj.InputComponent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class FieldValues
{
	public static String getValue(InputComponent input)
	{
		if (input.component instanceof JComboBox<?> box)
			return String.valueOf(box.getSelectedItem());
		return ((JTextComponent) input.component).getText().trim();
	}
}
