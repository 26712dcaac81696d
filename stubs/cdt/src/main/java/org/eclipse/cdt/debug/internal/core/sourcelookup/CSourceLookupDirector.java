/*
 * Stand-in for CDT's source lookup director: looks up the source file names the debugger
 * reports.
 */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class CSourceLookupDirector extends AbstractSourceLookupDirector {
	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] { new AbstractSourceLookupParticipant() {
			@Override
			public String getSourceName(Object object) throws CoreException {
				// Only plain strings get a name, whereas CDT's participant also takes stack
				// frames.
				return object instanceof String ? (String) object : null;
			}
		} });
	}
}
