/*
 * Stand-in for CDT's C model: open projects with the C nature are C projects, and ELF files in
 * them are binaries.
 */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public static boolean hasCNature(IProject project) {
		try {
			return project.isOpen() && project.hasNature("org.eclipse.cdt.core.cnature");
		} catch (CoreException e) {
			return false;
		}
	}

	/** An ICProject for a C project, an IBinary for an ELF file in one, else null. */
	public ICElement create(IResource resource) {
		if (resource == null || !hasCNature(resource.getProject())) {
			return null;
		}
		if (resource instanceof IProject) {
			return new CProject(resource);
		}
		// A binary here is any file starting with the ELF header bytes, whereas CDT asks the
		// project's binary parsers instead.
		if (resource instanceof IFile && isElf((IFile) resource)) {
			return new Binary(resource);
		}
		// Folders and source files give null here, whereas CDT returns containers and translation
		// units for them.
		return null;
	}

	private static boolean isElf(IFile file) {
		byte[] magic = new byte[4];
		try (InputStream in = file.getContents(true)) {
			return in.readNBytes(magic, 0, 4) == 4 && magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
		} catch (CoreException | IOException e) {
			return false;
		}
	}

	public ICModel getCModel() {
		return () -> {
			List<ICProject> projects = new ArrayList<ICProject>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (hasCNature(project)) {
					projects.add(new CProject(project));
				}
			}
			return projects.toArray(new ICProject[projects.size()]);
		};
	}

	private static class Element implements ICElement {
		final IResource resource;

		Element(IResource resource) {
			this.resource = resource;
		}

		@Override
		public IResource getResource() {
			return resource;
		}

		@Override
		public String getElementName() {
			return resource.getName();
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return adapter.isInstance(resource) ? adapter.cast(resource) : null;
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass() && ((Element) o).resource.equals(resource);
		}

		@Override
		public int hashCode() {
			return resource.hashCode();
		}
	}

	private static class CProject extends Element implements ICProject {
		CProject(IResource resource) {
			super(resource);
		}

		@Override
		public IProject getProject() {
			return resource.getProject();
		}
	}

	private static class Binary extends Element implements IBinary {
		Binary(IResource resource) {
			super(resource);
		}
	}
}
