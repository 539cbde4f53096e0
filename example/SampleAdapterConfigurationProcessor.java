import com.softwareag.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;
import com.wm.pkg.art.externalization.AdapterConfigurationProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * A sample adapter's configuration processor: the adapter's part, not the project's, for the
 * example. It keeps its settings in packages/SampleAdapter/config/sampleSettings.properties under
 * the server home.
 */
public class SampleAdapterConfigurationProcessor extends AdapterConfigurationProcessor
{

	static final String ADAPTER_PACKAGE = "SampleAdapter";

	@Override
	public String getType()
	{
		// Also names the settings file, config/sampleSettings.properties.
		return "sampleSettings";
	}

	@Override
	public Properties getTemplateProperties()
	{
		try
		{
			// getTemplateProperties declares no checked exception, so a missing or unreadable
			// settings file surfaces as UncheckedIOException.
			return HostExample.load(settingsFile());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Merges the given keys into the settings file.
	 */
	@Override
	public void process(Properties properties) throws DynamicVariablesException
	{
		try
		{
			// Read, merge, write: keys not given keep their values and given keys replace them.
			// The file must already exist, because this method never creates it.
			Properties settings = HostExample.load(settingsFile());
			settings.putAll(properties);
			try (OutputStream out = new FileOutputStream(settingsFile()))
			{
				// store writes a date comment line and does not keep the earlier key order or
				// comments.
				settings.store(out, null);
			}
		}
		catch (IOException e)
		{
			throw new DynamicVariablesException(e);
		}
	}

	private File settingsFile()
	{
		return new File(Server.getResources().getPackageDir(ADAPTER_PACKAGE), "config/" + getType() + ".properties");
	}
}
