// Small stand-in for the host's DynamicVariablesHelper.
package com.softwareag.is.dynamicvariables;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Helpers that the host's processors share.
 */
public class DynamicVariablesHelper
{
	/**
	 * Groups the properties by the first token of each key; within a group the key loses that
	 * token and its dot. Keys with no dot are left out.
	 */
	public static Map<String, Properties> groupProperties(Properties properties)
	{
		Map<String, Properties> groups = new TreeMap<String, Properties>();
		for (String key : properties.stringPropertyNames())
		{
			int dot = key.indexOf('.');
			if (dot < 0)
			{
				continue;
			}
			Properties group = groups.get(key.substring(0, dot));
			if (group == null)
			{
				group = new Properties();
				groups.put(key.substring(0, dot), group);
			}
			group.setProperty(key.substring(dot + 1), properties.getProperty(key));
		}
		return groups;
	}

	/**
	 * Returns whether the key holds a password, in any letter case.
	 */
	public static boolean isKeyMasked(String key)
	{
		return key.toLowerCase().contains("password");
	}

	/**
	 * Converts the value to the type of the current one: a Boolean for true or false in any case,
	 * an Integer where it parses; null where it doesn't convert. Other types keep the string.
	 */
	public static Object checkDynamicVariablesType(String value, Object current)
	{
		if (current instanceof Boolean)
		{
			return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : null;
		}
		if (current instanceof Integer)
		{
			try
			{
				return Integer.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return value;
	}
}
