/*
 * Launches the server as a separate java process whose board script sources the example board and
 * then runs the extra Tcl lines, so those lines act on top of it. before() must run first: it
 * fills records, which log() and waitForClosedConnections() read, and it sets the process-wide
 * records property that every client in this JVM then uses. The static press and waitFor helpers
 * poll from the calling thread and touch widgets only inside syncExec on the workbench display.
 */
package com.torrazo.sbt4e.tests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.junit.rules.ExternalResource;

/**
 * Test helper: starts the System Console stand-in server (runtime/target/server) on the example
 * board plus extra Tcl lines, with its record in a folder of its own that the client is pointed
 * at; and waits for what the workbench shows.
 */
public class StandIn extends ExternalResource {
	/**
	 * Paths below are resolved against the sbt4e.root system property, or the working directory
	 * when it is unset.
	 */
	public static final File ROOT = new File(System.getProperty("sbt4e.root", "."));
	public static final String CPU = "/devices/EP4CE22@1#USB-0/(link)/JTAG/(110:132 v1 #0)/nios2_0";
	public static final String UART = "/devices/EP4CE22@1#USB-0/(link)/JTAG/(110:128 v1 #0)/jtag_uart_0";

	private final String boardTcl;
	private Process process;
	private File records;

	public StandIn(String boardTcl) {
		this.boardTcl = boardTcl;
	}

	@Override
	public void before() throws Exception {
		records = Files.createTempDirectory("records").toFile();
		File board = new File(records, "board.tcl");
		// Braces keep the example board path one Tcl word even if it contains spaces.
		Files.writeString(board.toPath(), "source {" + new File(ROOT, "stubs/systemconsole-server/example-board.tcl") + "}\n" + boardTcl);
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", new File(ROOT, "runtime/target/server") + "/*",
				"stubs.systemconsole.SystemConsoleServer", board.getPath());
		builder.environment().put("JTAG_RECORDS_DIR", records.getPath());
		process = builder.redirectErrorStream(true).redirectOutput(new File(records, "server.log")).start();
		System.setProperty("jtag.records.dir", records.getPath());
		// Polls every 100 ms, for about ten seconds at most, until the server has written a
		// .record file; if none appears it returns anyway without failing.
		for (int i = 0; i < 100 && records.list((d, n) -> n.endsWith(".record")).length == 0; i++) {
			Thread.sleep(100);
		}
	}

	public String log() throws IOException {
		return Files.readString(new File(records, "server.log").toPath());
	}

	/** Waits until the server has closed as many connections as it has opened. */
	public void waitForClosedConnections() throws Exception {
		// The number of pieces from each split grows with the occurrences of its marker, so this
		// compares closed lines against opened ones, retrying up to 50 times at 100 ms.
		for (int i = 0; i < 50 && log().split("] closed").length < log().split("] opened").length; i++) {
			Thread.sleep(100);
		}
		// A gap still left after the wait fails the test with the whole server log as the message.
		if (log().split("] closed").length < log().split("] opened").length) {
			throw new AssertionError(log());
		}
	}

	@Override
	public void after() {
		// destroy only requests termination; the bounded wait gives the process up to ten seconds
		// to exit before another server is started.
		process.destroy();
		try {
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// stopped anyway
		}
	}

	/** Waits for a dialog of the given class to open, then presses its button with the given label. */
	public static void press(Class<?> dialogClass, String label) throws InterruptedException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		boolean[] pressed = new boolean[1];
		// Up to 100 polls of 100 ms; the flag ends both loops once a button was pressed, and if no
		// matching dialog shows up the method returns without failing.
		for (int i = 0; i < 100 && !pressed[0]; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					// Only shells whose data is an instance of the dialog class are searched.
					if (dialogClass.isInstance(shell.getData()) && !pressed[0]) {
						pressed[0] = press(shell, label);
					}
				}
			});
		}
	}

	/**
	 * Depth-first search of the widget tree; the first button with exactly the label gets a
	 * Selection event, which runs its listeners as a click would, and true stops the search.
	 */
	private static boolean press(Composite composite, String label) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && ((Button) control).getText().equals(label)) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (control instanceof Composite && press((Composite) control, label)) {
				return true;
			}
		}
		return false;
	}

	/** Waits up to ten seconds for the console's document to contain the text; returns the document. */
	public static String waitFor(TextConsole console, String text) throws InterruptedException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		String[] content = new String[1];
		for (int i = 0; i < 100; i++) {
			// The document is fetched here but read on the UI thread.
			IDocument document = console.getDocument();
			display.syncExec(() -> content[0] = document.get());
			if (content[0].contains(text)) {
				break;
			}
			Thread.sleep(100);
		}
		// After ten seconds without a match the last content is returned anyway, so the caller's
		// assertion on it shows what the console did hold.
		return content[0];
	}
}
