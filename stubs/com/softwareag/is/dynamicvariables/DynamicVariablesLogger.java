// Small stand-in for the host's DynamicVariablesLogger: one line each on standard error.
package com.softwareag.is.dynamicvariables;

import java.util.Arrays;

/**
 * Logs the messages of the processors.
 */
public class DynamicVariablesLogger
{
	public static void log(int id, int level, Object[] args)
	{
		System.err.println("[" + id + "] level " + level + ": " + Arrays.toString(args));
	}

	public static void logError(int id, String text)
	{
		System.err.println("[" + id + "] ERROR: " + text);
	}

	public static void logWarning(int id, String text)
	{
		System.err.println("[" + id + "] WARNING: " + text);
	}
}
