/*
 * Copies every row of a ResultSet into memory as one map per row, keyed by column label in column
 * order. It is then walked with a ResultSet-like cursor: next() must come before the getters,
 * which read the current row.
 */
package com.rj.common.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// The rows of a query, read into memory; next() moves to the first row.
public class QueryResult
{
	ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();
	/**
	 * The cursor starts before the first row, so getRow before any next() throws on index -1.
	 */
	int nRow = -1;

	QueryResult(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next())
		{
			HashMap<String,Object> row = new LinkedHashMap<String,Object>();
			for (int n = 1; n <= md.getColumnCount(); n++)
				row.put(md.getColumnLabel(n), rs.getObject(n));
			rows.add(row);
		}
	}

	public boolean next()
	{
		// The cursor keeps advancing past the end, so next() keeps returning false.
		return ++nRow < rows.size();
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public HashMap<String,Object> getRow()
	{
		return rows.get(nRow);
	}

	public String getString(String strColumn)
	{
		Object value = getRow().get(strColumn);
		return (value == null) ? null : value.toString();
	}

	public Integer getInteger(String strColumn)
	{
		Object value = getRow().get(strColumn);
		// The value is parsed through its text, so a Long or a numeric string becomes an Integer.
		// A decimal or a value beyond int range throws NumberFormatException.
		return (value == null) ? null : Integer.valueOf(value.toString());
	}
}
