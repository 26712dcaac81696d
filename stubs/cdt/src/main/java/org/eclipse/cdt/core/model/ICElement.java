/*
 * Stand-in for CDT's C model: an element of a C project.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

public interface ICElement extends IAdaptable {
	IResource getResource();

	String getElementName();
}
