/*
 * Stand-in for the maker's command line library: starts commands, or runs them to their end and
 * collects their standard output and return code.
 */
package com.torrazo.sbtgui.core.commandline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Executor implements IExecutor {

	public Process getProcess(IExecutable executable) throws IOException {
		return ((Executable) executable).start();
	}

	@Override
	public IResult exec(IExecutable executable, boolean verbose) {
		int returnCode;
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		try {
			Process process = getProcess(executable);
			process.getOutputStream().close();
			Thread stderr = new Thread(() -> drain(process.getErrorStream(), verbose ? System.out : new ByteArrayOutputStream()));
			stderr.start();
			drain(process.getInputStream(), stdout);
			returnCode = process.waitFor();
			stderr.join();
		} catch (IOException | InterruptedException e) {
			returnCode = -1;
		}
		if (verbose) {
			System.out.println(executable.getCommand() + "\n" + stdout + "return code: " + returnCode);
		}
		String output = stdout.toString();
		int code = returnCode;
		return new IResult() {
			@Override
			public int getReturnCode() {
				return code;
			}

			@Override
			public String getStdout() {
				return output;
			}
		};
	}

	private static void drain(InputStream in, OutputStream out) {
		try (InputStream input = in) {
			input.transferTo(out);
		} catch (IOException e) {
			// the process went away
		}
	}
}
