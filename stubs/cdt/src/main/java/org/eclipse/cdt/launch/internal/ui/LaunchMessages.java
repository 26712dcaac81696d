/*
 * Stand-in for CDT's launch UI: its messages.
 */
package org.eclipse.cdt.launch.internal.ui;

public class LaunchMessages {
	/**
	 * Fixed text, not CDT's NLS-loaded message.
	 */
	public static String LocalRunLaunchDelegate_Failed_setting_runtime_option_though_debugger = "Failed to set program arguments, environment or working directory.";
}
