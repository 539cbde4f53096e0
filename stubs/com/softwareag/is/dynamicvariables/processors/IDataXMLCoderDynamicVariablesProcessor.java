// Small stand-in for the host's processor base class.
package com.softwareag.is.dynamicvariables.processors;

import com.softwareag.is.dynamicvariables.DynamicVariable;
import com.softwareag.is.dynamicvariables.DynamicVariablesException;

import java.util.Properties;

/**
 * A processor that the host calls to export a template and to apply values.
 */
public abstract class IDataXMLCoderDynamicVariablesProcessor
{
	/**
	 * Returns the first token of the keys that this processor handles.
	 */
	public abstract String getType();

	/**
	 * Applies the values of this processor's keys, given without the type token.
	 */
	public abstract void process(Properties properties) throws DynamicVariablesException;

	/**
	 * Returns the keys and current values that this processor exports.
	 */
	public abstract Properties getTemplateProperties();

	/**
	 * Substitutes variables in the value; the stand-in host has no variable sources, so the value
	 * stays as given.
	 */
	protected DynamicVariable processVariable(String value)
	{
		return new DynamicVariable(value);
	}
}
