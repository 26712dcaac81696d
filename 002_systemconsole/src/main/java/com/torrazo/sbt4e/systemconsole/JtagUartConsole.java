package com.torrazo.sbt4e.systemconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;

/**
 * 
 *         A console plugin for processing the JTAG UART data stream between the
 *         SBT and the target system.
 * 
 */
public class JtagUartConsole extends IOConsole implements IDisconnectableConsole {
    /** connection to the System Console agent */
    private final SystemConsoleClient client;

    /** path of the SLD instance providing the necessary bytestream service */
    private final String path;

    /** timeout for awaiting responses from the System Console agent (in seconds) */
    private final int timeout = 5;

    /** the sender thread is passing the input buffer data to the target */
    private final NotificationThread senderThread;

    /** the receiver thread is receiving data and redirecting it to the console */
    private final NotificationThread receiverThread;

    /** stream for obtaining the data to be sent to the target */
    private final InputStream consoleInputStream;

    /** stream for passing data received from the target to the console */
    private final OutputStream consoleOutputStream;

    /** if true, log messages are written to standard output/error */
    private final boolean debug = false;

    /** flag indicating whether this console is running */
    private boolean running = false;

    /** flag indicating whether received data should be displayed in the console */
    private boolean outputEnabled;

    /**
     * Builds the console without connecting; start() claims the service and starts both threads.
     * The threads are created here, but not started, so their completion listeners are in place
     * before either thread can run.
     */
    public JtagUartConsole(final String name,
            final ImageDescriptor imageDescriptor, final String path) {
        super(name, imageDescriptor);

        // setup this console
        setConsoleWidth(0); // do not wrap output
        outputEnabled = true; // enable output by default

        // setup the system console client
        client = new SystemConsoleClient();
        // This listener has no threads to signal, so when the client invokes it, its only effect
        // is disconnect().
        client.addListener(newThreadCompletedListener());
        this.path = path;

        // create the sender and receiver thread for processing data exchange
        // via the System Console agent
        senderThread = newSenderThread();
        senderThread.setName("JtagUartConsole Sender Thread");
        receiverThread = newReceiverThread();
        receiverThread.setName("JtagUartConsole Receiver Thread");

        // listen for completion of both threads, i.e. notify disconnect() if
        // either one completes. also notify the thread (if still running) that
        // it can terminate, so that it can perform its clean-up.
        senderThread.addListener(newThreadCompletedListener(receiverThread));
        // Each thread's listener signals the other thread. Whichever thread ends first triggers
        // disconnect() and tells the survivor it may stop.
        receiverThread.addListener(newThreadCompletedListener(senderThread));

        // get the input and output stream of this console
        consoleInputStream = getInputStream();
        consoleOutputStream = newOutputStream();
    }

    /** notifies disconnect() and signals the given threads that they can terminate */
    private ThreadListener newThreadCompletedListener(
            final NotificationThread... threadsToTerminate) {
        // disconnect() can be reached from several listeners. Every call closes and interrupts
        // again and fires another property change.
        return new ThreadListener() {

            @Override
            public void threadComplete(final Thread thread) {
                logInfo(thread.getName() + " completed");
                disconnect();
                for (final NotificationThread threadToTerminate : threadsToTerminate) {
                    if (threadToTerminate.isAlive()) {
                        // the following method causes the
                        // NotificationThread's runMethod to return
                        threadToTerminate.setCanTerminate(true);
                    }
                }
            }
        };
    }

    /** creates a thread for processing data sent to the JTAG UART */
    private NotificationThread newSenderThread() {
        return new NotificationThread() {

            @Override
            public void doRun() {
                try {
                    // Returns normally once the console input stream reports end of stream (-1).
                    // That ends the thread and fires its listener.
                    doSend();
                } catch (IOException e) {
                    logError(e.getMessage());
                    logInfo("Stop sending data");
                }
            }
        };
    }

    /** creates a thread for processing data received from the JTAG UART */
    private NotificationThread newReceiverThread() {
        return new NotificationThread() {

            @Override
            public void doRun() {
                try {
                    // doReceive() loops forever, so this thread ends only through an exception,
                    // such as the ExecutionException thrown once termination has been signalled.
                    doReceive();
                } catch (IOException e) {
                    logError(e.getMessage());
                } catch (InterruptedException e) {
                    logError(e.getMessage());
                } catch (ExecutionException e) {
                    logError(e.getMessage());
                } finally {
                    logInfo("Stop receiving data");
                }
            }
        };
    }

