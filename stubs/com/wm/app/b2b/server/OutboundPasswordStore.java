// Small stand-in for the host's password store: a properties file under the server home.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps passwords by handle in config/passman.properties under the server home.
 */
public class OutboundPasswordStore
{
	public static void storePassword(String handle, String password) throws IOException
	{
		File file = new File(Server.home(), "config/passman.properties");
		Properties passwords = new Properties();
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				passwords.load(in);
			}
		}
		passwords.setProperty(handle, password);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			passwords.store(out, null);
		}
	}
}
