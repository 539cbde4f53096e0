package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.softwareag.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This is a base class for all IS ARTNode Dynamic Variable Processors
 *
 */
abstract class ARTNodeDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor
{

	// map used to store IS ARTNode variable information for a given ARTNODE
	protected HashMap<String, ARTNodeDynamicVariables> dynamicVarMap = new HashMap<String, ARTNodeDynamicVariables>();

	// Xml Coder to convert XML to IData
	private static XMLCoder coder = new XMLCoder();

	/**
	 * Failures from includeNodeProperties are logged, not thrown, so callers always get a
	 * Properties object; it holds whatever was added before the failure.
	 */
	@Override
	public Properties getTemplateProperties() 
	{
		Properties p = new Properties();
		try
		{
			
			includeNodeProperties(p);
		} 
		catch (Exception e)
		{
			DynamicVariablesLogger.logError(9999, e.getMessage());
		}
		return p;
	}

	/**
	 * Each asset is keyed as package plus asset name, so the same asset name in two packages
	 * yields two separate entries. All properties are gathered first and files are written only
	 * once, in notifyUpdate.
	 */
	@Override
	public void process(Properties p)
	{
		// Perform row level grouping, based on the package name ( first token in the property name )
		Map<String, Properties> pkgGroup = DynamicVariablesHelper.groupProperties(p);

		Set<String> pkgSet = pkgGroup.keySet();
		for (String pkg : pkgSet) 
		{
			Properties allAssetPropsInPkg = pkgGroup.get(pkg);
			Set<String> keys = allAssetPropsInPkg.stringPropertyNames();

			// for each attribute in the package properties
			for (String key : keys) 
			{
				// get the ARTNODE (service , acl , trigger, ...)
				String assetName = getAssetName(key);

				//dynamicKey : unique Asset Identifier
				String dynamicKey = pkg + "." + assetName;

				// Handle variable substitution and get the substituted value
				DynamicVariable variable = processVariable(allAssetPropsInPkg.getProperty(key));
				// Masked keys are logged with a fixed placeholder so their substituted value never
				// reaches the log.
				if (DynamicVariablesHelper.isKeyMasked(key)) {
				    // We are hiding log value
				    DynamicVariablesLogger.log(9999, 4,
				            new Object[] { "Substituted variables  ==>>" + key + "=" + "******" });

				} else {
				DynamicVariablesLogger.log(9999, 4,
						new Object[] { "Substituted variables  ==>>" + key + "=" + variable.getValue() });
				}
				// Several keys of one asset share one entry, so their values accumulate into a
				// single node-property set before any file is touched.
				ARTNodeDynamicVariables nodeDV = dynamicVarMap.get(dynamicKey);
				if (null == nodeDV) {
					nodeDV = createARTNSNodeDyanmicVariable(pkg, assetName);
					dynamicVarMap.put(dynamicKey, nodeDV);
				}
				// Drops the asset name and its dot. For example, key
				// "jdbcPool.connectionSettings.password" with asset "jdbcPool" leaves
				// "connectionSettings.password". A key that is a single token gives an empty asset
				// name, and this then keeps the whole key minus its first character.
				String connProp = key.substring(assetName.length() + 1);

				DynamicVariablesUtils.propToIData(nodeDV.getNodeProperties(), connProp,
						variable.getValue());
			}

		}

		notifyUpdate();
	}

	/**
	 * 
	 * This method notifies and updates an asset once it processes and collects all the attributes for it.
	 */
	private void notifyUpdate() 
	{

		// The map is an instance field reused across calls, so every entry is removed after
		// handling; otherwise a later process call would write stale values again.
		Set<Map.Entry<String, ARTNodeDynamicVariables>> setOfEntries = dynamicVarMap.entrySet();
		Iterator<Map.Entry<String, ARTNodeDynamicVariables>> iterator = setOfEntries.iterator();

		while (iterator.hasNext()) 
		{
			Map.Entry<String, ARTNodeDynamicVariables> entry = iterator.next();

			// A null file means the asset file did not exist when the entry was created, so
			// nothing is written and a warning is logged.
			if (null != entry.getValue().getFile()) 
			{
				try 
				{
					updateNode(entry.getValue());
				} catch (Exception e) 
				{
					DynamicVariablesLogger.logError(9999, "Update Failed for Node : " + entry.getValue().getNsName()
							+ " Exception : " + Strings.getErrorText(e, false));
				}
			} else 
			{
				DynamicVariablesLogger.logWarning(9999, entry.getValue().getNsName() + " doesn't  exist in Package:" + entry.getValue().getPackage());
			}
			iterator.remove();
		}

	}

