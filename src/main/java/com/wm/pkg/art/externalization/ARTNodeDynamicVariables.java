package com.wm.pkg.art.externalization;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;

/**
 * Holds what a processor gathers for one asset: its name, its package, its file and the new node
 * property values.
 */
class ARTNodeDynamicVariables
{

	private final String nsName;

	private final String pkg;

	private String path;

	// null when the asset file does not exist
	private File file;

	// the new values, nested by the dotted parts of their keys
	private final IData nodeProperties = IDataFactory.create();

	/**
	 * The path, file and node properties start unset or empty and are filled in later.
	 */
	ARTNodeDynamicVariables(String nsName, String pkg)
	{
		this.nsName = nsName;
		this.pkg = pkg;
	}

	public String getNsName()
	{
		return nsName;
	}

	public String getPackage()
	{
		return pkg;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * Returns the live record, not a copy, so values put into it are kept here.
	 */
	public IData getNodeProperties()
	{
		return nodeProperties;
	}
}
