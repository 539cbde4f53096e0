/*
 * Externalizes adapter connections as node processor type artConnection, on top of the ARTNode
 * base processor. For the template it lists the connections of every registered adapter, reads
 * each connection node's properties from the namespace, and writes its connectionEnabled flag, its
 * connection settings with password fields masked, and its connection manager settings. For an
 * update, the base class gathers the new values per node and calls updateNodeProperties. That
 * method merges connection settings, the accepted manager settings and connectionEnabled into the
 * node properties read from the file, and stores passwords in the password manager, keeping only a
 * handle. isKnownToken marks where the base class splits a key into asset name and property.
 */
package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.text.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This processor is an IS dynamic variable processor, that externalized the Connection Configuration of wM Application Adapters available in Integration
 * server that contains filter and collects only Connection specific properties
 * 
 *
 */
public class ConnectionDynamicVariablesProcessor extends ARTNodeDynamicVariablesProcessor
{

	@Override
	public String getType()
	{
		// This string also starts the namespace key built for each connection's template
		// properties.
		return "artConnection";
	}


	/**
	 * The base class searches a key from its end for one of these tokens, e.g.
	 * jdbcPool.connectionSettings.password finds connectionSettings at index 1, so the asset name
	 * is jdbcPool and connectionSettings.password is stored as the property path.
	 */
	@Override
	protected boolean isKnownToken(String token)
	{
		return "connectionSettings".equals(token) || "connectionManagerSettings".equals(token)
				|| "connectionEnabled".equals(token);
	}

	@Override
	protected void updateNodeProperties(ARTNodeDynamicVariables nodeDV, IData currNodeProperties)
			throws DynamicVariablesException 
	{
		
		// newNodeProperties holds the values gathered by the base class, while currNodeProperties
		// is the decoded file content; only the latter is changed here, and the base class writes
		// it back.
		IData newNodeProperties = nodeDV.getNodeProperties();
		IDataCursor connPropsCursor = currNodeProperties.getCursor();
		
		// overwrite the current connection values
		updateConnectionProperties(nodeDV.getNsName(), currNodeProperties, newNodeProperties);

		// overwrite the connection manager properties
		updateConnectionManagerProperties(nodeDV.getNsName(), currNodeProperties, newNodeProperties);

		// overwrite the connection enable value
		String connEnabled = IDataUtil.getString(newNodeProperties.getCursor(), "connectionEnabled");
		// A missing or empty connectionEnabled keeps the current value, and so does a null result
		// from the type check, which is given the current stored value.
		if (connEnabled != null && !connEnabled.isEmpty()) 
		{
			Object updateValue = DynamicVariablesHelper.checkDynamicVariablesType(connEnabled,
					IDataUtil.get(connPropsCursor, "connectionEnabled"));
			if (updateValue != null) 
			{
				IDataUtil.put(connPropsCursor, "connectionEnabled", updateValue);
			}
		}
		connPropsCursor.destroy();
	}

