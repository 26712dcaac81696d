/*
 * Opens the remote console from the Eclipse console view. It removes any remote console that is no
 * longer running and shows one that still is. If none is running, it creates, starts and registers
 * a new one.
 */
package com.torrazo.sbt4e.systemconsole;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/*
 * Opens the System Console Remote Terminal view and connects it to System Console
 */
public class SystemConsoleRemoteConsoleFactory implements IConsoleFactory {
	@Override
	public void openConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		IConsole[] existingConsoles = manager.getConsoles();
		
		boolean exists = false;
		for (IConsole existingConsole : existingConsoles) {
			// Every console is checked, so stale remote consoles are removed even after a running
			// one has been found.
			if (existingConsole instanceof SystemConsoleRemoteConsole) {
				final SystemConsoleRemoteConsole remoteConsole = (SystemConsoleRemoteConsole) existingConsole;
				if (!remoteConsole.isRunning()) {
					// Closed but not disposed of
					manager.removeConsoles(new IConsole[] { remoteConsole });
				} else {
					exists = true;
					manager.showConsoleView(existingConsole);
				}
			}
		}

		if (!exists) {
			SystemConsoleRemoteConsole console = new SystemConsoleRemoteConsole(
					"System Console Remote Terminal (beta)", null);
			try {
				// start connects before the console is added, so a failed connection shows an
				// error dialog and leaves no console registered.
				console.start();
				manager.addConsoles(new SystemConsoleRemoteConsole[] { console });
				manager.showConsoleView(console);
			} catch (SystemConsoleAccessException e) {
				MessageDialog.open(MessageDialog.ERROR, null, "Error", e.getMessage(), MessageDialog.NONE);
			}			
		}
	}
}
