/*
 * Keeps the running launch plug-in in a static field for the static log helpers. start sets it and
 * stop clears it, so outside that window getDefault returns null and every log call throws a
 * NullPointerException.
 */
package com.torrazo.sbt4e.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the launch plug-in: its log.
 */
public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.torrazo.sbt4e.launch";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable e) {
		if (e instanceof CoreException) {
			// A CoreException already carries its own status, which is logged unchanged rather
			// than wrapped in a new error status.
			log(((CoreException) e).getStatus());
		} else {
			log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
	}

	public static void logError(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}
}
