/*
 * Stand-in for CDT's debug core: a debugger contribution.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;

public interface ICDebugConfiguration {
	String getName();

	ICDIDebugger2 createDebugger() throws CoreException;
}
