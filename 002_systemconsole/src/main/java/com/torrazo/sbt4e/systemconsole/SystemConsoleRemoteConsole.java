/*
 * Connects an Eclipse I/O console to a remote System Console through four worker threads. The
 * input thread sends each typed line as a command and queues its pending reply on
 * textResponseQueue. The output thread takes each reply, appends it to expr, and posts a
 * ConsoleEvent so the embedded Tcl interpreter evaluates it on its own event-loop thread and
 * prints the result. Once an enable_binary_protocol command is answered OK, mode becomes RAW:
 * typed lines are then sent as raw bytes, and replies travel from the receiver thread through
 * rawResponseQueue to the console. start must run before any thread does, and the shared listener
 * disconnects when a thread completes.
 */
package com.torrazo.sbt4e.systemconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

import tcl.lang.Interp;
import tcl.lang.Notifier;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class SystemConsoleRemoteConsole extends IOConsole implements IDisconnectableConsole {
	private Interp interp;
	/**
	 * Reply text waiting to be evaluated; the output thread fills it and eval empties it after
	 * every attempt.
	 */
	private final StringBuffer expr = new StringBuffer();
	private final NotificationThread inputThread; // from console to client
	private final NotificationThread outputThread; // from client to console
	private final NotificationThread receiverThread; // from client to console
	private final InterpThread interpThread;

	private final IOConsoleInputStream consoleInputStream;
	private final IOConsoleOutputStream consoleOutputStream;

	/**
	 * Pending replies in send order, so doOutput prints them in the order the commands were typed.
	 */
	private final LinkedBlockingQueue<Future<String>> textResponseQueue = new LinkedBlockingQueue<Future<String>>();
	private final LinkedBlockingQueue<Future<ByteBuffer>> rawResponseQueue = new LinkedBlockingQueue<Future<ByteBuffer>>();
	/**
	 * Set by start and cleared by disconnect; the factory reads it to decide whether to reuse or
	 * remove this console.
	 */
	private boolean running = false;

	private SystemConsoleClient client;
	/**
	 * Set to RAW by doInput only after the server confirms; doOutput reads it after each reply to
	 * decide whether to switch to raw copying.
	 */
	private SystemConsoleClient.Mode mode = SystemConsoleClient.Mode.TEXT;

	private final boolean debug = true;

	/**
	 * Only builds the streams and threads; nothing runs until start.
	 */
	public SystemConsoleRemoteConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		client = new SystemConsoleClient();

		consoleInputStream = getInputStream();
		consoleOutputStream = newOutputStream();
		// A width of zero or less turns off fixed-width wrapping in IOConsole.
		setConsoleWidth(0);

		// One listener is shared by all threads, so whichever thread finishes first disconnects
		// the whole console.
		ThreadListener listener = newThreadCompletedListener();

		inputThread = newInputThread();
		inputThread.setName("SystemConsoleRemoteConsole Input Thread");
		inputThread.addListener(listener);

		outputThread = newOutputThread();
		outputThread.setName("SystemConsoleRemoteConsole Output Thread");
		outputThread.addListener(listener);

		receiverThread = newReceiverThread();
		receiverThread.setName("SystemConsoleRemoteConsole Receiver Thread");
		receiverThread.addListener(listener);

		interpThread = new InterpThread();
		interpThread.setName("SystemConsoleRemoteConsole Interp Thread");
		interpThread.addListener(listener);
	}

	/*
	 * IDisconnectableConsole support
	 */
	@Override
	public void disconnect() {
		inputThread.interrupt();
		outputThread.interrupt();
		receiverThread.interrupt();
		interpThread.interrupt();
		// the event loop swallows interrupts: it ends once it may terminate and an event wakes it
		interpThread.setCanTerminate(true);
		// interp is assigned in start, so this relies on start having run; the queued event wakes
		// the blocked doOneEvent so the loop re-checks the terminate flag.
		interp.getNotifier().queueEvent(new ConsoleEvent(this), TCL.QUEUE_TAIL);
		try {
			// the connection is closed first, as the streams of a removed console throw on write
			client.close();
			consoleOutputStream.write("\nDisconnected from System Console\n");
			consoleOutputStream.close();
			consoleInputStream.close();
			
			textResponseQueue.clear();
		} catch (IOException e) {
			// Ignore
		} finally {
			// Reports the change from the previous running state to false.
			firePropertyChange(this, "disconnected", running, false);
			running = false;
		}
	}

	/*
	 * Threads
	 */
	private ThreadListener newThreadCompletedListener() {
		return new ThreadListener() {
			@Override
			public void threadComplete(Thread thread) {
				logInfo(thread.getName() + " completed");
				disconnect();
			}
		};
	}

	// from console to client
	private NotificationThread newInputThread() {

		return new NotificationThread() {
			@Override
			public void doRun() {
				doInput();
			}
		};
	}

	// from client to console
	private NotificationThread newOutputThread() {
		return new NotificationThread() {
			@Override
			public void doRun() {
				// Every exception is only logged here, so doRun returns normally.
				try {
					doOutput();
				} catch (IOException e) {
					logError(e.getMessage());
				} catch (InterruptedException e) {
					logError(e.getMessage());
				} catch (ExecutionException e) {
					logError(e.getMessage());
				} catch (Exception e) {
					logError(e.getMessage());
				}				
			}
		};
	}

	// from client to console (raw mode)
	private NotificationThread newReceiverThread() {
		return new NotificationThread() {
			@Override
			public void doRun() {
				try {
					doReceive();
				} catch (InterruptedException e) {
					logError(e.getMessage());
				} catch (ExecutionException e) {
					logError(e.getMessage());
				}				
			}
		};
	}
	
	// Called from the interp's redefined "puts" to write to the console
	public void putsStdout(String text) {
		try {
			consoleOutputStream.write(text.getBytes());
		} catch (IOException e) {
			logError(e.getMessage());
		}
	}

	public boolean isRunning() {
		return running;
	}

	// Connect to System Console
	void start() throws SystemConsoleAccessException {
		// A second start on a running console returns without reconnecting.
		if (running) {
			// SystemConsoleRemoteConsole restarted
			return;
		} else {
			running = true;
		}
		
		// If connect throws, the exception reaches the caller before any thread has started.
		client.connect();
		
		interp = interpThread.getInterp();
		try {
			// Redirect the interp's "puts" to this console, before its thread starts using it
			interp.setVar("systemConsoleRemoteConsole", ReflectObject.newInstance(interp, this.getClass(), this), 0);
			interp.eval("proc puts {channel string} {global systemConsoleRemoteConsole; $systemConsoleRemoteConsole putsStdout $string\\n}");
		} catch (TclException e) {
			logError(e.getMessage());
		}
		// The receiver thread is not started here; doOutput starts it on the switch to raw mode.
		interpThread.start();
		
		inputThread.start();
		outputThread.start();
		
		// Can now read/write from console.
	}

	// Run by ConsoleEvent.processEvent, which is run in this interp's event loop
	void eval() {
		// An empty expr, as when disconnect posts its wake-up event, does nothing.
		if (expr.length() == 0) {
			return;
		}

		try {
			// An incomplete command, such as one with an unclosed brace, is only logged, and the
			// finally block still clears expr, so that text is dropped rather than joined to the
			// next reply.
			if (Interp.commandComplete(expr.toString())) {
				try {
					logInfo("Evaluate: " + expr.toString());
					interp.eval(expr.toString());
					TclObject evalResult = interp.getResult();
					// preserve and release hold a reference to the result object while it is
					// converted and printed.
					evalResult.preserve();
					String s = evalResult.toString();
					logInfo("Result: " + s);
					if (s.length() > 0) {
						// A non-empty result is unescaped and printed with a newline; an empty
						// result prints just the newline.
						consoleOutputStream.write(SimpleTCLInterpreter.unescape(s) + "\n");
					} else {
						consoleOutputStream.write("\n");
					}
					evalResult.release();
				} catch (TclException e) {
					// Each Tcl completion code gets its own message; RETURN is only logged, so
					// nothing is printed for it.
					int code = e.getCompletionCode();
					switch (code) {
					case TCL.RETURN:
						logError("TCL.RETURN");
						break;
					case TCL.BREAK:
						consoleOutputStream.write("Error: Invoked \"break\" outside of a loop\n");
						break;
					case TCL.CONTINUE:
						consoleOutputStream.write("Error: Invoked \"continue\" outside of a loop\n");
						break;
					case TCL.ERROR:
						consoleOutputStream.write(SimpleTCLInterpreter.unescape(interp.getResult().toString()) + "\n");
						break;
					default:
						consoleOutputStream.write("Error: Command returned bad code: " + code + "\n");
					}
				}
			} else {
				logInfo("...");
				// TODO Handle multi-line commands start with "> "?
			}
		} catch (IOException e) {
			logError(e.getMessage());
		} catch (Exception e) {
			logError(e.getMessage());
		} finally {
			expr.setLength(0);
		}
	}

	/*
	 * Thread Bodies
	 */
	// Reads from the console (consoleInputStream) and writes to the client
	// from console to client
	void doInput() {
		BufferedReader in = new BufferedReader(new InputStreamReader(consoleInputStream));

		try {
			consoleOutputStream.write("Connected to System Console\n");
			consoleOutputStream.write("% ");
			
			boolean exit = false;
			boolean enableBinaryProtocol = false;
			String input;
			// Runs until the console stream ends or exit has been sent.
			while (!exit && (input = in.readLine()) != null) {
				if (mode == SystemConsoleClient.Mode.TEXT) {
					// TODO provide interface for command history
					if (input.isEmpty()) {
						// Skip empty lines
						continue;
					}
					// The pattern needs a space after the command name, so a bare
					// enable_binary_protocol is sent as an ordinary text command.
					if (input.matches("enable_binary_protocol .*")) {
						// User has asked for raw binary mode
						enableBinaryProtocol = true;
					}

					// readLine strips the line terminator, and the client receives each command
					// with one.
					input += "\n"; // Add trailing newline back
					Future<String> futureResponse = client.sendCommand(input,
							enableBinaryProtocol ? SystemConsoleClient.Mode.RAW : SystemConsoleClient.Mode.TEXT);
					logInfo("Sent: " + input);
					// The exit reply is never queued, and the loop ends after sending it.
					if ("exit\n".equals(input)) {
						exit = true;
					} else {
						if (enableBinaryProtocol) {
							// Waiting here keeps mode at TEXT until the server confirms, so later
							// lines are not sent raw too early.
							String response = futureResponse.get(); // Will block until enable_binary_protocol command has been answered

							// Only enter raw mode if enable_binary_protocol has succeeded
							if (response.contains("return \"OK\"")) {
								mode = SystemConsoleClient.Mode.RAW;
							} else {
								// Later commands are text again
								enableBinaryProtocol = false;
							}
						}
						// Queued once the mode is decided, so doOutput sees raw mode with the reply that enabled it
						textResponseQueue.put(futureResponse);
					}
				} else {
					// TODO Handle closeService and close
					
					// We assume that we are in raw mode
					ByteBuffer data = ByteBuffer.wrap(input.getBytes("UTF-8"));
					// In raw mode the line is sent as UTF-8 without a newline, because readLine
					// has removed it.
					client.sendRaw(data);
				}
			}
			
		} catch (IOException e) {
			logError(e.getMessage());
		} catch (InterruptedException e) {
			logError(e.getMessage());
		} catch (ExecutionException e) {
			logError(e.getMessage());
		}
	}

	void doOutput() throws IOException, InterruptedException, ExecutionException {
		while (true) {
			// take blocks until doInput queues another reply.
			Future<String> futureResponse = textResponseQueue.take();
			String response = futureResponse.get(); // blocking
			logInfo("Received: " + response);
			expr.append(response);

			// trigger eval to look at expr
			if (expr.length() > 0) {
				ConsoleEvent evt = new ConsoleEvent(this);
				interp.getNotifier().queueEvent(evt, TCL.QUEUE_TAIL);
				// sync waits until the interpreter thread has run eval, so expr is cleared before
				// the next reply is appended and before mode is checked.
				evt.sync();
			}

			// Is this response actually the message that indicated the changeover to raw mode?
			// If so, we need to start the receiver
			if (mode != SystemConsoleClient.Mode.TEXT) {
				// This inner loop never returns; from here on doOutput only copies raw replies to
				// the console.
				logInfo("Changing to raw mode");
				receiverThread.start();
				while (true) {
					Future<ByteBuffer> futureData = rawResponseQueue.take();
					ByteBuffer data = futureData.get(); // blocking
					// Writes the buffer's whole backing array, whatever its position and limit.
					consoleOutputStream.write(data.array());
				}
			} else {
				// The prompt follows each text-mode result.
				consoleOutputStream.write("% "); // prompt
			}
		}
	}

	// Reads from the client (SystemConsoleClient) and writes to the console (via rawResponseQueue)
	// When in raw mode
	// from client to console (raw mode)
	void doReceive() throws InterruptedException, ExecutionException {
		while (true) {
			Future<ByteBuffer> futureData = client.receiveRaw();
			// Waits for each raw reply to complete before queueing it, so doOutput gets replies in
			// the order they arrive.
			futureData.get(); // blocking
			rawResponseQueue.add(futureData);
		}
	}

	/*
	 * Logging
	 */
	private void logInfo(String message) {
		if (!debug)
			return;

		// Debug messages go to the process's standard streams, not to the console.
		System.out.println(message);
	}

	private void logError(String message) {
		if (!debug)
			return;

		System.err.println(message);
	}

	/*
	 * Threads
	 */
	/*
	 * InterpThread -> ConsoleEvent -> SystemConsoleRemoteConsole.eval
	 */
	class InterpThread extends NotificationThread {
		/**
		 * start uses this Interp to install puts before the thread runs; afterwards Tcl evaluation
		 * happens only on this thread.
		 */
		public Interp getInterp() {
			return interp;
		}

		private Interp interp;

		public InterpThread() {
			this.interp = new Interp();
		}

		@Override
		public void doRun() {
			// Process Tcl event loop until disconnect ends it
			Notifier notifier = interp.getNotifier();
			// Without DONT_WAIT, doOneEvent blocks until an event arrives, so the flag is
			// re-checked only after each event.
			while (!isCanTerminate()) {
				notifier.doOneEvent(TCL.ALL_EVENTS);
			}
		}
	}

	class ConsoleEvent extends TclEvent {
		private SystemConsoleRemoteConsole console;

		ConsoleEvent(SystemConsoleRemoteConsole console) {
			this.console = console;
		}

		public int processEvent(int flags) {
			console.eval();
			// Returning 1 tells the notifier the event was handled and can leave the queue.
			return 1;
		}
	}
}
