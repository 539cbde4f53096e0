// Small stand-in for the host's DynamicVariable.
package com.softwareag.is.dynamicvariables;

/**
 * A value after variable substitution.
 */
public class DynamicVariable
{
	private final String value;

	public DynamicVariable(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
