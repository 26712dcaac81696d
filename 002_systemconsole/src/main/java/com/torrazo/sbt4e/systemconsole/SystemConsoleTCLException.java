/*
 * Checked exception for failures reported by the System Console's Tcl side, with Exception's four
 * standard constructors.
 */
package com.torrazo.sbt4e.systemconsole;

public class SystemConsoleTCLException extends Exception {
	public SystemConsoleTCLException() {
		super();
	}

	public SystemConsoleTCLException(String message) {
		super(message);
	}

	public SystemConsoleTCLException(Throwable cause) {
		super(cause);
	}
	
	public SystemConsoleTCLException(String message, Throwable cause) {
		super(message, cause);
	}	
}
