/*
 * Stores command-line jobs in tblJob. As a daemon thread it polls for the oldest queued job of its
 * scheduler id, runs that job as a child process and records progress in strStatus. A job moves
 * from 'Job is queued' to 'Job is running' to 'Job has ended'. All of the thread's queries use the
 * connection given at construction.
 */
package com.rj;

import com.rj.common.database.DatabaseUtilities;
import com.rj.common.database.DatabaseUtilities.QueryType;
import com.rj.common.database.QueryResult;

import java.sql.Connection;
import java.util.logging.Logger;

// Queues jobs in tblJob; as a thread, runs the queued jobs of one scheduler id, one at a time.
public class JobScheduler extends Thread
{
	Connection connection;
	Integer schedulerId;

	public JobScheduler(Connection connection, Integer schedulerId)
	{
		super("JobScheduler " + schedulerId);
		this.connection = connection;
		this.schedulerId = schedulerId;
		// A daemon thread does not keep the JVM alive on its own.
		setDaemon(true);
	}

	// Priority, queue, notification and the two trailing values are not used by this scheduler.
	public static void addJob(Connection connection, String strSource, Integer nTime, String strName, String strCommandLine, String strMessage, Integer nPriority, String strQueue, Integer nSchedulerId, Boolean bNotify, String strOption1, String strOption2)
	{
		DatabaseUtilities.execute(connection, "INSERT INTO tblJob (strSource,nTime,strName,strCommandLine,strMessage,nSchedulerId,strStatus) VALUES (?,?,?,?,?,?,'Job is queued')",
				QueryType.NonQuery, strSource, nTime, strName, strCommandLine, strMessage, nSchedulerId);
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				QueryResult rs = DatabaseUtilities.execute(connection, "SELECT nJobId,strCommandLine FROM tblJob WHERE nSchedulerId = ? AND strStatus = 'Job is queued' ORDER BY nJobId LIMIT 1", QueryType.Query, schedulerId);
				// When nothing is queued, it waits one second before polling again.
				if (!rs.next())
				{
					Thread.sleep(1000);
					continue;
				}
				// The job is marked running before its process starts, so the next poll, which
				// selects only queued jobs, cannot pick it again.
				setStatus(rs.getInteger("nJobId"), "Job is running");
				try
				{
					// Arguments are split on runs of whitespace, so quoted arguments containing
					// spaces are not kept together. waitFor blocks until the process exits, which
					// makes jobs run one at a time.
					new ProcessBuilder(rs.getString("strCommandLine").trim().split("\\s+")).inheritIO().start().waitFor();
				}
				finally
				{
					// The finally marks the job ended even when the process cannot start, so a
					// failing command is not picked up again.
					setStatus(rs.getInteger("nJobId"), "Job has ended");
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt during the sleep or the wait ends the thread.
				return;
			}
			catch (Exception e)
			{
				// Any other failure is logged, and polling continues with the next loop.
				ExceptionLogger.log(e, Logger.getLogger("JobScheduler"));
			}
		}
	}

	void setStatus(Integer nJobId, String strStatus)
	{
		DatabaseUtilities.execute(connection, "UPDATE tblJob SET strStatus = ? WHERE nJobId = ?", QueryType.NonQuery, strStatus, nJobId);
	}
}
