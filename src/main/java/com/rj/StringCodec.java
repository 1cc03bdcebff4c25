/*
 * Converts bytes to Base64 text and back; decode trims the text first and reads the decoded bytes
 * as UTF-8.
 */
package com.rj;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Base64, the form the SNMP community takes in transit between the client and the server.
public class StringCodec
{
	public static String encode(byte[] abData)
	{
		return Base64.getEncoder().encodeToString(abData);
	}

	public static String decode(String strData)
	{
		return new String(Base64.getDecoder().decode(strData.trim()), StandardCharsets.UTF_8);
	}
}
