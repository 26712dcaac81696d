/*
 * Base for a System Console service: it holds the path it was made with and the path recorded once
 * claimed. Subclasses give the service type and the claim logic, and close releases the service
 * through SystemConsoleCommand's command sending.
 */
package com.torrazo.sbt4e.systemconsole;

public abstract class SystemConsoleService extends SystemConsoleCommand {
	final String path;
	String claimedPath;

	public SystemConsoleService(SystemConsoleClient client, SimpleTCLInterpreter interp, String path) {
		super(client, interp);
		this.path = path;
	}

	public String getPath() {
		return quote(path);
	}

	public String getClaimedPath() {
		if (claimedPath != null) {
			return quote(claimedPath);
		} else {
			return null;
		}
	}

	public abstract ServiceType getType();

	public abstract String claim(String path, AccessType accessType)
			throws SystemConsoleAccessException, SystemConsoleTCLException;

	// Releases the service.
	public void close() {
		try {
			// Server errors are ignored, and claimedPath is cleared either way, so getClaimedPath
			// returns null afterwards.
			sendCommand(TclCommand.CLOSE_SERVICE.toString(), getType().toString(), getClaimedPath());
		} catch (SystemConsoleAccessException e) {
			// Ignore
		} catch (SystemConsoleTCLException e) {
			// Ignore
		} finally {
			// Reset in case close called again
			claimedPath = null;
		}
	}
}
