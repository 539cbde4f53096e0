// Small stand-in for the host's DynamicVariablesException.
package com.softwareag.is.dynamicvariables;

/**
 * A failure of a dynamic variables processor.
 */
public class DynamicVariablesException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DynamicVariablesException(Throwable cause)
	{
		super(cause);
	}
}
