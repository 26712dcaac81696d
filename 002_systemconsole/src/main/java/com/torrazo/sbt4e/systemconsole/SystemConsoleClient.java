/*
 * Runs a line-based command protocol over a local TCP socket, with one background receiver thread
 * turning the byte stream into results for futures. connect looks up the port in the published
 * JTAG records, opens the channel and starts the receiver. sendCommand and receiveRaw each append
 * a Response to a shared FIFO queue, and the receiver completes the queue head each time a reply
 * ends, so replies are matched to requests purely by order. The mode field decides whether
 * received bytes are parsed as text lines or handed whole to a raw request. The first exception
 * that stops the receiver is kept in fail and handed to the next timed future that checks it.
 */
package com.torrazo.sbt4e.systemconsole;

import com.torrazo.systemconsole.lightclient.IJtagRecord;
import com.torrazo.systemconsole.lightclient.StandaloneAJIRecordFinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class SystemConsoleClient
{
	/**
	 * Decides how the receiver thread treats incoming bytes. It switches to a response's nextMode
	 * once that text reply completes with a return line.
	 */
	enum Mode
	{
		TEXT, BINARY, RAW
	};

	/**
	 * Applies to each text future; raw futures from receiveRaw carry no timeout.
	 */
	private final int singleResponseTimeoutMillis;
	/**
	 * Used both as the selector wait and as the raw-request poll; a select that returns no keys
	 * within this time leads only to a termination check.
	 */
	private final int checkTerminationTimeoutMillis = 5000;

	/**
	 * Pending requests in send order; the receiver removes the head for each completed text reply
	 * or raw chunk, so the order of adds must match the order in which the server answers.
	 */
	private final LinkedBlockingQueue<Response> responses =
			new LinkedBlockingQueue<Response>();
	/**
	 * Holds only the first receiver failure, since compareAndSet leaves an earlier one in place;
	 * TimedSimpleFuture.push takes and clears it.
	 */
	private final AtomicReference<Exception> fail =
		new AtomicReference<Exception>();

	private SocketChannel socketChannel;
	private final boolean debug = true;
	private NotificationThread receiverThread;
	/**
	 * Kept so that a receiver thread created by a later connect is given every listener registered
	 * before it.
	 */
	private List<ThreadListener> threadListeners = new LinkedList<ThreadListener>();
	/**
	 * Changed only by the receiver thread when a return line completes a reply; starts as TEXT.
	 */
	private Mode mode = Mode.TEXT;

	public SystemConsoleClient()
	{
		// Default of 30 seconds per text reply.
		this.singleResponseTimeoutMillis = 30000;
	}

	public SystemConsoleClient(int singleResponseTimeoutSeconds)
	{
		// Converted to milliseconds, e.g. 10 becomes 10000.
		this.singleResponseTimeoutMillis = singleResponseTimeoutSeconds * 1000;
	}

	private NotificationThread newReceiverThread()
	{
		return new NotificationThread()
		{
			@Override
			public void doRun()
			{
				try
				{
					doReceiveThread();
				}
				catch (Exception e)
				{
					logError(e.getMessage(), e);
					// The message is logged in every case, but only the first failure is stored.
					fail.compareAndSet(null, e);
				}
			}
		};
	}

	/**
	 * The stored list takes each listener once; a receiver thread that already exists is also
	 * given it directly.
	 */
	public void addListener(ThreadListener listener)
	{
		if (!threadListeners.contains(listener))
		{
			threadListeners.add(listener);
		}

		if (receiverThread != null)
		{
			receiverThread.addListener(listener);
		}
	}

	public void removeListener(ThreadListener listener)
	{
		threadListeners.remove(listener);

		if (receiverThread != null)
		{
			receiverThread.removeListener(listener);
		}
	}

	/**
	 * Sends cmd unchanged, so the caller supplies any trailing newline, as
	 * SystemConsoleCommand.buildCommand does. The future completes with every line of the reply,
	 * including the final return or error line, and nextMode takes effect only when that final
	 * line is a return line.
	 */
	public Future<String> sendCommand(String cmd, Mode nextMode) throws IOException
	{
		if (!isConnected())
		{
			throw new IOException("Not yet connected to System Console");
		}

		// Queued before the write, so a fast reply always finds its Response.
		SimpleFuture<String> response =
				new TimedSimpleFuture<String>(String.class, singleResponseTimeoutMillis);
		responses.add(new Response(cmd, response, nextMode));

		// Encoded with the platform default charset.
		byte[] bytes = cmd.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		buffer.flip();
		// The receiver makes the channel non-blocking, so a write may take only part of the buffer
		while (buffer.hasRemaining())
		{
			socketChannel.write(buffer);
		}

		return response;
	}

	public Future<String> sendCommand(String cmd) throws IOException
	{
		return sendCommand(cmd, Mode.TEXT);
	}
	
	/**
	 * Writes until the caller's buffer is drained, advancing its position; unlike sendCommand it
	 * neither checks the connection nor queues a Response.
	 */
	public void sendRaw(ByteBuffer data) throws IOException
	{
		while (data.hasRemaining())
		{
			socketChannel.write(data);
		}
	}

	/**
	 * Only queues a request; the receiver completes it with the remaining bytes of a read taken
	 * while mode is RAW.
	 */
	public Future<ByteBuffer> receiveRaw()
	{
		SimpleFuture<ByteBuffer> response = new SimpleFuture<ByteBuffer>();
		responses.add(new Response("(raw)", response, Mode.RAW));
		return response;
	}

	/**
	 * Returns 0 when no console record is published, which connect treats as not found; otherwise
	 * the first number of the first record.
	 */
	public int getServerPort()
	{
		List<IJtagRecord> records = StandaloneAJIRecordFinder.getPublishedRecords(IJtagRecord.Type.SYSTEMCONSOLE);

		if (records == null || records.isEmpty())
		{
			return 0;
		}

		IJtagRecord record = records.get(0);

		return record.getNumbers()[0]; // SOCKET port number
	}

	/**
	 * Synchronized and a no-op while connected. The receiver thread is built and given the
	 * listeners first, but started only after the socket opens, so a failed lookup or connect
	 * leaves the new thread unstarted.
	 */
	public synchronized void connect() throws SystemConsoleAccessException
	{
		if (isConnected())
		{
			return; // already connected
		}

		receiverThread = newReceiverThread();
		receiverThread.setName("SystemConsoleClient Receiver Thread");
		for (ThreadListener listener: threadListeners)
		{
			receiverThread.addListener(listener);
		}

		int port = getServerPort();
		if (port == 0)
		{
			SystemConsoleAccessException exception = new SystemConsoleAccessException("Unable to connect to JTAG Server. Please kill and restart System Console from Eclipse menu: Nios II -> System Console.");
			logError(exception.getMessage(), exception);
			throw exception;
		}
		
		logInfo("Connecting to System Console on port " + port);
		try
		{
			// SocketChannel.open with an address connects in blocking mode, so finishConnect
			// returns at once; the receiver later switches the channel to non-blocking.
			socketChannel = SocketChannel.open(new InetSocketAddress("localhost", port));
			socketChannel.finishConnect();
		}
		catch (IOException e)
		{
			SystemConsoleAccessException exception = new SystemConsoleAccessException("Unable to connect to System Console. Please start System Console from Eclipse menu: Nios II -> System Console.", e);
			logError(exception.getMessage(), exception);
			throw exception;
		}

		receiverThread.start();
	}

	/**
	 * Closing the channel makes isConnected false, which ends the receiver's loops; the interrupt
	 * wakes it from a blocking select or a raw-request poll.
	 */
	public synchronized void close() throws IOException
	{
		if (socketChannel != null)
		{
			socketChannel.close();
		}
		if (receiverThread != null)
		{
			// Interrupt the receiver thread
			receiverThread.interrupt();
		}
	}

	/**
	 * False before connect and after close; true only while a channel exists and reports
	 * connected.
	 */
	public boolean isConnected()
	{
		if (socketChannel != null && socketChannel.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * First failure of the receiver thread, or null; it reads null again once a timed future has
	 * taken it.
	 */
	public Exception getException()
	{
		return fail.get();
	}

	public Mode getMode()
	{
		return mode;
	}

	/**
	 * Loops until the channel stops being connected: each select wakes for a readable channel or
	 * after 5 s, and each read of up to 16384 bytes is consumed byte by byte in TEXT mode or
	 * handed out in one piece in RAW mode. fullResponse and partialResponse outlive a single read,
	 * so a line or reply split across reads is joined. Any exception ends the thread and reaches
	 * fail through doRun.
	 */
	private void doReceiveThread() throws IOException,
		SystemConsoleAccessException, SystemConsoleTCLException
	{
		ByteBuffer buff = ByteBuffer.allocate(16384);
		StringBuilder fullResponse = new StringBuilder();
		StringBuilder partialResponse = new StringBuilder();

		Selector selector = Selector.open();
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, SelectionKey.OP_READ);

		while (socketChannel.isConnected())
		{
			int numKeys = selector.select(checkTerminationTimeoutMillis);
			if (numKeys == 0)
			{
				checkReceiverThreadTermination();
			}
			else
			{
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				while (!selectedKeys.isEmpty())
				{
					// Keys are taken one at a time and removed from the selected set, since the
					// selector does not clear that set itself.
					SelectionKey key = selectedKeys.iterator().next();
					selectedKeys.remove(key);
					SelectableChannel channel = key.channel();
					if (channel == socketChannel)
					{
						// clear before the read and flip after it leave exactly the bytes just
						// read between position and limit.
						buff.clear();
						int bytesRead = socketChannel.read(buff);
						buff.flip();

						boolean responseComplete = false;
						// Also left once close() is called, as RAW bytes no request takes would keep
						// the loop waiting
						while (buff.hasRemaining() && isConnected())
						{
							if (mode == Mode.TEXT)
							{
								char c = (char) buff.get();
								// skip the '\r' character
								if (c == '\r')
								{
									continue;
								}

								partialResponse.append(c);

								if (c == '\n')
								{
									String partialResp =
										partialResponse.toString();
									partialResponse.setLength(0);

									// The prompt line is dropped from the reply and does not end
									// it.
									if (partialResp.equals("tcl>\n"))
									{
										continue;
									}
									
									// a line after a complete response starts the next response
									if (responseComplete)
									{
										responseComplete = false;
									}

									fullResponse.append(partialResp);

									// For example, the line return "x" followed by a newline
									// completes a reply. Later lines in the same read belong to
									// the next reply in the queue.
									if ((partialResp.startsWith("return \"") && partialResp.endsWith("\"\n"))
										|| (partialResp.startsWith("error \"") && partialResp.endsWith("\"\n")))
									{
										responseComplete = true;
									}

									// A line starting with this marker ends a reply as well, even
									// without a return or error line.
									if (partialResp.startsWith("# Multi-line command"))
									{
										responseComplete = true;
									}

									if (responseComplete)
									{
										try
										{
											// Replies complete requests strictly in queue order;
											// an empty queue here means a reply with no request,
											// which ends the receiver thread.
											Response response = responses.remove();
											if (debug)
											{
												logInfo("Complete response received", fullResponse.toString(), response.getCmd());
											}

											SimpleFuture<String> textResponse = response.getResp(String.class);
											textResponse.set(fullResponse.toString());
											fullResponse.setLength(0);
											// The new mode applies to the rest of this buffer as
											// well, so bytes after the reply can go straight to a
											// RAW request. An error reply keeps the mode.
											if (partialResp.startsWith("return \""))
											{
												mode = response.nextMode;
											}
										}
										catch (NoSuchElementException e)
										{
											throw new SystemConsoleTCLException("There is no response in the queue waiting to be processed", e);
										}
									}
								}
							}
							else if (mode == Mode.RAW)
							{
								// Waits up to 5 s for a raw request, so receiveRaw may be called
								// after the data has already arrived.
								try
								{
									Response response =
										responses.poll(checkTerminationTimeoutMillis,
											TimeUnit.MILLISECONDS);
									if (response != null)
									{
										SimpleFuture<ByteBuffer> rawResponse =
											response.getResp(ByteBuffer.class);

										// Copies all remaining bytes of this read into one new
										// buffer, e.g. 100 bytes left after a return line become a
										// 100-byte result; the copy is needed because buff is
										// cleared and reused by the next read.
										ByteBuffer data =
											ByteBuffer.allocate(buff.remaining());
										data.put(buff);
										data.flip();

										rawResponse.set(data);
									}
									else
									{
										checkReceiverThreadTermination();
									}
								}
								catch (InterruptedException e)
								{
									checkReceiverThreadTermination();
								}
							}
							else
							{
								// binary not supported yet
								assert (mode == Mode.BINARY);
							}
						}

						if (bytesRead < 0)
						{
							// the server closed the connection, which ends the receiver thread; a
							// text response still being read is incomplete. A reply split over
							// several reads is completed by the next read.
							SystemConsoleTCLException e = new SystemConsoleTCLException("Response is incomplete: " + fullResponse.toString());
							selector.close();
							throw e;
						}
					}
				}
			}
		}
		// Reached once the channel no longer reports connected.
		selector.close();
	}

	private void checkReceiverThreadTermination() throws SystemConsoleAccessException
	{
		if (!receiverThread.isAlive())
		{
			// The receiver thread is done
			throw new SystemConsoleAccessException("Connection to System Console is closed");
		}
	}

	/**
	 * Logs one INFO status, or a MultiStatus with one child per submessage, through Activator.log
	 * under the plugin id.
	 */
	private void logInfo(String message, String... submessages)
	{
		if (submessages.length == 0)
		{
			IStatus status = new Status(IStatus.INFO, "com.torrazo.sbt4e.systemconsole", IStatus.INFO, message, null);
			Activator.log(status);
		}
		else
		{
			MultiStatus status = new MultiStatus("com.torrazo.sbt4e.systemconsole", IStatus.INFO, message, null);

			for (String submessage: submessages)
			{
				status.add(new Status(IStatus.INFO, "com.torrazo.sbt4e.systemconsole", IStatus.INFO, submessage, null));
			}

			Activator.log(status);
		}
	}

	/**
	 * Same shape as logInfo at ERROR level; the exception is attached only to the top status.
	 */
	private void logError(String message, Throwable exception, String... submessages)
	{
		if (submessages.length == 0)
		{
			IStatus status = new Status(IStatus.ERROR, "com.torrazo.sbt4e.systemconsole", IStatus.ERROR, message, exception);
			Activator.log(status);
		}
		else
		{
			MultiStatus status = new MultiStatus("com.torrazo.sbt4e.systemconsole", IStatus.ERROR, message, exception);

			for (String submessage: submessages)
			{
				status.add(new Status(IStatus.ERROR, "com.torrazo.sbt4e.systemconsole", IStatus.ERROR, submessage, null));
			}

			Activator.log(status);
		}
	}

	/**
	 * Fails once its deadline passes or once the receiver has recorded a failure; the deadline is
	 * fixed at construction, e.g. created at time T with 30000 it times out after T+30000 ms.
	 */
	public class TimedSimpleFuture<T> extends SimpleFuture<T>
	{
		private final long failAfterMillis;

		public TimedSimpleFuture(Class<T> clazz, int timeoutMillis)
		{
			this.failAfterMillis = System.currentTimeMillis() + timeoutMillis;
		}

		@Override
		protected long getPushInterval()
		{
			// 100 ms expressed in nanoseconds, 100000000.
			return TimeUnit.MILLISECONDS.toNanos(100);
		};

		@Override
		protected void push()
		{
			// getAndSet(null) hands a stored receiver failure to one future only, wrapped in a new
			// Exception.
			if (fail.get() != null)
			{
				setException(new Exception(fail.getAndSet(null)));
			}
			// Fails only once the current time is strictly past failAfterMillis.
			if (System.currentTimeMillis() - failAfterMillis > 0)
			{
				setException(new TimeoutException("timeout"));
			}
		}
	}

	/**
	 * One pending request: the command text, used only for logging, the future to complete, and
	 * the mode to enter after a successful text reply.
	 */
	static class Response
	{
		final String cmd;
		final SimpleFuture<?> resp;
		final Mode nextMode;

		Response(String cmd, SimpleFuture<?> resp, Mode nextMode)
		{
			this.cmd = cmd;
			this.resp = resp;
			this.nextMode = nextMode;
		}

		String getCmd()
		{
			return cmd;
		}

		/**
		 * clazz only fixes T; the cast is unchecked, so callers must ask for String for
		 * sendCommand requests and ByteBuffer for receiveRaw requests.
		 */
		@SuppressWarnings("unchecked")
		<T> SimpleFuture<T> getResp(Class<T> clazz)
		{
			return (SimpleFuture<T>) resp;
		}
	}
}
