/*
 * Stand-in for the maker's command line model library: settings read from a file.
 */
package com.torrazo.sbtgui.core.commandline.model;

public interface ICommandLine {
	/** Reads the settings; false when they cannot be read. */
	boolean load();

	/** The value of a setting, or null. */
	String getValue(String name);
}
