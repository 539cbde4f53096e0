// Small stand-in for the host's Resources.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * The folders of a server home.
 */
public class Resources
{
	private final File home;

	Resources(File home)
	{
		this.home = home;
	}

	/**
	 * Returns packages/name under the server home.
	 */
	public File getPackageDir(String name)
	{
		return new File(new File(home, "packages"), name);
	}
}
