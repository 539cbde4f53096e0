package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.OutboundPasswordStore;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Key building, IData conversions and file locations shared by the ARTNode processors.
 */
class DynamicVariablesUtils
{

	// Xml Coder for the encoded node properties
	private static XMLCoder coder = new XMLCoder();

	/**
	 * Returns "type.pkg.name." The trailing dot lets callers append a property directly.
	 */
	static String createNamespaceKey(String type, String pkg, String name)
	{
		// For example, ("artConnection", "ConnPkg", "folder.connA") gives
		// "artConnection.ConnPkg.folder.connA.". A name may contain dots itself, so the parts
		// cannot be split back at dots alone.
		return type + "." + pkg + "." + name + ".";
	}

	/**
	 * Appends the key to the namespace key, after the group and a dot when a group is given.
	 */
	static String createPropertyKey(String namespaceKey, String key, String group)
	{
		// group must not be null. For example, ("…connA.", "user", "connectionSettings") gives
		// "…connA.connectionSettings.user".
		if (group.isEmpty())
		{
			return namespaceKey + key;
		}
		return namespaceKey + group + "." + key;
	}

	/**
	 * Stores every value of the data under prefix.key, nested IData flattened with dots. With an
	 * empty prefix the key stands alone.
	 */
	static void iDataToProperties(IData data, Properties props, String prefix)
	{
		IDataCursor cursor = data.getCursor();
		while (cursor.next())
		{
			// For example, {connectionSettings: {user: admin}} with prefix "p" gives
			// "p.connectionSettings.user=admin".
			String key = prefix.isEmpty() ? cursor.getKey() : prefix + "." + cursor.getKey();
			if (cursor.getValue() instanceof IData)
			{
				iDataToProperties((IData) cursor.getValue(), props, key);
			}
			else
			{
				// Values that are not IData are stored by toString(), so a null value throws
				// NullPointerException.
				props.setProperty(key, cursor.getValue().toString());
			}
		}
		cursor.destroy();
	}

	/**
	 * Puts the value under a dotted key, such as "connectionSettings.user", creating the nested IData
	 * that the key's leading tokens name.
	 */
	static void propToIData(IData data, String key, String value)
	{
		// The dot is escaped because split takes a regex. split also drops trailing empty tokens,
		// so "a.b." puts the value under b inside a.
		String[] tokens = key.split("\\.");
		IData current = data;
		for (int i = 0; i < tokens.length - 1; i++)
		{
			// An existing child is reused, so several keys with the same leading tokens fill one
			// nested IData.
			IData child = IDataUtil.getIData(current.getCursor(), tokens[i]);
			if (child == null)
			{
				child = IDataFactory.create();
				IDataUtil.put(current.getCursor(), tokens[i], child);
			}
			current = child;
		}
		// The value is always stored as a String. updateProperty converts it to the current
		// value's type.
		IDataUtil.put(current.getCursor(), tokens[tokens.length - 1], value);
	}

	/**
	 * Encodes node properties into the XML text that a node's IRTNODE_PROPERTY holds.
	 */
	static String iDataNodePropertiesToString(IData nodeProperties) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		coder.encode(out, Values.use(nodeProperties));
		// Encoding and decoding both use UTF-8, so text written here decodes to the same IData.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Decodes the XML text of a node's IRTNODE_PROPERTY.
	 */
	static IData stringToIDataNodeProperties(String encodedProperties) throws IOException
	{
		return coder.decode(new ByteArrayInputStream(encodedProperties.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Decodes the IRTNODE_PROPERTY value of a node's data.
	 */
	static IData getIRTNodeProperties(IData nodeData) throws IOException
	{
		// A node without IRTNODE_PROPERTY makes getString return null, which then fails with
		// NullPointerException.
		return stringToIDataNodeProperties(IDataUtil.getString(nodeData.getCursor(), "IRTNODE_PROPERTY"));
	}

	/**
	 * Returns the node.ndf path of a node: each . and : of its name is a folder under the package's
	 * ns folder.
	 */
	static String constructFilePath(String pkg, String name)
	{
		// For example, ("ConnPkg", "folder.connA") gives <ConnPkg package
		// dir>/ns/folder/connA/node.ndf, and "a.b:c" maps to ns/a/b/c.
		File nodeDir = new File(Server.getResources().getPackageDir(pkg), "ns/" + name.replace('.', '/').replace(':', '/'));
		return new File(nodeDir, "node.ndf").getPath();
	}

	/**
	 * Puts the new value of the key, converted to the type of the current one. A value that does
	 * not convert leaves the current one and is logged as a warning.
	 */
	static void updateProperty(IData newValues, IData currentValues, String key, String nodeName)
	{
		IDataCursor cursor = currentValues.getCursor();
		// The current value decides the target type. A null result means the new text did not
		// convert to that type.
		Object value = DynamicVariablesHelper.checkDynamicVariablesType(IDataUtil.getString(newValues.getCursor(), key),
				IDataUtil.get(cursor, key));
		if (value == null)
		{
			DynamicVariablesLogger.logWarning(9999, "Invalid value for " + key + " of node " + nodeName + "; it is left unchanged");
		}
		else
		{
			IDataUtil.put(cursor, key, value);
		}
		cursor.destroy();
	}

	/**
	 * Returns whether the value is a whole number above zero.
	 */
	static boolean isValidPositiveInteger(String value)
	{
		try
		{
			// "0" and "-3" give false. So do null, text with spaces and values above 2147483647,
			// because each of these throws NumberFormatException.
			return Integer.parseInt(value) > 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Keeps the password under the handle in the server's password store.
	 */
	static void storePasswordInPassman(String handle, String password) throws Exception
	{
		OutboundPasswordStore.storePassword(handle, password);
	}
}
