/*
 * Stand-in for CDT's core plug-in: project descriptions of C projects.
 */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

public class CCorePlugin {
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	/** A description for open projects with the C nature, null for others. */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		// Ignores write and is empty; CDT's description holds build configurations.
		return CoreModel.hasCNature(project) ? new ICProjectDescription() {
		} : null;
	}
}
