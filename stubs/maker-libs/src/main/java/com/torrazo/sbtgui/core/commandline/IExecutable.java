/*
 * Stand-in for the maker's command line library: a command that an IExecutor runs.
 */
package com.torrazo.sbtgui.core.commandline;

public interface IExecutable {
	String getCommand();
}
