/*
 * Stand-in for CDT's C model: the workspace's C projects.
 */
package org.eclipse.cdt.core.model;

public interface ICModel {
	ICProject[] getCProjects() throws CModelException;
}
