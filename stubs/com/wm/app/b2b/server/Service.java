// Small stand-in for the host's Service: runs services that the host's side registers.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Invokes services by name.
 */
public class Service
{
	private static final Map<String, Function<IData, IData>> services = new ConcurrentHashMap<String, Function<IData, IData>>();

	/**
	 * Registers the handler that answers the service of this name, replacing any earlier one.
	 */
	public static void register(String name, Function<IData, IData> handler)
	{
		services.put(name, handler);
	}

	/**
	 * Runs the service of this name with the input and returns its output.
	 */
	public static IData doInvoke(NSName name, IData input) throws Exception
	{
		Function<IData, IData> handler = services.get(name.toString());
		if (handler == null)
		{
			throw new Exception("Service not found: " + name);
		}
		return handler.apply(input);
	}
}
