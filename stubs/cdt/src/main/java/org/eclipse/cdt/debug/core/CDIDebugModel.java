/*
 * Stand-in for CDT's debug core: creates the debug target of a CDI target and adds it to the
 * launch.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public class CDIDebugModel {

	public static IDebugTarget newDebugTarget(ILaunch launch, IProject project, ICDITarget cdiTarget, String name,
			IProcess debuggeeProcess, IBinaryObject file, boolean allowTerminate, boolean allowDisconnect,
			boolean resumeTarget) {
		// Ignores allowDisconnect and resumeTarget, whereas CDT honors disconnect and resumes when
		// asked.
		CDebugTarget target = new CDebugTarget(launch, cdiTarget, name, debuggeeProcess, allowTerminate);
		launch.addDebugTarget(target);
		return target;
	}
}
