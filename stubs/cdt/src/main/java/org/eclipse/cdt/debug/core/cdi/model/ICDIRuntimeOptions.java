/*
 * Stand-in for CDT's debugger interface (CDI): how the debugged program is started.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import java.util.Properties;

import org.eclipse.cdt.debug.core.cdi.CDIException;

public interface ICDIRuntimeOptions {
	void setArguments(String[] arguments) throws CDIException;

	void setEnvironment(Properties environment) throws CDIException;
}
