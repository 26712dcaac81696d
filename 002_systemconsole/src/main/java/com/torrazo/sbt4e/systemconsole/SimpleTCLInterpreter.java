package com.torrazo.sbt4e.systemconsole;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tcl.lang.Interp;
import tcl.lang.Notifier;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * Evaluates Tcl text returned by the agent and returns the resulting list as strings.
 */
public class SimpleTCLInterpreter {

    /** Thread that runs the TCL interpreter evaluating all responses */
    private final InterpThread interpThread;

    /** The Tcl language interpreter */
    private final Interp interp;

    /** Interval (in milliseconds) the interpreter thread sleeps between processing events */
    private static final int INTERRUPT_RESOLUTION_MILLIS = 5000;

    /** if true, log messages are written to standard output/error */
    boolean debug = false;

    /**
     * Starts a thread that keeps running until stop() is called.
     */
    public SimpleTCLInterpreter() {

        interpThread = new InterpThread();
        interp = interpThread.getInterp();

        // Name and start the thread
        interpThread.setName("Simple TCL Interpreter Thread");
        interpThread.start();
    }

    /**
     * Blocks until the response future completes. Returns null if waiting is interrupted or fails,
     * or for a TclException with an unlisted completion code.
     */
    public List<String> getResult(final Future<String> futureResponse)
    throws SystemConsoleTCLException {

        final TclEventHandler handler = new TclEventHandler(interp,
                futureResponse);

        final ResponseEvent evt = new ResponseEvent(handler);

        // Add the event to the tail of the TCL queue
        interp.getNotifier().queueEvent(evt, TCL.QUEUE_TAIL);

        // Wake up the interpreter to read the event
        interpThread.interrupt();

        // Wait until the event has been executed
        evt.sync();

        // Evaluation happens on the calling thread, after the event has been processed.
        return handler.eval();
    }

    public void stop() {
        // The flag is set before the interrupt, so the thread sees it when it catches the
        // interrupt.
        interpThread.canTerminate = true;
        interpThread.interrupt();
    }

    class InterpThread extends Thread {

        private Interp interp; // The Tcl interpreter
        boolean canTerminate; // True when we can terminate the thread

        public Interp getInterp() {
            return interp;
        }

        public InterpThread() {
            canTerminate = false;
            // Create the Interpreter
            interp = new Interp();
        }

        public void run() {
            // Process all events until termination
            final Notifier notifier = interp.getNotifier();

            synchronized (this) {
                while (true) {
                    notifier.doOneEvent(-1);
                    try {
                        // Check to see if the interrupt signal has been
                        // received
                        if (interrupted()) {
                            // interrupted() clears the flag, so an interrupt arriving between
                            // events takes the same path as one arriving during sleep. Without
                            // canTerminate, an interrupt only ends the sleep early.
                            throw new InterruptedException();
                        }
                        // With no interrupt, a queued event can wait up to
                        // INTERRUPT_RESOLUTION_MILLIS (5 s).
                        sleep(INTERRUPT_RESOLUTION_MILLIS);
                    } catch (final InterruptedException e) {
                        if (canTerminate) {
                            return;
                        }
                    }
                }
            }
        }
    }

    class TclEventHandler {
        // Eventually an interpreter will be required to process the commands in
        // response
        final Interp interp;

        // Required object to pass the information around
        final Future<String> response;

        TclEventHandler(final Interp interp,
                final Future<String> response) {
            this.interp = interp;
            this.response = response;
        }

        public List<String> eval() throws SystemConsoleTCLException {

            try {
                // response.get() waits with no timeout.
                interp.eval(response.get());
                final TclObject result = interp.getResult();
                // The result is preserved while its elements are copied to strings, and released
                // afterwards.
                result.preserve();
                final TclObject[] queries = TclList.getElements(interp, result);
                final List<String> stringResults = new ArrayList<String>();

                for (final TclObject obj : queries) {
                    stringResults.add(obj.toString());
                }
                result.release();
                return stringResults;
            } catch (final TclException e) {
                switch (e.getCompletionCode()) {
                case TCL.ERROR:
                    // Only the error code carries a message, which is taken from the interpreter
                    // result.
                    throw new SystemConsoleTCLException(unescape(interp.getResult().toString()));
                case TCL.RETURN:
                    throw new SystemConsoleTCLException();
                case TCL.BREAK:
                    throw new SystemConsoleTCLException();
                case TCL.CONTINUE:
                    throw new SystemConsoleTCLException();
                default:
                    break;
                }
            } catch (final InterruptedException e) {
                logError(e.getMessage());
            } catch (final ExecutionException e) {
                logError(e.getMessage());
            }
            return null;
        }
    }

    class ResponseEvent extends TclEvent {

        private TclEventHandler handler;

        ResponseEvent(final TclEventHandler handler) {
            this.handler = handler;
        }

        /**
         * Returning 1 marks the event as handled so it leaves the queue; the handler itself is not
         * called here.
         */
        public int processEvent(final int flags) {
            // Signal that the event has been processed
            return 1;
        }
    }

    private void logInfo(final String message) {
        if (debug) {
            System.out.println(message);
        }
    }

    private void logError(final String message) {
        if (debug) {
            System.err.println(message);
        }
    }

    public static String unescape(final String input) {
        final StringBuilder sb = new StringBuilder(input.length());
        StringBuilder unicode = new StringBuilder(4); // a pre-allocated buffer
                                                      // for unicode escaping
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i++);
            // A backslash at the very end is kept as it is.
            if (c == '\\' && i < input.length()) {
                c = input.charAt(i++);
                if (c == 'n') {
                    sb.append('\n');
                } else if (c == 'u') {
                    // If fewer than four characters remain, they are collected and the escape
                    // produces nothing.
                    for (int j = 0; j < 4; j++) {
                        try {
                            unicode.append(input.charAt(i));
                            i++;
                        } catch (final IndexOutOfBoundsException e) {
                            break;
                        }
                    }

                    if (unicode.length() == 4) {
                        try {
                            // A non-hex sequence is dropped, and its four characters are consumed.
                            final int cc = Integer.parseInt(unicode.toString(),
                                    16);
                            sb.append((char) cc);
                        } catch (final NumberFormatException e) {
                            // invalid escape sequence, ignore it
                        } finally {
                            unicode.setLength(0);
                        }
                    } // else: do nothing
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
