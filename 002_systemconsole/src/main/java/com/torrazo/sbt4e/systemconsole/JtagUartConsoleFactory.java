/*
 * Opens a JTAG UART console in three stages. First it fetches bytestream service paths from the
 * System Console agent in a background task under a cancellable progress dialog. Then it lets the
 * user pick one JTAG UART connection. Finally it either brings forward the running console already
 * attached to that path or creates and starts a new one. A console for the chosen path that has
 * stopped running is removed before its replacement is made. Errors from the background query or
 * from start() appear in an error dialog, and no console is added.
 */
package com.torrazo.sbt4e.systemconsole;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * 
 *         Console factory for creating in- and output streams displaying the
 *         target device's stdout/stdin.
 * 
 */
public class JtagUartConsoleFactory implements IConsoleFactory {
    @Override
    public void openConsole() {
        // dialog selecting the instance
        final Shell parentShell = PlatformUI.getWorkbench().getDisplay()
                .getActiveShell();
        final ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
                parentShell);

        // start retrieving master service paths from the System Console
        // Agent in a background thread
        GetServicePathsProgress progress = null;
        final SystemConsoleCommand.ServiceType service = SystemConsoleCommand.ServiceType.BYTESTREAM;
        final ConnectionProperties.SLDType sld = ConnectionProperties.SLDType.JTAG_UART;

        try {
            progress = new GetServicePathsProgress(service, null, true);
            // With fork and cancelable both true, the query runs off the UI thread. A user cancel
            // arrives as InterruptedException, which returns quietly without any dialog.
            progressDialog.run(true, true, progress);
        } catch (final InterruptedException e) {
            return;
        } catch (final InvocationTargetException e) {
            // Exceptions thrown inside the runnable arrive wrapped. Access and TCL errors show
            // only their message. Any other error shows toString(), so its type stays visible.
            final Throwable exception = e.getTargetException();
            if (exception instanceof SystemConsoleAccessException) {
                MessageDialog.open(MessageDialog.ERROR, null, "Error",
                        exception.getMessage(), SWT.NONE);
                return;
            } else if (exception instanceof SystemConsoleTCLException) {
                MessageDialog
                        .open(MessageDialog.ERROR, null, "Error", exception
                                .getMessage(), SWT.NONE);
                return;
            }
            MessageDialog.open(MessageDialog.ERROR, null, "Error",
                    exception.toString(), SWT.NONE);
            return;
        }

        final List<ConnectionProperties> connections = progress
                .getConnections(ConnectionProperties.SLDType.JTAG_UART);
        // A null list leaves nothing to choose from, so the factory returns without showing the
        // selection dialog.
        if (connections == null) {
            return;
        }

        // let the user select a connection
        final ConnectionListSelectionDialog dialog = new ConnectionListSelectionDialog(
                parentShell, service, sld);

        dialog.setTitle("Connections to JTAG UART");
        dialog.setMessage("Select a connection to JTAG UART");
        dialog.setInput(connections);
        dialog.setDefaultSelection(null);

        // Cancelling the selection dialog, or OK with no connection selected, opens no console.
        if (dialog.open() != Window.OK || dialog.getFirstResult() == null) {
            return;
        }

        final ConnectionProperties connection = (ConnectionProperties) dialog
                .getFirstResult();
        final String path = connection.getPath();

        // Retrieves the console manager and toggles it onto
        // view. If an existing View for the target is found, re-uses that
        // console view.
        final IConsoleManager consoleManager = ConsolePlugin.getDefault()
                .getConsoleManager();
        final IConsole[] existingConsoles = consoleManager.getConsoles();
        boolean consoleFound = false;
        // The loop does not stop at the first match, so it examines every console with the chosen
        // path. A match that is no longer running is removed so it can be replaced. A running
        // match is shown and blocks creation of a duplicate.
        for (final IConsole console : existingConsoles) {
            if (console instanceof JtagUartConsole) {
                final JtagUartConsole jtagUartConsole = (JtagUartConsole) console;
                if (jtagUartConsole.getPath().equals(path)) {
                    if (!jtagUartConsole.isRunning()) {
                        consoleManager
                                .removeConsoles(new IConsole[] { jtagUartConsole });
                    } else {
                        consoleFound = true;
                        consoleManager.showConsoleView(console);
                    }
                }
            }
        }
        if (!consoleFound) {
            final JtagUartConsole console = new JtagUartConsole(
                    "JTAG UART Console " + path, null, path);
            try {
                // start() runs before addConsoles, so a console that fails to connect is never
                // registered or shown. start() has already called disconnect() before it throws.
                console.start();
            } catch (final SystemConsoleAccessException e) {
                // print a message to the screen for notifying the user
                // and return
                MessageDialog.open(MessageDialog.ERROR, null, "Error",
                        e.getMessage(), SWT.NONE);
                return;
            }
            consoleManager.addConsoles(new JtagUartConsole[] { console });
            consoleManager.showConsoleView(console);
        }
    }
}
