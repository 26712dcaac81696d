/*
 * Stand-in for CDT's debugger interface (CDI): a debugger failure.
 */
package org.eclipse.cdt.debug.core.cdi;

public class CDIException extends Exception {
	private static final long serialVersionUID = 1L;

	public CDIException(String message) {
		super(message);
	}
}
