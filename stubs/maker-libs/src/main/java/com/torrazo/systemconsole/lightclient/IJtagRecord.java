/*
 * Stand-in for the maker's light client library: a record that a JTAG tool publishes about itself.
 */
package com.torrazo.systemconsole.lightclient;

public interface IJtagRecord {
	enum Type {
		SYSTEMCONSOLE
	}

	/** The numbers the tool published; for System Console the first one is its socket port. */
	int[] getNumbers();
}
