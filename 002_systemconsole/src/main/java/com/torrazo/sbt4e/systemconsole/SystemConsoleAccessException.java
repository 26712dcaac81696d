/*
 * Checked exception for failures to reach or use the System Console agent, such as a JTAG UART
 * that cannot be claimed. Each constructor passes its arguments to Exception.
 */
package com.torrazo.sbt4e.systemconsole;

public class SystemConsoleAccessException extends Exception {

    public SystemConsoleAccessException() {
        super();
    }

    public SystemConsoleAccessException(final String message) {
        super(message);
    }

    public SystemConsoleAccessException(final Throwable cause) {
        super(cause);
    }

    public SystemConsoleAccessException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

}
