/*
 * Stand-in for the maker's command line library: a command and its options.
 */
package com.torrazo.sbtgui.core.commandline;

import java.io.File;

public class CommandBuilder {
	private final StringBuilder command;
	private final boolean shell;

	public CommandBuilder(String command, boolean shell) {
		this.command = new StringBuilder(command);
		this.shell = shell;
	}

	public void addOption(String option) {
		command.append(' ').append(option);
	}

	public IExecutable toExecutable(File dir) {
		return new Executable(command.toString(), dir, shell);
	}
}
