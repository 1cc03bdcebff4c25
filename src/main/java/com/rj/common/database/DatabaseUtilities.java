/*
 * Opens JDBC connections with the schema applied and runs parameterised statements. Query results
 * are read fully into a QueryResult, so each statement can be closed at once. The other classes'
 * database calls go through execute, which turns an SQLException into an unchecked
 * IllegalStateException that carries the SQL.
 */
package com.rj.common.database;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseUtilities
{
	public enum QueryType { Query, NonQuery }

	// Opens the database, creating its folder and any missing table (schema.sql).
	public static Connection connect(String strUrl) throws SQLException, IOException
	{
		// The folder comes from the URL with its sqlite prefix removed, so
		// jdbc:sqlite:data/db.sqlite creates data. This runs before getConnection so that the
		// database file can be created.
		new File(strUrl.replaceFirst("^jdbc:sqlite:", "")).getAbsoluteFile().getParentFile().mkdirs();
		Connection connection = DriverManager.getConnection(strUrl);
		// schema.sql is read from beside this class on the classpath and runs at every connect, so
		// its statements must also run on a database that already has the tables.
		String strSchema = new String(DatabaseUtilities.class.getResourceAsStream("schema.sql").readAllBytes());
		// The schema is split on every semicolon, so a semicolon inside a statement's own text
		// would cut that statement in two.
		for (String strSql : strSchema.split(";"))
			if (!strSql.isBlank())
				execute(connection, strSql, QueryType.NonQuery);
		return connection;
	}

	// Values are bound to the statement's "?" places in order. A NonQuery answers null.
	public static QueryResult execute(Connection connection, String strSql, QueryType type, Object... aoValues)
	{
		try (PreparedStatement ps = connection.prepareStatement(strSql))
		{
			for (int n = 0; n < aoValues.length; n++)
				ps.setObject(n + 1, aoValues[n]);
			if (type == QueryType.NonQuery)
			{
				ps.executeUpdate();
				return null;
			}
			// The rows are copied before try-with-resources closes the statement, which also
			// closes its ResultSet.
			return new QueryResult(ps.executeQuery());
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage() + " in: " + strSql, e);
		}
	}

	public static Integer countRows(Connection connection, String strTable, String strWhere)
	{
		// strTable and strWhere are put into the SQL as text, not bound as values. COUNT always
		// yields exactly one row, so next() is called without checking its result.
		QueryResult rs = execute(connection, "SELECT COUNT(*) AS nCount FROM " + strTable + " WHERE " + strWhere, QueryType.Query);
		rs.next();
		return rs.getInteger("nCount");
	}
}
