/*
 * Externalizes adapter configuration by handing each adapter's share of the properties to
 * processors loaded from that adapter package's static jars. getTemplateProperties asks the server
 * for the registered adapter packages, loads their processors and copies each processor's template
 * keys under a prefix built from the adapter package and the processor type. process splits the
 * incoming properties once into per-package sets and again within each set into per-type sets, and
 * passes each set to the processor whose getType matches. Processors are looked up again through
 * the jars on every call to either method. A failing processor or lookup is logged and the other
 * adapters still proceed.
 */
package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.softwareag.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class AdapterConfigurationDynamicVariableProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	/**
	 * The same string starts every key that getTemplateProperties builds.
	 */
	@Override
	public String getType() {
		return "adapterConfiguration";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		Map<String, Properties> adapterConfigProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> adapterPackageNames = adapterConfigProperties.keySet();
		// Only the packages named in the incoming properties are searched for processors, unlike
		// the template side, which uses the server's registered adapter list.
		Map<String, List<AdapterConfigurationProcessor>> processorMap = getAdaptersProcessorImplementations(adapterPackageNames);

		// for each adaptertype in imported template 
		for (String adapterPackageName : adapterPackageNames) {
			Properties adapterConfigProps = adapterConfigProperties.get(adapterPackageName);

			// This second grouping splits the package's properties by the next key part, which is
			// matched against each processor's getType.
			Map<String, Properties> adapterConfigPropsMap = DynamicVariablesHelper.groupProperties(adapterConfigProps);

			List<AdapterConfigurationProcessor> adapterProcessorList = processorMap.get(adapterPackageName);

			// There is no list when the package has no static jar directory or no jars, and an
			// empty list when its jars declare no processors; either way the package is skipped
			// without logging.
			if (adapterProcessorList == null || adapterProcessorList.size() <= 0) 
			{
				continue;
			}
			
			for (AdapterConfigurationProcessor processor : adapterProcessorList) 
			{
				String processorConfigType = processor.getType();

				// A processor whose type has no group in the input is not called at all.
				Properties configProps = adapterConfigPropsMap.get(processorConfigType);
				if (configProps != null) 
				{
					// A failure in one processor is only logged, so the remaining processors and
					// packages are still processed.
					try 
					{
						processor.process(configProps);
					} 
					catch (Exception e) 
					{
						 DynamicVariablesLogger.logError(9999,
						 e.getMessage());
					}
				}

			}
		}
	}

	@Override
	public Properties getTemplateProperties() {
		// Keys take the form adapterConfiguration.<package>.<type>.<key>, e.g. package
		// WmJDBCAdapter, type pool and key size give adapterConfiguration.WmJDBCAdapter.pool.size.
		Properties p = new Properties();

		// An exception here stops the remaining packages, but the properties already set are still
		// returned.
		try {

			Set<String> adapterPackageNames = getRegisteredAdaptersPackageNames();
			Map<String, List<AdapterConfigurationProcessor>> processorMap = getAdaptersProcessorImplementations(adapterPackageNames);

			for (String adapterPackageName : adapterPackageNames) {
				List<AdapterConfigurationProcessor> adapterProcessorList = processorMap.get(adapterPackageName);

				if (adapterProcessorList == null || adapterProcessorList.size() <= 0) {
					continue;
				}
				for (AdapterConfigurationProcessor processor : adapterProcessorList) {
					String processorConfigType = processor.getType();

					Properties configProps = processor.getTemplateProperties();

					Set<String> configKeys = configProps.stringPropertyNames();
					for (String key : configKeys) {
						String configValue = configProps.getProperty(key);
						p.setProperty("adapterConfiguration." + adapterPackageName + "." + processorConfigType + "." + key, configValue);
					}
				}

			}

		} catch (Exception e) {
			DynamicVariablesLogger.logError(9999, e.getMessage());
		}

		return p;

	}

	/**
	 * Each requested package gets an entry, whose value may be null or an empty list.
	 */
	private Map<String, List<AdapterConfigurationProcessor>> getAdaptersProcessorImplementations(Set<String> adapterPackageNames) 
	{
		Map<String, List<AdapterConfigurationProcessor>> processorMap = new HashMap<String, List<AdapterConfigurationProcessor>>();

		for (String adapterPackageName : adapterPackageNames) 
		{
			List<AdapterConfigurationProcessor> processorImpl = findAdapterConfigProcessorInClasspath(adapterPackageName);
			processorMap.put(adapterPackageName, processorImpl);
		}

		return processorMap;

	}
	
	private List<AdapterConfigurationProcessor> findAdapterConfigProcessorInClasspath(String adapterPackageName) 
	{
		// Processors are looked for only in jars under code/jars/static of the adapter's package
		// directory.
		File staticDirectory = new File(Server.getResources().getPackageDir(adapterPackageName),
				"/code/jars/static");
		List<AdapterConfigurationProcessor> processorImplList = null;
		if (staticDirectory.exists()) 
		{
			File[] jarFileList = staticDirectory.listFiles((file, name) -> name.toLowerCase().endsWith(".jar"));
			// The first jar that yields at least one processor wins and later jars are not opened;
			// if jars exist but none declares a processor, the last jar's empty list is returned.
			for (File jarFile : jarFileList)
			{
				processorImplList = findAdapterConfigProcessorInJar(jarFile);
				if (processorImplList != null && processorImplList.size() > 0)
				{
					return processorImplList;
				}
			}
		}

		return processorImplList;
	}
	
	private List<AdapterConfigurationProcessor> findAdapterConfigProcessorInJar(File jar) 
	{
		List<AdapterConfigurationProcessor> processorImplList = new ArrayList<AdapterConfigurationProcessor>();
		JarFile jarFile = null;
		BufferedReader br = null;

		try {
			jarFile = new JarFile(jar);

			ZipEntry processorEntry = jarFile.getEntry("META-INF/services/" + AdapterConfigurationProcessor.class.getPackage().getName() + "."
					+ AdapterConfigurationProcessor.class.getSimpleName());

			/*
			 * processorEntry will be null if the implemented connector does not contain a valid
			 * com.wm.pkg.art.externalization.AdapterConfigurationProcessor resource entry.
			 */

			if (processorEntry != null) 
			{

				InputStream is = jarFile.getInputStream(processorEntry);
				br = new BufferedReader(new InputStreamReader(is));
	
				String implClassName = "";
	
				// Each non-empty line is treated as a class name, loaded with Class.forName and
				// built through its public no-argument constructor; objects that are not
				// AdapterConfigurationProcessor instances are dropped.
				while ((implClassName = br.readLine()) != null) 
				{
	
					if (!implClassName.isEmpty()) 
					{
						Class<?> clazz = Class.forName(implClassName);
						Object processorImplObj = clazz.getConstructor().newInstance();
						if (processorImplObj instanceof AdapterConfigurationProcessor) 
						{
	
							processorImplList.add((AdapterConfigurationProcessor) processorImplObj);
	
						}
					}
				}
			}
			
		} catch (Exception e) 
		{
			// An exception on any line ends the read, but processors created from earlier lines
			// are still returned.
			DynamicVariablesLogger.logError(9999, e.getMessage());
		}
		finally
		{
			// release the reader and the jar file handle
			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (jarFile != null)
				{
					jarFile.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return processorImplList;

	}
	
	/**
	 * Package names come from each entry of the registeredAdapterList output of the
	 * pub.art:listRegisteredAdapters service, called with empty input; the set drops duplicates
	 * and entries without a name.
	 */
	private Set<String> getRegisteredAdaptersPackageNames() {
		
		Set<String> adapterPackageNames = new HashSet<String>();
		
		try 
		{
			IData result = Service.doInvoke(NSName.create("pub.art:listRegisteredAdapters"),
					IDataFactory.create());
			IDataCursor iDataCursor = result.getCursor();
			IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "registeredAdapterList");
			// If the service returns no list, this loop throws and the catch below returns the
			// names gathered so far, here none.
			for (IData iData : iDataArray) 
			{
				IDataCursor adapterCursor = iData.getCursor();
				
				String adapterPackageName = IDataUtil.getString(adapterCursor, "adapterPackageName");

				if (null != adapterPackageName) 
				{
					adapterPackageNames.add(adapterPackageName);
				}
			}
		}
		catch (Exception e) 
		{
			DynamicVariablesLogger.logError(9999, e.getMessage());
		}
		
		return adapterPackageNames;
	}

}
