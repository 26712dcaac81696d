/*
 * Stand-in for CDT's gdb/MI debugger: its launch configuration attributes.
 */
package org.eclipse.cdt.debug.mi.core;

public interface IMILaunchConfigurationConstants {
	String ATTR_GDB_INIT = "org.eclipse.cdt.debug.mi.core.GDB_INIT";
}
