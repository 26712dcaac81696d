/*
 * Stand-in for CDT's debugger interface (CDI): a debugged program.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.ICDILocation;

public interface ICDITarget {
	ICDIRuntimeOptions getRuntimeOptions();

	ICDITargetConfiguration getConfiguration();

	ICDILocation createFunctionLocation(String file, String function);
}
