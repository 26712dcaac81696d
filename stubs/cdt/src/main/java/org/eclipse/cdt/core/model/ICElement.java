/*
 * Stand-in for CDT's C model: an element of a C project.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface ICElement {
	IResource getResource();

	String getElementName();
}
