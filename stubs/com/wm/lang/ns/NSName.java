// Small stand-in for the host's NSName.
package com.wm.lang.ns;

/**
 * The name of a node in the host's namespace, such as folder.sub:node.
 */
public class NSName
{
	private final String name;

	private NSName(String name)
	{
		this.name = name;
	}

	public static NSName create(String name)
	{
		return new NSName(name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
