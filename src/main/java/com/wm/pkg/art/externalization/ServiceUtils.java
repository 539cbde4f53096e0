package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.text.Strings;

import java.util.ArrayList;

/**
 * Calls the server's adapter services.
 */
class ServiceUtils
{

	/**
	 * Returns the adapterName of each registered adapter. A failed call is logged and gives an
	 * empty list.
	 */
	static ArrayList<String> getRegisteredAdpaters()
	{
		// Created before the call, so a failure still returns a list, never null.
		ArrayList<String> adapters = new ArrayList<String>();
		try
		{
			IData result = Service.doInvoke(NSName.create("pub.art:listRegisteredAdapters"), IDataFactory.create());
			// A result without registeredAdapterList fails in this loop and lands in the catch. A
			// failure midway returns the names gathered before it.
			for (IData adapter : IDataUtil.getIDataArray(result.getCursor(), "registeredAdapterList"))
			{
				adapters.add(IDataUtil.getString(adapter.getCursor(), "adapterName"));
			}
		}
		catch (Exception e)
		{
			DynamicVariablesLogger.logError(9999, Strings.getErrorText(e, false));
		}
		return adapters;
	}

	/**
	 * Returns the connections of an adapter type: a connectionDataList whose entries hold
	 * connectionAlias and packageName.
	 */
	static IData getConnections(String adapterTypeName) throws Exception
	{
		IData input = IDataFactory.create();
		IDataUtil.put(input.getCursor(), "adapterTypeName", adapterTypeName);
		// Unlike getRegisteredAdpaters, a failure here propagates to the caller.
		return Service.doInvoke(NSName.create("pub.art.connection:listAdapterConnections"), input);
	}
}
