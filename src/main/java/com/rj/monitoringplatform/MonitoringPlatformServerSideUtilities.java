/*
 * Answers commands posted to the server by name, compared without regard to case. "Update
 * Interface Status" reads Key/Value pairs from the XML data and sets strStatus on Interface rows
 * of tblObject, either for a comma-separated list of object ids or for all of them.
 * "GenerateViewByName" runs the SQL held in installDirectory/conf/views/<name>.sql and returns its
 * rows as XML. Any other command gets "Command not found.". installDirectory must be set before a
 * view is asked for.
 */
package com.rj.monitoringplatform;

import com.rj.StringUtilities;
import com.rj.common.database.DatabaseUtilities;
import com.rj.common.database.DatabaseUtilities.QueryType;
import com.rj.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// The server's base command handler: interface status updates and views.
public class MonitoringPlatformServerSideUtilities
{
	public Document config;
	public String installDirectory;
	public String jobSource = "Server";
	public Integer schedulerId = 1;

	// The base handler has no setup of its own.
	public void initialize(Connection connection)
	{
	}

	public String getJobStatus(Connection connection, String strName)
	{
		// The highest nJobId is the newest job of that name; when no job has the name, the result
		// is null rather than a status line.
		QueryResult rs = DatabaseUtilities.execute(connection, "SELECT strStatus FROM tblJob WHERE strName = ? ORDER BY nJobId DESC LIMIT 1", QueryType.Query, strName);
		return rs.next() ? strName + ": " + rs.getString("strStatus") : null;
	}

	public String processCommand(Connection connection, String strCommand, String strData)
	{
		if (strCommand.compareToIgnoreCase("Update Interface Status") == 0)
		{
			Document doc = new Document(strData);
			List<String> keys = doc.getStrings("Key"), values = doc.getStrings("Value");
			// Keys and values are parallel lists, so each value is found at its key's index; a
			// missing UpdateType or NewStatus gives index -1 and get throws.
			String strType = values.get(keys.indexOf("UpdateType")), strNewStatus = values.get(keys.indexOf("NewStatus"));
			String strSql = "UPDATE tblObject SET strStatus = ? WHERE strType = 'Interface'";
			int nCount = 0;
			if (strType.compareToIgnoreCase("Selected") == 0)
			{
				// Each UPDATE with RETURNING yields one row per changed object, so summing row
				// counts gives the number updated; "1,3" with three interfaces gives 1 + 1 = 2.
				for (String strId : StringUtilities.tokenize(values.get(keys.indexOf("SelectedList")), ","))
					nCount += DatabaseUtilities.execute(connection, strSql + " AND nObjectId = ? RETURNING nObjectId", QueryType.Query, strNewStatus, strId.trim()).getRowCount();
			}
			else
				nCount = DatabaseUtilities.execute(connection, strSql + " RETURNING nObjectId", QueryType.Query, strNewStatus).getRowCount();
			return nCount + " interface(s) were updated to " + strNewStatus + ".";
		}

		if (strCommand.compareToIgnoreCase("GenerateViewByName") == 0)
		{
			String strSql;
			try
			{
				// The name is trimmed before building the path, so "Interfaces" maps to
				// conf/views/Interfaces.sql; any read failure is reported as a missing view.
				strSql = Files.readString(Path.of(installDirectory, "conf/views", strData.trim() + ".sql"));
			}
			catch (IOException e)
			{
				return "View not found: " + strData;
			}
			QueryResult rs = DatabaseUtilities.execute(connection, strSql, QueryType.Query);
			StringBuilder sb = new StringBuilder("<Rows>");
			while (rs.next())
			{
				sb.append("<Row>");
				for (Map.Entry<String,Object> column : rs.getRow().entrySet())
					sb.append("<").append(column.getKey()).append(">").append(StringUtilities.escapeXml(Objects.toString(column.getValue(), ""))).append("</").append(column.getKey()).append(">");
				sb.append("</Row>");
			}
			return sb.append("</Rows>").toString();
		}

		return "Command not found.";
	}
}
