/*
 * Returns defValue when value is null or empty, and value itself otherwise.
 */
package com.selnedor.game.util;

public class StringUtils
{
	public static String DefValue(String value, String defValue)
	{
		return (value == null || value.isEmpty()) ? defValue : value;
	}
}
