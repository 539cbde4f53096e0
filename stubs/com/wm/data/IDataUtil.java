// Small stand-in for the host's IDataUtil.
package com.wm.data;

import com.wm.util.Values;

/**
 * Reads and writes the values of the IData that a cursor walks, by key.
 */
public class IDataUtil
{
	/**
	 * Returns the value of the key, or null when the key is absent.
	 */
	public static Object get(IDataCursor cursor, String key)
	{
		return data(cursor).get(key);
	}

	/**
	 * Returns the value of the key as text, or null when the key is absent.
	 */
	public static String getString(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value == null ? null : value.toString();
	}

	public static IData getIData(IDataCursor cursor, String key)
	{
		return (IData) get(cursor, key);
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key)
	{
		return (IData[]) get(cursor, key);
	}

	public static String[] getStringArray(IDataCursor cursor, String key)
	{
		return (String[]) get(cursor, key);
	}

	/**
	 * Replaces the value of the key, or adds the key at the end.
	 */
	public static void put(IDataCursor cursor, String key, Object value)
	{
		data(cursor).put(key, value);
	}

	private static Values data(IDataCursor cursor)
	{
		return ((Values.Cursor) cursor).getData();
	}
}
