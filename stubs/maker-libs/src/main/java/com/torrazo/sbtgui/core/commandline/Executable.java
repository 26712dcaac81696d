/*
 * Stand-in for the maker's command line library: a command line, split by a shell (as the callers'
 * quoting needs), run in a directory, optionally through a process factory. The shell flag picks
 * the Nios II command shell (bash) on Windows.
 */
package com.torrazo.sbtgui.core.commandline;

import com.torrazo.utilities.IProcessFactory;

import java.io.File;
import java.io.IOException;

public class Executable implements IExecutable {
	private final String command;
	private final File dir;
	private final boolean shell;
	private final IProcessFactory processFactory;

	public Executable(String command, File dir, boolean shell) {
		this(command, dir, shell, null);
	}

	public Executable(String command, File dir, boolean shell, IProcessFactory processFactory) {
		this.command = command;
		this.dir = dir;
		this.shell = shell;
		this.processFactory = processFactory;
	}

	@Override
	public String getCommand() {
		return command;
	}

	Process start() throws IOException {
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		String[] cmdarray = windows && !shell ? new String[] { "cmd", "/c", command }
				: new String[] { windows ? "bash" : "sh", "-c", command };
		if (processFactory != null) {
			return processFactory.createProcess(cmdarray, null, dir);
		}
		return new ProcessBuilder(cmdarray).directory(dir).start();
	}
}
