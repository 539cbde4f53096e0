/*
 * Checks both processors through their public calls, on a server home rebuilt for every test under
 * a temporary folder. setUp writes two connection node files in package ConnPkg, registers the two
 * adapter services with fixed answers naming those connections and one adapter, and puts a jar in
 * that adapter's package whose provider entry names Recorder. The connection tests read the node
 * files and the password file back; the adapter tests go through Recorder, whose static field
 * carries what it received.
 */
package com.wm.pkg.art.externalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the processors as the host does, on a temporary server home that holds two connections of
 * one adapter and an adapter package whose static jar names the Recorder processor.
 */
public class ProcessorsTest
{

	/**
	 * Each test gets a fresh empty root, removed afterwards, so node files, jars and
	 * passman.properties never carry over between tests.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private final ConnectionDynamicVariablesProcessor connections = new ConnectionDynamicVariablesProcessor();

	private final AdapterConfigurationDynamicVariableProcessor adapters = new AdapterConfigurationDynamicVariableProcessor();

	/**
	 * An adapter's configuration processor that keeps the properties it is given.
	 */
	public static class Recorder extends AdapterConfigurationProcessor
	{
		/**
		 * The test never creates a Recorder itself, so what it received is reached only through
		 * this static field, which keeps its last value across tests in the same JVM.
		 */
		static Properties received;

		@Override
		public String getType()
		{
			// With this type, the value TestAdapterPkg.polling.interval reaches process as
			// interval, and the template key becomes
			// adapterConfiguration.TestAdapterPkg.polling.interval.
			return "polling";
		}

		@Override
		public void process(Properties p)
		{
			received = p;
		}

