/*
 * Stand-in for the maker's command line library: runs commands.
 */
package com.torrazo.sbtgui.core.commandline;

public interface IExecutor {
	/** Runs the command to its end; verbose echoes the command and its output on standard output. */
	IResult exec(IExecutable executable, boolean verbose);
}
