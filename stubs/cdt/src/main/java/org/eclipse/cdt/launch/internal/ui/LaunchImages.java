/*
 * Stand-in for CDT's launch UI: the images of launch tabs.
 */
package org.eclipse.cdt.launch.internal.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LaunchImages {
	public static final String IMG_VIEW_MAIN_TAB = ISharedImages.IMG_OBJ_ELEMENT;

	/**
	 * Workbench shared images, not CDT's icons.
	 */
	public static Image get(String key) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(key);
	}
}
