package com.torrazo.sbt4e.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a class to provide a minimal Process implementation.
 */
public class DummyProcess extends Process {
	/**
	 * Stands in for a Process with no real child. Every stream blocks or accepts writes until
	 * destroy is called.
	 */
	private volatile boolean terminated = false;
	private final DummyOutputStream out = new DummyOutputStream();
	private final DummyInputStream in = new DummyInputStream();
	private final DummyInputStream err = new DummyInputStream();
	// Used for polling sleep time.
	private final static int POLL_RESOLUTION = 100;

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public InputStream getErrorStream() {
		return err;
	}

	@Override
	public int waitFor() throws InterruptedException {

	    // Poll until we are dead
		while (!terminated) {
			Thread.sleep(POLL_RESOLUTION);
		}
		return 0; // return is unused
	}

	@Override
	public int exitValue() {
		if (!terminated)
		{
			throw new IllegalThreadStateException(
					"Process is still active");
		}
		return 0; // return is unused
	}

	@Override
	public void destroy() {
		// A second destroy is a no-op.
		if (terminated)
			return;

		// Tell all of the streams to throw exceptions
		in.isDead = true;
		out.isDead = true;
		err.isDead = true;

		// Finally, terminate the Process
		terminated = true;
	}

	class DummyInputStream extends InputStream
	{
		volatile boolean isDead = false;
		/**
		 * Never returns data. It blocks until destroy, then throws IOException. Interrupts are
		 * swallowed, so only destroy releases a reader.
		 */
		public int read() throws IOException
		{
			while (!isDead)
			{
				try
				{
					// Stay alive until we are destroyed
					Thread.sleep(POLL_RESOLUTION);
				} catch (InterruptedException e)
				{
					// Stay alive!!
				}
			}

			// If we were destroyed, tell the user we are broke
			throw new IOException();
		}
	}

	class DummyOutputStream extends OutputStream
	{
		volatile boolean isDead = false;
		public void write(int b) throws IOException
		{
			// Writes are discarded until destroy, and fail after it.
			if (isDead)
			{
				// If we were destroyed, then throw an error
				throw new IOException();
			}
		}
	}
}
