/*
 * Subclasses do their work in doRun and must poll isCanTerminate themselves, because setting the
 * flag does not interrupt the thread.
 */
package com.torrazo.sbt4e.systemconsole;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread that runs doRun() and then tells each of its listeners that it has completed.
 * canTerminate asks a long-running doRun() to return.
 */
public abstract class NotificationThread extends Thread {
	/**
	 * Copy-on-write lets a listener remove itself inside threadComplete without breaking the
	 * notification loop.
	 */
	private final List<ThreadListener> listeners = new CopyOnWriteArrayList<ThreadListener>();
	private volatile boolean canTerminate = false;

	public abstract void doRun();

	@Override
	public final void run() {
		try {
			doRun();
		} finally {
			for (ThreadListener listener : listeners) {
				listener.threadComplete(this);
			}
		}
	}

	public void addListener(ThreadListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ThreadListener listener) {
		listeners.remove(listener);
	}

	public void setCanTerminate(boolean canTerminate) {
		this.canTerminate = canTerminate;
	}

	public boolean isCanTerminate() {
		return canTerminate;
	}
}
