/*
 * Stand-in for the maker's environment library: the tool locations a Nios II installation sets in
 * the environment (QUARTUS_ROOTDIR, SOPC_KIT_NIOS2).
 */
package com.torrazo.sbtgui.core.environ;

import java.io.File;

public class Nios2Environ {

	public static String getQuartusRootdir() {
		return System.getenv("QUARTUS_ROOTDIR");
	}

	public static boolean isWin32() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/** The kit's bin folder, $SOPC_KIT_NIOS2/bin. */
	public static String getNios2Bin() {
		return appendFileSeparator(System.getenv("SOPC_KIT_NIOS2")) + "bin";
	}

	/** The GNU tool sources (Newlib, gcc), $SOPC_KIT_NIOS2/bin/gnu/src. */
	public static String getNios2Src() {
		return appendFileSeparator(appendFileSeparator(getNios2Bin()) + "gnu") + "src";
	}

	public static String appendFileSeparator(String path) {
		if (path == null) {
			path = "";
		}
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
