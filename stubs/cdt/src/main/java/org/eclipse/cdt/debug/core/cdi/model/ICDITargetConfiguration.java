/*
 * Stand-in for CDT's debugger interface (CDI): what a debug target can do.
 */
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDITargetConfiguration {
	boolean supportsBreakpoints();

	boolean supportsResume();
}
