/*
 * Runs the two processors against a server home given on the command line. Before any processor is
 * called, it sets server.home, registers the two adapter-listing services with answers built from
 * that home's adapters.properties, and writes the sample adapter's jar. With a second argument,
 * the values file is split into groups by the first token of each key, and each processor gets the
 * group named by its getType. It then merges every processor's template into one key-sorted map
 * and prints it as key=value lines.
 */
import com.softwareag.is.dynamicvariables.DynamicVariablesHelper;
import com.softwareag.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.pkg.art.externalization.AdapterConfigurationDynamicVariableProcessor;
import com.wm.pkg.art.externalization.AdapterConfigurationProcessor;
import com.wm.pkg.art.externalization.ConnectionDynamicVariablesProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Does the host's part so a person can run the processors: it points the stand-in server at a
 * server home, answers the adapter services from its adapters.properties, installs the sample
 * adapter's jar, applies a values file when one is given and prints both templates.
 * <p>
 * Usage: HostExample serverHome [valuesFile]
 */
public class HostExample
{

	public static void main(String[] args) throws Exception
	{
		// Server reads this property at each call, so it must be set before installSampleAdapter
		// resolves the package folder.
		System.setProperty("server.home", args[0]);
		Properties adapters = load(new File(args[0], "adapters.properties"));
		// Both lambdas capture the loaded adapters; registering a name replaces any earlier
		// handler for it.
		Service.register("pub.art:listRegisteredAdapters", input -> listRegisteredAdapters(adapters));
		Service.register("pub.art.connection:listAdapterConnections",
				input -> listAdapterConnections(adapters, IDataUtil.getString(input.getCursor(), "adapterTypeName")));
		installSampleAdapter();

		// Both processors sit in one array so that the values step and the template step treat
		// them alike, in this order.
		IDataXMLCoderDynamicVariablesProcessor[] processors = { new ConnectionDynamicVariablesProcessor(),
				new AdapterConfigurationDynamicVariableProcessor() };
		if (args.length > 1)
		{
			// For example, a key X.k=v reaches the processor whose getType is X as k=v; keys with
			// no dot, and groups that no processor claims, are ignored.
			Map<String, Properties> groups = DynamicVariablesHelper.groupProperties(load(new File(args[1])));
			for (IDataXMLCoderDynamicVariablesProcessor processor : processors)
			{
				if (groups.containsKey(processor.getType()))
				{
					processor.process(groups.get(processor.getType()));
				}
			}
		}

		// The TreeMap prints keys sorted, and a key exported by both processors keeps the later
		// processor's value.
		Map<Object, Object> template = new TreeMap<Object, Object>();
		for (IDataXMLCoderDynamicVariablesProcessor processor : processors)
		{
			template.putAll(processor.getTemplateProperties());
		}
		for (Map.Entry<Object, Object> entry : template.entrySet())
		{
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}

	static Properties load(File file) throws IOException
	{
		Properties properties = new Properties();
		// A missing file throws FileNotFoundException, so main stops before printing anything.
		try (InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Answers pub.art:listRegisteredAdapters from the &lt;adapterTypeName&gt;.package entries.
	 */
	private static IData listRegisteredAdapters(Properties adapters)
	{
		List<IData> list = new ArrayList<IData>();
		for (String key : adapters.stringPropertyNames())
		{
			// For example, Foo.package=FooPkg yields adapterName Foo and adapterPackageName
			// FooPkg; other keys, such as the .connections ones, are skipped.
			if (key.endsWith(".package"))
			{
				list.add(record("adapterName", key.substring(0, key.length() - ".package".length()),
						"adapterPackageName", adapters.getProperty(key)));
			}
		}
		return record("registeredAdapterList", list.toArray(new IData[0]));
	}

	/**
	 * Answers pub.art.connection:listAdapterConnections from the &lt;adapterTypeName&gt;.connections
	 * entry: &lt;package&gt;/&lt;alias&gt; items separated by commas.
	 */
	private static IData listAdapterConnections(Properties adapters, String adapterTypeName)
	{
		List<IData> list = new ArrayList<IData>();
		// A missing entry gives one empty item, which has no slash and is skipped, so the list
		// comes back empty.
		for (String connection : adapters.getProperty(adapterTypeName + ".connections", "").split(","))
		{
			// The limit of 2 splits at the first slash only: FooPkg/a/b gives package FooPkg and
			// alias a/b.
			String[] packageAndAlias = connection.trim().split("/", 2);
			if (packageAndAlias.length == 2)
			{
				list.add(record("connectionAlias", packageAndAlias[1], "packageName", packageAndAlias[0]));
			}
		}
		return record("connectionDataList", list.toArray(new IData[0]));
	}

	private static IData record(Object... keysAndValues)
	{
		IData data = IDataFactory.create();
		// Keys and values alternate; an odd count makes the last read run past the end of the
		// array.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			IDataUtil.put(data.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	/**
	 * Installs the sample adapter as an adapter would: a jar in its package's code/jars/static whose
	 * services entry names its processor.
	 */
	private static void installSampleAdapter() throws IOException
	{
		// Resolved under server.home, so main must set that property first.
		File jars = new File(Server.getResources().getPackageDir(SampleAdapterConfigurationProcessor.ADAPTER_PACKAGE), "code/jars/static");
		jars.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "sample-adapter.jar"))))
		{
			// The entry follows the java.util.ServiceLoader provider layout: its name is the
			// service type's full class name and its content is the implementing class name.
			jar.putNextEntry(new ZipEntry("META-INF/services/" + AdapterConfigurationProcessor.class.getName()));
			jar.write(SampleAdapterConfigurationProcessor.class.getName().getBytes("UTF-8"));
		}
	}
}
