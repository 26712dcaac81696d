/*
 * Stand-in for CDT's debug core: the launch configuration attributes and status codes of C launches.
 */
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {
	String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR";
	String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME";
	int ERR_INTERNAL_ERROR = 150;
}
