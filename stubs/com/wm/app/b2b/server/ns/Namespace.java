// Small stand-in for the host's Namespace: nodes read from the packages' node.ndf files.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The namespace of the server's packages.
 */
public class Namespace
{
	public static Namespace current()
	{
		return new Namespace();
	}

	/**
	 * Returns the node read from ns/&lt;name with each . and : as a folder&gt;/node.ndf of the
	 * package that holds it, or null when no package does.
	 */
	public NSNode getNode(NSName name) throws IOException
	{
		String path = "ns/" + name.toString().replace('.', '/').replace(':', '/') + "/node.ndf";
		File[] packages = Server.getResources().getPackageDir("").listFiles();
		for (int i = 0; packages != null && i < packages.length; i++)
		{
			File file = new File(packages[i], path);
			if (file.isFile())
			{
				return new NSNode(new XMLCoder().readFromFile(file));
			}
		}
		return null;
	}
}
