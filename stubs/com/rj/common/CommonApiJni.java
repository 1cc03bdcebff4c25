/*
 * Returns fixed values whatever it is given: CommonGetCounter ignores both the licence file and
 * the counter name.
 */
package com.rj.common;

// Stand-in for the native CommonApiJni library, which can't be had here. No licence can be read, so
// the node licence counter is always 0: every new node is refused. Command preparation always succeeds.
public class CommonApiJni
{
	public static Integer CommonGetCounter(String strLicenseFile, String strCounter)
	{
		return 0;
	}

	public static Integer CommonPrepareCommandForExecute()
	{
		return 1;
	}
}
