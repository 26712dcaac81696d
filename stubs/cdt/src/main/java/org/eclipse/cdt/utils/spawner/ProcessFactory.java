/*
 * Stand-in for CDT's process spawner: starts processes with the platform's Runtime.
 */
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

public class ProcessFactory {
	private static final ProcessFactory FACTORY = new ProcessFactory();

	public static ProcessFactory getFactory() {
		return FACTORY;
	}

	/**
	 * Always Runtime.exec, without CDT's native spawner.
	 */
	public Process exec(String[] cmdarray, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp);
	}
}
