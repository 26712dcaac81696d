/*
 * Stand-in for CDT's source lookup: maps a path prefix that the debugger reports (the backend
 * path) to a local directory.
 */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class MapEntrySourceContainer extends AbstractSourceContainer {
	private final IPath backendPath;
	private final IPath localPath;

	public MapEntrySourceContainer(IPath backendPath, IPath localPath) {
		this.backendPath = backendPath;
		this.localPath = localPath;
	}

	@Override
	public Object[] findSourceElements(String name) {
		List<Object> found = new ArrayList<Object>();
		IPath path = new Path(name);
		if (backendPath.isPrefixOf(path)) {
			File file = localPath.append(path.removeFirstSegments(backendPath.segmentCount()).setDevice(null)).toFile();
			if (file.isFile()) {
				found.add(new LocalFileStorage(file));
			}
		}
		return found.toArray();
	}

	@Override
	public String getName() {
		return backendPath + " - " + localPath;
	}

	@Override
	public ISourceContainerType getType() {
		// Null here, whereas CDT returns its registered container type.
		return null;
	}
}