	@Override
	protected void includeNodeProperties(Properties template) 
	{
		
		//Get the list of all adapters registered with the integration server
		ArrayList<String> adapterLst = ServiceUtils.getRegisteredAdpaters();
		
		// A failure for one adapter is logged and the next adapter is still read, but the
		// remaining connections of the failing adapter are skipped.
		for (String adapterTypename : adapterLst) 
		{
			try 
			{
				IData result = ServiceUtils.getConnections(adapterTypename); 
				IDataCursor iDataCursor = result.getCursor();
				IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor,"connectionDataList");

				if (null != iDataArray) 
				{
					for (IData iData : iDataArray)
					{
						IDataCursor connectionCursor = iData.getCursor();
						
						String connName = IDataUtil.getString(connectionCursor, "connectionAlias");
						String pkgName = IDataUtil.getString(connectionCursor, "packageName");
						
						// The connection alias is used as the namespace name of the connection
						// node whose properties are read.
						NSNode node = Namespace.current().getNode(NSName.create(connName));
						includeConnectionProperties(pkgName, connName, DynamicVariablesUtils.getIRTNodeProperties(node.getAsData()), template);
					}
				}
			}
			catch (Exception e) 
			{
				DynamicVariablesLogger.logError(9999, Strings.getErrorText(e, false));
			}
		}
	}

	/**
	 * Create a namespace key based on connection information and then includes the namespace key into Template Properties
	 */
	private void includeConnectionProperties(String pkgName, String connName, IData connectionNodeProperties, Properties template) 
	{
		IDataCursor cursor = connectionNodeProperties.getCursor();
		// Password fields of the connection, masked in the template
		String[] passwordFields = IDataUtil.getStringArray(cursor, "xflds");
		
		IData connectionProperties = IDataUtil.getIData(cursor, "connectionProperties");
		IData connectionManagerProperties = IDataUtil.getIData(cursor, "connectionManagerProperties");

		// connectionEnabled is written with an empty group name, while settings and manager values
		// get their own group names below.
		String namespaceKey = DynamicVariablesUtils.createNamespaceKey("artConnection", pkgName, connName);
		template.setProperty(DynamicVariablesUtils.createPropertyKey(namespaceKey, "connectionEnabled", ""),
				IDataUtil.getString(cursor, "connectionEnabled"));
		cursor.destroy();

		Properties connProps = new Properties();
		
		DynamicVariablesUtils.iDataToProperties(connectionProperties, connProps, "");
		
		// Only password fields present in the flattened settings are replaced with the mask, so
		// their real values never reach the template.
		for (int i = 0; i < passwordFields.length; i++) 
		{
			if (connProps.getProperty(passwordFields[i]) != null) 
			{
				connProps.setProperty(passwordFields[i], "******");
			}
		}
		Iterator<Map.Entry<Object,Object>> iterator = connProps.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Object,Object> entry = iterator.next();
		
			// Every setting, masked or not, is keyed under the connectionSettings group of this
			// connection.
			template.setProperty(DynamicVariablesUtils.createPropertyKey(namespaceKey, entry.getKey().toString(),"connectionSettings"), entry.getValue().toString());
		}

		// Properties that can be configured for connection manager.
		DynamicVariablesUtils.iDataToProperties(connectionManagerProperties, template, new StringBuilder(namespaceKey).append("connectionManagerSettings").toString());
	}

	private void updateConnectionProperties(String connectionName, IData currNodeProperties, IData newNodeProperties) 
	{
		// The xflds list stored in the file, not the incoming data, decides which incoming keys
		// are passwords.
		String[] passwordFields = IDataUtil.getStringArray(currNodeProperties.getCursor(), "xflds");
		// This must run first so that flat values left at the top of the new properties are merged
		// as connection settings too.
		populateConnectionSettings(newNodeProperties);

		IData currConnVals = IDataUtil.getIData(currNodeProperties.getCursor(), "connectionProperties");
		IData newConnVals = IDataUtil.getIData(newNodeProperties.getCursor(), "connectionSettings");

		// With either side missing there is nothing to merge and the stored settings stay as they
		// are.
		if (newConnVals == null || currConnVals == null) 
		{
			return;
		}
		IDataCursor cursor = newConnVals.getCursor();
		while (cursor.next()) 
		{
			// A password is stored outside the node and replaced by a handle, and the node's
			// connectionNodeVersion is set to 2; other keys go through updateProperty.
			if (isPassword(cursor.getKey(), passwordFields)) 
			{
				updatePassword(connectionName, currConnVals, cursor.getKey(), cursor.getValue().toString());
				IDataUtil.put(currNodeProperties.getCursor(), "connectionNodeVersion", 2);
			} else 
			{
				DynamicVariablesUtils.updateProperty(newConnVals, currConnVals, cursor.getKey(), connectionName);
			}
		}
		cursor.destroy();
	}

	/**
	 * The handle is the key plus the connection name, e.g. key password and connection a.b give
	 * password.a.b, stored under wm.is.art.password.a.b.
	 */
	private void updatePassword(String connectionName, IData currConnVals, String key, String value) {
		StringBuilder handle = new StringBuilder();
		handle.append(key).append(".").append(connectionName);
		
		// The handle replaces the stored value only after the password manager call succeeds; on
		// failure the error is logged and the old value stays.
		try {
			DynamicVariablesUtils.storePasswordInPassman("wm.is.art." + handle.toString(), value);
			IDataUtil.put(currConnVals.getCursor(), key, handle.toString());
		} catch (Exception e) {
			DynamicVariablesLogger.logError(9999, e.getLocalizedMessage());
		}

	}

	/**
	 * check and create connectinSettings idata node if does not exists. Iterate thru newnodeproperties populate the connectionsettings iData values
	 * 
	 * @param newNodeProperties
	 */
	private void populateConnectionSettings(IData newNodeProperties) {
		IDataCursor cursor = newNodeProperties.getCursor();
		IData connectionSettings = IDataUtil.getIData(cursor, "connectionSettings");
		// The connectionSettings group is created when missing so the loop below always has a
		// target.
		if (connectionSettings == null) {
			connectionSettings = IDataFactory.create();
			IDataUtil.put(cursor, "connectionSettings", connectionSettings);
		}

		cursor.destroy();

		cursor = newNodeProperties.getCursor();
		// The group entries themselves are excluded by isConnectionProp, and a flat key never
		// overwrites a value already in connectionSettings under the same name.
		while (cursor.next()) {
			String key = cursor.getKey();
			String value = cursor.getValue().toString();

			if (isConnectionProp(key) && IDataUtil.get(connectionSettings.getCursor(), key) == null) {
				IDataUtil.put(connectionSettings.getCursor(), key, value);
			}
		}
		cursor.destroy();

	}

	/**
	 * 
	 * Returns whether the field is a password or not
	 */
	private boolean isPassword(String key, String[] passwordFields) 
	{

		// Matching is exact and case sensitive.
		for (String passwordField : passwordFields) 
		{
			if (passwordField.equals(key)) 
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * return true if the prop is connection setting.
	 */
	private boolean isConnectionProp(String prop) 
	{
		// Any key other than these three names counts as a connection setting.
		return (!"connectionEnabled".equals(prop)) && (!"connectionManagerSettings".equals(prop))
				&& (!"connectionSettings".equals(prop));
	}

	/**
	 * 
	 * Update count overwrite only if it's valid. If invalid, then skip updating it
	 */
	private void updateConnectionManagerProperties(String connectionName, IData currNodeProperties, IData newNodeProperties) 
	{

		// Only these eight keys are copied, and only with values accepted by
		// isValidPositiveInteger, plus poolable when its value is true or false in any case, e.g.
		// TRUE is copied but yes is skipped; any other key or value is ignored without logging.
		List<String> integerMgrProps = Arrays.asList("minimumPoolSize", "maximumPoolSize", "poolIncrementSize", "blockingTimeout", "expireTimeout",
				"startupRetryCount", "startupBackoffSecs", "heartBeatInterval");

		IData currMgrVals = IDataUtil.getIData(currNodeProperties.getCursor(), "connectionManagerProperties");
		IData newMgrVals = IDataUtil.getIData(newNodeProperties.getCursor(), "connectionManagerSettings");

		// A missing group on either side leaves the stored manager settings unchanged.
		if (newMgrVals == null || currMgrVals == null)
		{
			return;
		}
		
		IDataCursor cursor = newMgrVals.getCursor();
		while (cursor.next()) 
		{
			String value = cursor.getValue().toString();
			String key = cursor.getKey();

			if (integerMgrProps.contains(key) && DynamicVariablesUtils.isValidPositiveInteger(value)) 
			{
				DynamicVariablesUtils.updateProperty(newMgrVals, currMgrVals, key,connectionName);
			} else if ("poolable".equals(key) && (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value))) 
			{
				DynamicVariablesUtils.updateProperty(newMgrVals, currMgrVals, key,connectionName);
			}

		}
		cursor.destroy();
	}

}
