/*
 * Stand-in for CDT's UI: labels C elements by name.
 */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CElementLabelProvider extends LabelProvider {
	@Override
	public String getText(Object element) {
		return element instanceof ICElement ? ((ICElement) element).getElementName() : super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		// Always the project image; CDT picks one per element kind.
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
	}
}
