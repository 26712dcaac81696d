/*
 * Callback for a worker thread finishing; the remote console disconnects when it is called.
 */
package com.torrazo.sbt4e.systemconsole;

public interface ThreadListener {
	void threadComplete(Thread thread);
}
