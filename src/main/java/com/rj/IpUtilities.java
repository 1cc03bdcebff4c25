/*
 * Checks dotted IPv4 strings, masks them and expands last-octet ranges; isValidIpEntry and
 * matchesIpEntry both build on expandIpRange.
 */
package com.rj;

import java.util.Arrays;

public class IpUtilities
{
	public static boolean isValidIp(String strIp)
	{
		// The -1 limit keeps empty trailing parts, so "1.2.3." gives four parts, and its empty
		// last part then fails the digit check.
		String[] astrOctets = strIp.split("\\.", -1);
		if (astrOctets.length != 4)
			return false;
		for (String strOctet : astrOctets)
			if (!strOctet.matches("\\d{1,3}") || (Integer.parseInt(strOctet) > 255))
				return false;
		return true;
	}

	public static String getNetworkAddress(String strIp, String strMask)
	{
		String[] astrIp = strIp.split("\\."), astrMask = strMask.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < 4; n++)
			sb.append(n > 0 ? "." : "").append(Integer.parseInt(astrIp[n]) & Integer.parseInt(astrMask[n]));
		return sb.toString();
	}

	// An entry is an address or a last-octet range "a.b.c.x-y".
	public static String[] expandIpRange(String strEntry)
	{
		int nDot = strEntry.lastIndexOf('.');
		String[] astrRange = strEntry.substring(nDot + 1).split("-");
		int nFirst = Integer.parseInt(astrRange[0]), nLast = Integer.parseInt(astrRange[astrRange.length - 1]);
		String[] astrIps = new String[Math.max(nLast - nFirst + 1, 0)];
		for (int n = 0; n < astrIps.length; n++)
			astrIps[n] = strEntry.substring(0, nDot + 1) + (nFirst + n);
		return astrIps;
	}

	public static boolean isValidIpEntry(String strEntry)
	{
		// Only digits and dots may come before an optional dash part. Then the first and last
		// expanded addresses are checked as full addresses, and an empty expansion fails.
		if (!strEntry.matches("[\\d.]+(-\\d{1,3})?"))
			return false;
		String[] astrIps = expandIpRange(strEntry);
		return (astrIps.length > 0) && isValidIp(astrIps[0]) && isValidIp(astrIps[astrIps.length - 1]);
	}

	public static boolean matchesIpEntry(String strIp, String strEntry)
	{
		return Arrays.asList(expandIpRange(strEntry)).contains(strIp);
	}
}
