/*
 * Stand-in for CDT: the build settings of a C project.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
}
