// Small stand-in for the host's NSNode.
package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A node of the host's namespace, holding the data of its node.ndf file.
 */
public class NSNode
{
	private final IData data;

	public NSNode(IData data)
	{
		this.data = data;
	}

	public IData getAsData()
	{
		return data;
	}
}
