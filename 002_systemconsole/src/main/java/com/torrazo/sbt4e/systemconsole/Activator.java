/*
 * Keeps the running System Console plug-in in a static field for logging, and fills its image
 * registry. AbstractUIPlugin calls initializeImageRegistry once, on the first getImageRegistry
 * call. Like getDefault, log only works between start and stop.
 */
package com.torrazo.sbt4e.systemconsole;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the System Console plug-in: its log and its image registry.
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.torrazo.sbt4e.systemconsole";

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

	/**
	 * The connection icon is a blank 16x16 placeholder.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Depth 1 with a one-colour palette leaves every pixel at index 0, which is white.
		ImageData blank = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255) }));
		blank.transparentPixel = 0;
		// The key is the plug-in id with "connection" appended and no separator, so lookups must
		// build it the same way. The same image data serves every zoom level.
		registry.put(PLUGIN_ID + "connection", ImageDescriptor.createFromImageDataProvider(zoom -> blank));
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
}