		@Override
		public Properties getTemplateProperties()
		{
			Properties p = new Properties();
			// A single key lets the template test compare whole Properties for equality.
			p.setProperty("interval", "60");
			return p;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Set before writeConnection, because constructFilePath resolves package folders under
		// this property.
		System.setProperty("server.home", home.getRoot().getPath());
		writeConnection("folder.connA");
		writeConnection("folder.connB");
		Service.register("pub.art:listRegisteredAdapters", input -> record("registeredAdapterList",
				new IData[] { record("adapterName", "TestAdapter", "adapterPackageName", "TestAdapterPkg") }));
		// The handler ignores adapterTypeName and always lists both aliases in ConnPkg, matching
		// the two node files written above.
		Service.register("pub.art.connection:listAdapterConnections", input -> record("connectionDataList", new IData[] {
				record("connectionAlias", "folder.connA", "packageName", "ConnPkg"),
				record("connectionAlias", "folder.connB", "packageName", "ConnPkg") }));
		// TestAdapterPkg matches the adapterPackageName of the registered adapter, so the jar sits
		// in that adapter's code/jars/static.
		File jars = new File(Server.getResources().getPackageDir("TestAdapterPkg"), "code/jars/static");
		jars.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "test.jar"))))
		{
			jar.putNextEntry(new ZipEntry("META-INF/services/" + AdapterConfigurationProcessor.class.getName()));
			// ServiceLoader needs Recorder to be public with a no-argument constructor, which is
			// why it is a public static nested class.
			jar.write(Recorder.class.getName().getBytes("UTF-8"));
		}
	}

	@Test
	public void connectionTemplateHoldsEachConnectionWithPasswordsMasked()
	{
		Properties template = connections.getTemplateProperties();
		for (String alias : new String[] { "folder.connA", "folder.connB" })
		{
			// The type token artConnection, then package and alias, with a trailing dot so the
			// property name appends directly.
			String key = "artConnection.ConnPkg." + alias + ".";
			assertEquals("true", template.getProperty(key + "connectionEnabled"));
			assertEquals("admin", template.getProperty(key + "connectionSettings.user"));
			assertEquals("******", template.getProperty(key + "connectionSettings.password"));
			assertEquals("10", template.getProperty(key + "connectionManagerSettings.maximumPoolSize"));
			assertEquals("true", template.getProperty(key + "connectionManagerSettings.poolable"));
		}
		// 2 connections times 5 keys, so nothing else is exported, not even the xflds entry.
		assertEquals(10, template.size());
	}

	@Test
	public void processRewritesTheConnectionAndStoresItsPassword() throws Exception
	{
		// The host substitutes variables in each value before the value is applied.
		ConnectionDynamicVariablesProcessor connections = new ConnectionDynamicVariablesProcessor()
		{
			@Override
			protected DynamicVariable processVariable(String value)
			{
				// Shows that each value passes through processVariable before it is applied:
				// ${userName} becomes operator.
				return new DynamicVariable(value.replace("${userName}", "operator"));
			}
		};
		Properties values = new Properties();
		// This key names no settings group, yet the assertion below expects it in
		// connectionProperties.user.
		values.setProperty("ConnPkg.folder.connA.user", "${userName}");
		// The new password is expected in the password store, while the node keeps only the handle
		// password.folder.connA.
		values.setProperty("ConnPkg.folder.connA.connectionSettings.password", "newSecret");
		// Text 20 is expected back as Integer 20, because the current value is an Integer.
		values.setProperty("ConnPkg.folder.connA.connectionManagerSettings.maximumPoolSize", "20");
		// FALSE in capitals still converts, since true and false are matched in any letter case.
		values.setProperty("ConnPkg.folder.connA.connectionEnabled", "FALSE");
		connections.process(values);

		IData node = readNode("folder.connA");
		assertEquals("operator", value(node, "connectionProperties", "user"));
		assertEquals("password.folder.connA", value(node, "connectionProperties", "password"));
		// The node written in setUp has no connectionNodeVersion, yet version 2 is expected after
		// processing.
		assertEquals(2, value(node, "connectionNodeVersion"));
		assertEquals(20, value(node, "connectionManagerProperties", "maximumPoolSize"));
		assertEquals(Boolean.FALSE, value(node, "connectionEnabled"));
		Properties passwords = new Properties();
		try (InputStream in = new FileInputStream(new File(home.getRoot(), "config/passman.properties")))
		{
			passwords.load(in);
		}
		assertEquals("newSecret", passwords.getProperty("wm.is.art.password.folder.connA"));
	}

	@Test
	public void processLeavesInvalidValuesAndMissingConnections() throws Exception
	{
		Properties values = new Properties();
		// -3 parses as an integer, but the pool size is expected to stay 10, so a value not above
		// zero must be refused.
		values.setProperty("ConnPkg.folder.connB.connectionManagerSettings.maximumPoolSize", "-3");
		// yes is neither true nor false, so it does not convert and poolable stays true.
		values.setProperty("ConnPkg.folder.connB.connectionManagerSettings.poolable", "yes");
		values.setProperty("ConnPkg.folder.connB.connectionEnabled", "maybe");
		// ghost is not listed by the service and has no node file; no file may be created for it.
		values.setProperty("ConnPkg.folder.ghost.connectionEnabled", "false");
		connections.process(values);

		IData node = readNode("folder.connB");
		assertEquals(10, value(node, "connectionManagerProperties", "maximumPoolSize"));
		assertEquals(Boolean.TRUE, value(node, "connectionManagerProperties", "poolable"));
		assertEquals(Boolean.TRUE, value(node, "connectionEnabled"));
		assertFalse(new File(DynamicVariablesUtils.constructFilePath("ConnPkg", "folder.ghost")).exists());
	}

	@Test
	public void adapterTemplateHoldsTheKeysOfEachAdapterProcessor()
	{
		Properties expected = new Properties();
		expected.setProperty("adapterConfiguration.TestAdapterPkg.polling.interval", "60");
		// Properties equality compares every entry, so the template must hold exactly this one
		// key.
		assertEquals(expected, adapters.getTemplateProperties());
	}

	@Test
	public void adapterProcessReceivesTheKeysOfItsTypeOnly() throws Exception
	{
		Properties values = new Properties();
		values.setProperty("TestAdapterPkg.polling.interval", "30");
		// A different type in the right package: not delivered to Recorder.
		values.setProperty("TestAdapterPkg.other.interval", "1");
		// The right type in another package: not delivered either.
		values.setProperty("OtherPkg.polling.interval", "2");
		adapters.process(values);

		Properties expected = new Properties();
		expected.setProperty("interval", "30");
		assertEquals(expected, Recorder.received);
	}

	@Test
	public void assetNameEndsBeforeTheLastKnownTokenOrElseBeforeTheLastToken()
	{
		// connectionSettings is a known token, so the name ends before it even though it contains
		// a colon and dots.
		assertEquals("a.b:c", connections.getAssetName("a.b:c.connectionSettings.user"));
		// No known token here, so only the last token is dropped.
		assertEquals("a.b", connections.getAssetName("a.b.droppableAssetID"));
	}

	private static IData record(Object... keysAndValues)
	{
		IData data = IDataFactory.create();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			IDataUtil.put(data.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	/**
	 * Walks nested IData along the path; every step but the last must name an IData, otherwise the
	 * cast or the next lookup fails.
	 */
	private static Object value(IData data, String... path)
	{
		for (int i = 0; i < path.length - 1; i++)
		{
			data = IDataUtil.getIData(data.getCursor(), path[i]);
		}
		return IDataUtil.get(data.getCursor(), path[path.length - 1]);
	}

	private static void writeConnection(String alias) throws Exception
	{
		// xflds lists the password field, and its two settings groups sit beside
		// connectionEnabled, as the processors read them.
		IData properties = record("xflds", new String[] { "password" },
				"connectionProperties", record("user", "admin", "password", "secret"),
				"connectionManagerProperties", record("poolable", Boolean.TRUE, "maximumPoolSize", 10),
				"connectionEnabled", Boolean.TRUE);
		File file = new File(DynamicVariablesUtils.constructFilePath("ConnPkg", alias));
		file.getParentFile().mkdirs();
		// The node file holds one key, IRTNODE_PROPERTY, whose value is the properties encoded as
		// XML text; readNode undoes both layers.
		new XMLCoder().writeToFile(file, Values.use(record("IRTNODE_PROPERTY", DynamicVariablesUtils.iDataNodePropertiesToString(properties))));
	}

	private static IData readNode(String alias) throws Exception
	{
		File file = new File(DynamicVariablesUtils.constructFilePath("ConnPkg", alias));
		return DynamicVariablesUtils.getIRTNodeProperties(new XMLCoder().readFromFile(file));
	}
}
