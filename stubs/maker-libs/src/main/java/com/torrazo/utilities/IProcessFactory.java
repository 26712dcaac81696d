/*
 * Stand-in for the maker's utilities library: creates the process for a command.
 */
package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;

public interface IProcessFactory {
	Process createProcess(String[] cmdarray, String[] env, File dir) throws IOException;
}
