package com.torrazo.sbt4e.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.ConnectionListSelectionDialog;
import com.torrazo.sbt4e.systemconsole.JtagUartConsole;
import com.torrazo.sbt4e.systemconsole.JtagUartConsoleFactory;
import com.torrazo.sbt4e.systemconsole.SystemConsoleRemoteConsole;
import com.torrazo.sbt4e.systemconsole.SystemConsoleRemoteConsoleFactory;

/** The two consoles that Console view > Open Console offers. */
public class ConsolesTest {
	@ClassRule
	public static final StandIn standIn = new StandIn("");
	private final IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
	private final Display display = PlatformUI.getWorkbench().getDisplay();

	@After
	public void removeConsoles() throws Exception {
		for (IConsole console : manager.getConsoles()) {
			if (console instanceof JtagUartConsole) {
				((JtagUartConsole) console).disconnect();
			}
			if (console instanceof SystemConsoleRemoteConsole) {
				((SystemConsoleRemoteConsole) console).disconnect();
			}
		}
		manager.removeConsoles(manager.getConsoles());
		standIn.waitForClosedConnections();
	}

	/**
	 * Keeps the manager's current consoles of one class, in the manager's order. Gives an empty
	 * list when no console of that type is open.
	 */
	private <T> List<T> consoles(Class<T> type) {
		List<T> consoles = new ArrayList<T>();
		for (IConsole console : manager.getConsoles()) {
			if (type.isInstance(console)) {
				consoles.add(type.cast(console));
			}
		}
		return consoles;
	}

	/**
	 * openConsole shows a ConnectionListSelectionDialog, which blocks the runnable that opened it.
	 * It is therefore queued with asyncExec, so this thread is free to press the dialog's OK.
	 */
	private JtagUartConsole openJtagUart() throws Exception {
		display.asyncExec(() -> new JtagUartConsoleFactory().openConsole());
		StandIn.press(ConnectionListSelectionDialog.class, "OK");
		// syncExec queues behind the async runnable, so the lookup below sees the console the
		// factory just added.
		display.syncExec(() -> {
			// runs once openConsole has returned
		});
		List<JtagUartConsole> consoles = consoles(JtagUartConsole.class);
		// Exactly one JTAG UART console must exist, because a second open of the same connection
		// is expected to give back the first console.
		assertEquals(1, consoles.size());
		return consoles.get(0);
	}

	private SystemConsoleRemoteConsole openTerminal() {
		// No dialog is pressed here, so the factory runs synchronously. The first terminal in the
		// manager's list is returned.
		display.syncExec(() -> new SystemConsoleRemoteConsoleFactory().openConsole());
		return consoles(SystemConsoleRemoteConsole.class).get(0);
	}

	/**
	 * Feeds one line to the input as if typed, then waits for the text in the document. On failure
	 * the assertion prints the whole document.
	 */
	private static void type(IOConsole console, String line, String expected) throws Exception {
		console.getInputStream().appendData(line + "\n");
		String document = StandIn.waitFor(console, expected);
		assertTrue(document, document.contains(expected));
	}

	@Test
	public void jtagUartEchoesAndReopens() throws Exception {
		JtagUartConsole console = openJtagUart();
		assertEquals(StandIn.UART, console.getPath());
		type(console, "hello board", "hello board");

		assertEquals(console, openJtagUart());
		console.disconnect();
		assertFalse(console.isRunning());
		standIn.waitForClosedConnections();
		JtagUartConsole reopened = openJtagUart();
		assertNotSame(console, reopened);
		assertTrue(reopened.isRunning());
	}

	@Test
	public void remoteTerminalRunsTcl() throws Exception {
		SystemConsoleRemoteConsole console = openTerminal();
		assertTrue(console.isRunning());
		type(console, "set a 5", "5\n");
		type(console, "expr $a*2", "10\n");
		type(console, "puts hello", "hello\n");
		// An unknown command prints the Tcl error, and the lines that follow still run.
		type(console, "nosuch", "invalid command name \"nosuch\"");
		type(console, "get_service_paths processor", StandIn.CPU);
		// exit ends the session, prints the disconnect notice and leaves the console not running.
		type(console, "exit", "Disconnected from System Console");
		assertFalse(console.isRunning());
	}

	@Test
	public void remoteTerminalClosedWithItsConsoleDisconnects() throws Exception {
		SystemConsoleRemoteConsole console = openTerminal();
		// the close-connection-and-console button removes the console first
		display.syncExec(() -> manager.removeConsoles(new IConsole[] { console }));
		console.disconnect();
		standIn.waitForClosedConnections();
	}

	@Test
	public void remoteTerminalSwitchesToRawBytes() throws Exception {
		SystemConsoleRemoteConsole console = openTerminal();
		// claim_service returns a path under /channels/local/, which is kept in bc for the next
		// line.
		type(console, "set bc [claim_service bytestream {" + StandIn.UART + "} \"\"]", "/channels/local/");
		type(console, "enable_binary_protocol $bc", "OK\n");
		// The typed line is expected right after OK rather than a Tcl reply. An invalid command
		// error would have appeared instead, as above, so this shows the input now goes out as raw
		// bytes.
		type(console, "ping", "OK\nping");
	}
}
