// Small stand-in for the host's IDataCursor.
package com.wm.data;

/**
 * Walks the keys of an IData in their order.
 */
public interface IDataCursor
{
	/**
	 * Moves to the next key; false when there is none.
	 */
	boolean next();

	String getKey();

	Object getValue();

	/**
	 * Releases the cursor.
	 */
	void destroy();
}