    /** starts this console */
    public void start() throws SystemConsoleAccessException {
        // Calling start() again while running does nothing.
        if (running) {
            return;
        }

        // connect to the user's bytestream service
        running = true;
        // running is set first so that the disconnect() in the failure path fires "disconnected"
        // with true as the old value.
        final boolean status = connect();
        if (status) {
            logInfo("Bytestream service is successfully claimed");
            // A Thread can be started only once, so a stopped console is never restarted; the
            // factory replaces it with a new instance.
            senderThread.start();
            receiverThread.start();
        } else {
            // reset running flag as the connection was not successful
            disconnect();
            throw new SystemConsoleAccessException(
                    "Unable to connect to JTAG UART. The device might be occupied by another application.");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String getPath() {
        return path;
    }

    public void enableOutput(final boolean enable) {
        outputEnabled = enable;
    }

    /**
     * Returns true only when both the claim and the switch to binary protocol get a response
     * without "error".
     */
    private boolean connect() {
        boolean status = false;

        /**
         * connect to user's bytestream service and switch into binary mode
         */
        try {
            logInfo("Connecting to bytestream service");
            client.connect();
            final StringBuffer command = new StringBuffer();

            // "set bc [ claim_service bytestream $path ""]"
            command.append("set bc [ claim_service bytestream {");
            // The braces make the path a single Tcl word, so spaces or special characters in it
            // are not substituted.
            command.append(path);
            command.append("} \"\" ]\n");
            status = sendCommandCheckResponse(command.toString(),
                    SystemConsoleClient.Mode.TEXT);

            // "enable_binary_protocol $bc"
            command.setLength(0);
            command.append("enable_binary_protocol $bc\n");
            // Short-circuit: the binary-protocol command is sent only if the claim succeeded. RAW
            // is the mode passed along with this command.
            status = status
                    && sendCommandCheckResponse(command.toString(),
                            SystemConsoleClient.Mode.RAW);
        } catch (final SystemConsoleAccessException e) {
            logError(e.getMessage());
            status = false;
            disconnect();
        }
        return status;
    }

    /**
     * Returns true only if a response arrives within timeout (5) seconds and does not contain
     * "error" anywhere (case-sensitive). Any exception or timeout yields false.
     */
    private boolean sendCommandCheckResponse(final String command,
            final SystemConsoleClient.Mode nextMode) {
        try {
            final Future<String> futureString = client.sendCommand(command,
                    nextMode);

            final String response = futureString.get(timeout, TimeUnit.SECONDS);
            logInfo("Response: " + response);
            if (!response.contains("error")) {
                return true;
            }
        } catch (final IOException e) {
            logError(e.getMessage());
            return false;
        } catch (final InterruptedException e) {
            logError(e.getMessage());
            return false;
        } catch (final ExecutionException e) {
            logError(e.getMessage());
            return false;
        } catch (final TimeoutException e) {
            logError(e.getMessage());
            return false;
        }

        return false;
    }

    @Override
    public void disconnect() {
        // If one close throws an IOException, the remaining steps are skipped. The finally block
        // still fires the change and clears running.
        try {
            logInfo("Closing bytestream service");
            client.close();
            senderThread.interrupt();
            receiverThread.interrupt();
            consoleInputStream.close();
            consoleOutputStream.close();
        } catch (final IOException e) {
            return; // Ignore
        } finally {
            // Fires the change with the previous running value as the old value, then clears the
            // flag.
            firePropertyChange(this, "disconnected", running, false);
            running = false;
        }
    }

    /**
     * Reads up to 16384 (0x4000) bytes per call. Each chunk is copied into a buffer of exactly
     * read bytes, so sendRaw gets only the data actually read.
     */
    void doSend() throws IOException {
        int read;
        final int sizeBuf = 0x4000;
        final byte[] buf = new byte[sizeBuf];
        while ((read = consoleInputStream.read(buf)) != -1) {
            logInfo("Sending " + read + " bytes");
            final ByteBuffer data = ByteBuffer.allocate(read);
            data.put(buf, 0, read);
            data.flip();
            client.sendRaw(data);
        }
    }

    /**
     * runs the receiver thread for processing data received from JTAG UART
     */
    void doReceive() throws IOException, InterruptedException,
    ExecutionException {
        logInfo("Receiving data...");
        final IConsoleManager consoleManager = ConsolePlugin.getDefault()
                .getConsoleManager();

        while (true) {
            // Each pass of the outer loop issues a new receive request.
            final Future<ByteBuffer> futureData = client.receiveRaw();

            ByteBuffer data = null;
            // On timeout the same future is awaited again. Each 5-second timeout or interrupt is a
            // chance to check for termination.
            while (data == null) {
                try {
                    data = futureData.get(timeout, TimeUnit.SECONDS);
                    // Empty buffers are skipped.
                    if (data.remaining() != 0) {
                        logInfo(data.remaining() + " bytes received");

                        // display data on console
                        if (outputEnabled) {
                            // While output is disabled, received data is discarded, not buffered.
                            consoleOutputStream.write(data.array(), 0,
                                    data.remaining());

                            // bring console to the top
                            consoleManager.showConsoleView(this);
                        }
                    }
                } catch (final InterruptedException e) {
                    // disconnect() interrupts this thread. The check leaves the loop only if the
                    // client has an exception or termination was signalled; otherwise the wait
                    // resumes.
                    checkReceiverThreadTermination();
                } catch (final TimeoutException e) {
                    checkReceiverThreadTermination();
                }
            }
        }
    }

    /**
     * Function to check whether NotificationThread for receiver has been
     * terminated by disconnect() or an exception has arisen while receiving
     * data from System Console agent
     */
    private void checkReceiverThreadTermination() throws ExecutionException {
        // before entering wait, check if exception occurred
        if (client.getException() != null) {
            // The client's exception is checked first, so a real failure is reported ahead of the
            // plain termination signal.
            throw new ExecutionException(client.getException());
        }
        // check if we can terminate (will signal that disconnect() has been
        // called)
        if (receiverThread.isCanTerminate()) {
            // An ExecutionException with a null cause serves only to leave doReceive's endless
            // loop.
            throw new ExecutionException(null);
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
}
