/*
 * Stand-in for CDT's debug core: a debugger that starts sessions on an executable.
 */
package org.eclipse.cdt.debug.core;

import java.io.File;

import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;

public interface ICDIDebugger2 {
	ICDISession createSession(ILaunch launch, File executable, IProgressMonitor monitor) throws CoreException;
}
