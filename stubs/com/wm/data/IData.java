// Small stand-in for the host's IData: a record of keyed values.
package com.wm.data;

/**
 * A record of keyed values, read and written through a cursor.
 */
public interface IData
{
	/**
	 * Returns a new cursor placed before the first key.
	 */
	IDataCursor getCursor();
}
