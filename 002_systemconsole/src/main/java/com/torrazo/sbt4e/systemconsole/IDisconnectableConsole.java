/*
 * Lets console toolbar actions end a console's connection through one disconnect call.
 */
package com.torrazo.sbt4e.systemconsole;

public interface IDisconnectableConsole {
    /**
     * Disconnects the connection.
     */
    public void disconnect();
}
