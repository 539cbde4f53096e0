/*
 * Base type for adapter processors, found through jar service files and built by reflection.
 */
package com.wm.pkg.art.externalization;

import com.softwareag.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor;

public abstract class AdapterConfigurationProcessor extends IDataXMLCoderDynamicVariablesProcessor 
{
}
