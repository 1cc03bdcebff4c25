/*
 * Shows one named server view as a read-only table. Above it sit an Update Value field, an Update
 * Type choice and a button whose clicks go to the given listener. load() posts GenerateViewByName
 * through the frame's server URL and HTTP context. It then parses the XML carried as text in the
 * reply's Result element, taking one column per child of the first Row and one table row per Row.
 */
package com.rj;

import com.rj.common.swing.ApplicationFrame;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// A view's rows from the server's GenerateViewByName, with the interface status parameters.
public class ViewFrame extends JFrame
{
	public static class Table extends JTable
	{
		/**
		 * Each selected view row is converted to its model row, so sorting or filtering the table
		 * does not change which values come back.
		 */
		public List<Object> getSelectedValues(String strColumn)
		{
			List<Object> values = new ArrayList<Object>();
			int nColumn = ((DefaultTableModel) getModel()).findColumn(strColumn);
			for (int nRow : getSelectedRows())
				values.add(getModel().getValueAt(convertRowIndexToModel(nRow), nColumn));
			return values;
		}
	}

	public InputForm parameterForm = new InputForm();
	public Table table = new Table();
	ApplicationFrame frame;
	String viewName;

	public ViewFrame(ApplicationFrame frame, String strViewName, ActionListener listener)
	{
		super(strViewName);
		this.frame = frame;
		viewName = strViewName;
		// These field names are the keys the listener can use in parameterForm.fields or
		// components.
		parameterForm.addField("Update Value", "Update Value", new JTextField(10));
		parameterForm.addField("Update Type", "Update Type", new JComboBox<String>(new String[] {"Selected", "All"}));
		JButton button = new JButton("Update Interface Status");
		button.addActionListener(listener);
		JPanel parameters = new JPanel();
		parameters.add(parameterForm);
		parameters.add(button);
		add(parameters, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// Rows are loaded before pack, so the window is sized to the filled table.
		load();
		pack();
	}

	public void load()
	{
		String strXml = "<Root><strCommand>GenerateViewByName</strCommand><strData>" + viewName + "</strData></Root>";
		Document doc = SwingHTTPUtilities.sendRequest(frame, frame.serverUrl + frame.servletPath, strXml, frame.httpContext);
		DefaultTableModel model = new DefaultTableModel()
		{
			@Override
			public boolean isCellEditable(int nRow, int nColumn)
			{
				return false;
			}
		};
		// The Result text is parsed as a document of its own, and a missing Result falls back to
		// "<Rows/>", which gives no rows. A failed request (null) leaves the table empty. Result
		// text that is not XML, such as an error reply, makes the Document constructor throw.
		NodeList rows = (doc == null) ? null : new Document(doc.getString("Result", "<Rows/>")).document.getElementsByTagName("Row");
		for (int nRow = 0; (rows != null) && (nRow < rows.getLength()); nRow++)
		{
			Vector<Object> values = new Vector<Object>();
			for (Node column = rows.item(nRow).getFirstChild(); column != null; column = column.getNextSibling())
			{
				// Columns come only from the first row, in child order; later rows fill them by
				// position.
				if (nRow == 0)
					model.addColumn(column.getNodeName());
				values.add(column.getTextContent());
			}
			model.addRow(values);
		}
		// A new model replaces the old one, so calling load again refreshes the table.
		table.setModel(model);
	}
}
