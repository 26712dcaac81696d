/*
 * Stand-in for CDT's debug core: helpers of C launches.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	public static String getProjectName(ILaunchConfiguration config) throws CoreException {
		return config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
	}

	/** The configuration's C project; fails when it names none. */
	public static ICProject verifyCProject(ILaunchConfiguration config) throws CoreException {
		String name = getProjectName(config);
		ICElement project = name == null || name.isEmpty() ? null
				: CoreModel.getDefault().create(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
		if (!(project instanceof ICProject)) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.launch", "Not a valid C project: " + name));
		}
		return (ICProject) project;
	}

	/** Asks the user through the status handler registered for the status; no handler means no. */
	public static boolean question(IStatus status, Object source) {
		IStatusHandler handler = DebugPlugin.getDefault().getStatusHandler(status);
		try {
			return handler != null && Boolean.TRUE.equals(handler.handleStatus(status, source));
		} catch (CoreException e) {
			return false;
		}
	}
}
