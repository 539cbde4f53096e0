// Small stand-in for the host's Values: the one IData implementation of the stand-ins.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An IData whose keys keep the order in which they were added.
 */
public class Values implements IData
{
	private final List<String> keys = new ArrayList<String>();

	private final List<Object> values = new ArrayList<Object>();

	/**
	 * Returns the IData as Values; every IData of the stand-ins is one.
	 */
	public static Values use(IData data)
	{
		return (Values) data;
	}

	public IData getIData()
	{
		return this;
	}

	@Override
	public IDataCursor getCursor()
	{
		return new Cursor();
	}

	public Object get(String key)
	{
		int index = keys.indexOf(key);
		return index < 0 ? null : values.get(index);
	}

	public void put(String key, Object value)
	{
		int index = keys.indexOf(key);
		if (index < 0)
		{
			keys.add(key);
			values.add(value);
		}
		else
		{
			values.set(index, value);
		}
	}

	/**
	 * A cursor over the keys by position, so values may be put while it walks.
	 */
	public class Cursor implements IDataCursor
	{
		private int index = -1;

		@Override
		public boolean next()
		{
			return ++index < keys.size();
		}

		@Override
		public String getKey()
		{
			return keys.get(index);
		}

		@Override
		public Object getValue()
		{
			return values.get(index);
		}

		/**
		 * Does nothing in this stub, whereas the host's cursors release what they hold when
		 * destroyed.
		 */
		@Override
		public void destroy()
		{
		}

		public Values getData()
		{
			return Values.this;
		}
	}
}
