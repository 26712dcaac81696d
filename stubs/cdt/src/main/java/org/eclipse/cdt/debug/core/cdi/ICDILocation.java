/*
 * Stand-in for CDT's debugger interface (CDI): a place in the program.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDILocation {
	String getFunction();
}
