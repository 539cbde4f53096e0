// Small stand-in for the host's Strings.
package com.wm.util.text;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers.
 */
public class Strings
{
	/**
	 * Returns the error's class and message, followed by its stack trace when asked.
	 */
	public static String getErrorText(Throwable error, boolean withStackTrace)
	{
		if (!withStackTrace)
		{
			return error.toString();
		}
		StringWriter text = new StringWriter();
		error.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
