/*
 * Stand-in for CDT's debugger interface (CDI): a debug session and its targets.
 */
package org.eclipse.cdt.debug.core.cdi;

import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;

public interface ICDISession {
	ICDITarget[] getTargets();
}
