// Small stand-in for the host server: only where its folders are.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * The server, whose home folder is the system property server.home, read at each call (default:
 * the working folder).
 */
public class Server
{
	public static Resources getResources()
	{
		return new Resources(home());
	}

	static File home()
	{
		return new File(System.getProperty("server.home", "."));
	}
}
