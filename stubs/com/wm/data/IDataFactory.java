// Small stand-in for the host's IDataFactory.
package com.wm.data;

import com.wm.util.Values;

/**
 * Creates empty IData records.
 */
public class IDataFactory
{
	public static IData create()
	{
		return new Values();
	}
}
