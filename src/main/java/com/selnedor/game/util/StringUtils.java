package com.selnedor.game.util;

public class StringUtils
{
	/** Returns defValue when value is null or empty */
	public static String DefValue(String value, String defValue)
	{
		return (value == null || value.isEmpty()) ? defValue : value;
	}
}
