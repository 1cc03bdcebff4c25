/*
 * Logs any throwable at SEVERE, with its text in the message and its stack trace attached.
 */
package com.rj;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionLogger
{
	public static void log(Throwable t, Logger logger)
	{
		logger.log(Level.SEVERE, "Error::" + t, t);
	}
}
