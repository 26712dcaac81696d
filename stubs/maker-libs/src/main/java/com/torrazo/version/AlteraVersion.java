/*
 * Stand-in for the maker's version library: the version that the System Console client asks its
 * server for.
 */
package com.torrazo.version;

public final class AlteraVersion {
	public static final String VERSION = "1.0";

	private AlteraVersion() {
	}
}