	/**
	 * Update the new value to the asset file. The actual update of the value is delegated to the concrete implementation of the update method.
	 * 
	 * @param nodeDV
	 *            - The ARNode dyanmic variable object that contains the data for particular asset
	 * @throws DynamicVariablesException
	 */
	protected void updateNode(ARTNodeDynamicVariables nodeDV) 
			throws DynamicVariablesException 
	{

		try 
		{
			// The file is read, changed and written back in place; the same static coder serves
			// every processor instance.
			IData nodeIData = coder.readFromFile(nodeDV.getFile()).getIData();
			IDataCursor cursor = nodeIData.getCursor();
			String encodedProperties = IDataUtil.getString(cursor, "IRTNODE_PROPERTY");
			IData currNodeProperties = null;
			
			// If the file holds no encoded node properties, the update is skipped silently rather
			// than reported.
			if(null != encodedProperties ){
				currNodeProperties = DynamicVariablesUtils.stringToIDataNodeProperties(encodedProperties);
			}else{
				return;
			}

			if (null != currNodeProperties) 
			{
				updateNodeProperties(nodeDV, currNodeProperties);
				
				// Place back the updated IData into IData Document
				IDataUtil.put(cursor, "IRTNODE_PROPERTY",DynamicVariablesUtils.iDataNodePropertiesToString(currNodeProperties));
				
				// The file is written only after the subclass has changed the decoded properties
				// and they are encoded back under the same key.
				coder.writeToFile(nodeDV.getFile(),Values.use(nodeIData));
				
			}else{
				return;
			}
			
		} catch (Exception e) 
		{
			throw new DynamicVariablesException(e);
		}
	}

	/**
	 * 
	 * Includes the Node Properties into the template properties.
	 * 
	 */
	protected abstract void includeNodeProperties(Properties template);

	/**
	 * Update the node properties.
	 * 
	 * @param nodeDV
	 *            The ART Node Dynamic Variables Object
	 * @param currNodeProperties
	 *            The IData, that contains the node property values
	 * @throws DynamicVariablesException
	 */
	protected abstract void updateNodeProperties(ARTNodeDynamicVariables nodeDV, IData currNodeProperties)
			throws DynamicVariablesException;

	/**
	 * 
	 * Returns whether a token is a known property that pertains to a given ARTNODE or not.
	 */
	protected abstract boolean isKnownToken(String token);

	/**
	 * Known tokens are searched from the right, so the last known token marks the split. For
	 * example, "a.b.connectionSettings.user" gives asset "a.b". With no known token, all but the
	 * last token form the asset: "WmJDBCAdapter.droppableAssetID" gives "WmJDBCAdapter".
	 */
	protected String getAssetName(String key) 
	{

		// The key is in the format assetName.remainder.of.key
		String[] tokens = key.split("\\.");

		/*
		 * By default the last token is taken as the property and all tokens before it form the assetName.
		 */
		int j = tokens.length - 2;

		/*
		 * Keys may look like, for example: jdbcPool.connectionSettings.password, artBroker.connectionEnabled,
		 * WmJDBCAdapter.droppableAssetID
		 * 
		 * The assetName can itself contain '.', so it cannot be taken as a single token. Instead, search backwards for a
		 * known property token of the asset's configuration; if found, everything before it is the assetName.
		 */
		for (int i = (tokens.length - 1); i >= 0; i--) 
		{
			if (isKnownToken(tokens[i])) 
			{
				j = i - 1;
				break;
			}
		}

		/*
		 * Loop again using j, instead of j = t.length , thats because we have to figure out assetname from 0 to j, you can imagine we may not have found
		 * a token using the search above, in which case j will be index of 2nd last index in the tokens array.
		 */
		StringBuilder assetName = new StringBuilder();
		// If the known token is the first token, j is -1 and the asset name is empty.
		for (int i = 0; i <= j; i++) 
		{
			assetName.append(tokens[i]);
			if (i < j) 
			{
				assetName.append(".");
			}
		}
		return assetName.toString();
	}

	/**
	 * 
	 * Create an ARNNodeDynamicVariable object, that holds all the information for an asset.
	 */
	private ARTNodeDynamicVariables createARTNSNodeDyanmicVariable(String pkg, String name)
	{
		// The file is attached only if it exists now. notifyUpdate relies on a null file to mean
		// the asset is missing.
		ARTNodeDynamicVariables info = new ARTNodeDynamicVariables(name, pkg);
		String filePath = DynamicVariablesUtils.constructFilePath(pkg, name);
		info.setPath(filePath);
		File f = new File(filePath);
		if (f.exists()) 
		{
			info.setFile(f);
		}

		return info;
	}

}
