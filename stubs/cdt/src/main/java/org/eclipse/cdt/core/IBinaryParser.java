/*
 * Stand-in for CDT: the binary parser's view of an executable.
 */
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.IPath;

public interface IBinaryParser {
	interface IBinaryObject {
		IPath getPath();
	}
}
