/*
 * Stand-in for the maker's ELF library: one section of an ELF file.
 */
package com.torrazo.systemconsole.elf;

import java.nio.ByteBuffer;

public interface ISection {
	/** The section's bytes, little-endian. */
	ByteBuffer getPayload();
}
