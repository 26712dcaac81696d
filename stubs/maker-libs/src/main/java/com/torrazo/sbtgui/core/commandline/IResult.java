/*
 * Stand-in for the maker's command line library: what a finished command gave.
 */
package com.torrazo.sbtgui.core.commandline;

public interface IResult {
	int getReturnCode();

	String getStdout();
}
