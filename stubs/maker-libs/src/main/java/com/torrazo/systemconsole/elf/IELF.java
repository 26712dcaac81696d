/*
 * Stand-in for the maker's ELF library: an open ELF file of a Nios II application and the values
 * its information sections carry (null where a section is missing).
 */
package com.torrazo.systemconsole.elf;

public interface IELF {
	ISection getSection(String name);

	String getCpuName();

	String getStdoutDev();

	String getStdinDev();

	String getStderrDev();

	String getThreadModel();

	Boolean getProfilingEnabled();

	Boolean getSimulationEnabled();

	String getQuartusProjectDir();

	String getSopcSystemName();

	void close();
}
