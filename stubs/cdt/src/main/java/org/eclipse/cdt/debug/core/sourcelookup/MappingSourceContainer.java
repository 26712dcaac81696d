/*
 * Stand-in for CDT's source lookup: a named group of path mappings.
 */
package org.eclipse.cdt.debug.core.sourcelookup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.CompositeSourceContainer;

public class MappingSourceContainer extends CompositeSourceContainer {
	private final String name;
	private final List<MapEntrySourceContainer> entries = new ArrayList<MapEntrySourceContainer>();

	public MappingSourceContainer(String name) {
		this.name = name;
	}

	public void addMapEntry(MapEntrySourceContainer entry) {
		entries.add(entry);
	}

	@Override
	protected ISourceContainer[] createSourceContainers() throws CoreException {
		return entries.toArray(new ISourceContainer[entries.size()]);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ISourceContainerType getType() {
		// Null here, whereas CDT returns its registered container type.
		return null;
	}
}
