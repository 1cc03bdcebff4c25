/*
 * Backslashes become slashes before runs are collapsed, so a mixed path such as a\b//c ends as
 * a/b/c.
 */
package com.rj.common.io;

public class PathUtilities
{
	// Forward slashes, no doubled separators.
	public static String normalize(String strPath)
	{
		return strPath.replace('\\', '/').replaceAll("/{2,}", "/");
	}
}
