/*
 * Stand-in for CDT's C model: an executable file in a C project.
 */
package org.eclipse.cdt.core.model;

public interface IBinary extends ICElement {
}
