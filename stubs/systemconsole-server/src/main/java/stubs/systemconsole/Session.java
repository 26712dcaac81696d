/*
 * Part of the System Console stand-in: one client connection. Each command line is evaluated in
 * this connection's JTcl interpreter; the reply is the command's output as "puts stdout {...}"
 * lines, then one "return \"...\"" or "error \"...\"" line. After enable_binary_protocol the
 * connection carries raw bytes, which the JTAG UART echoes back.
 */
package stubs.systemconsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class Session implements Runnable {
	private final Socket socket;
	private final Board board;
	private final StringBuilder output = new StringBuilder();
	private Interp interp;
	private boolean raw;
	private boolean exit;

	Session(Socket socket, Board board) {
		this.socket = socket;
		this.board = board;
	}

	@Override
	public void run() {
		try (Socket s = socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			System.out.println("[" + socket.getPort() + "] opened");
			interp = new Interp();
			createCommands();
			interp.eval("package provide systemconsole " + board.version);
			StringBuilder command = new StringBuilder();
			String line;
			while (!exit && !raw && (line = readLine(in)) != null) {
				System.out.println("[" + socket.getPort() + "] " + line.trim());
				command.append(line);
				if (!Interp.commandComplete(command.toString())) {
					out.write("# Multi-line command\n".getBytes(StandardCharsets.ISO_8859_1));
					continue;
				}
				out.write(evaluate(command.toString()).getBytes(StandardCharsets.ISO_8859_1));
				command.setLength(0);
			}
			byte[] buffer = new byte[4096];
			int read;
			while (raw && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException | TclException e) {
			System.out.println("[" + socket.getPort() + "] " + e);
		} finally {
			board.closeAll(this);
			interp.dispose();
			System.out.println("[" + socket.getPort() + "] closed");
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			line.write(c);
			if (c == '\n') {
				break;
			}
		}
		return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private String evaluate(String command) {
		output.setLength(0);
		String reply;
		try {
			interp.eval(command);
			reply = "return \"" + escape(interp.getResult().toString()) + "\"\n";
		} catch (TclException e) {
			reply = "error \"" + escape(interp.getResult().toString()) + "\"\n";
		}
		return output + reply;
	}

	static String escape(String s) {
		StringBuilder escaped = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\n') {
				escaped.append("\\n");
			} else if (c == '\r') {
				escaped.append("\\r");
			} else {
				escaped.append("\\\"$[]{}".indexOf(c) >= 0 ? "\\" : "").append(c);
			}
		}
		return escaped.toString();
	}

	private static TclObject list(List<String> strings) throws TclException {
		TclObject list = TclList.newInstance();
		for (String string : strings) {
			TclList.append(null, list, TclString.newInstance(string));
		}
		return list;
	}

	private void command(String name, int args, Command command) {
		interp.createCommand(name, (interp, argv) -> {
			if (argv.length < args + 1) {
				throw new TclException(interp, "wrong # args: should be \"" + name + "\" with " + args + " arguments");
			}
			try {
				command.cmdProc(interp, argv);
			} catch (TclException e) {
				if (e.getMessage() != null) {
					interp.setResult(e.getMessage());
				}
				throw e;
			}
		});
	}

	private void processor(String name, String state) {
		command(name, 1, (interp, argv) -> board.setProcessorState(board.claimed(this, "processor", argv[1].toString()), state));
	}

	private void read(String name, int width) {
		command(name, 3, (interp, argv) -> {
			board.claimed(this, "master", argv[1].toString());
			interp.setResult(list(board.read(Long.decode(argv[2].toString()), Integer.parseInt(argv[3].toString()), width)));
		});
	}

	private void createCommands() {
		// Unlike Tcl's puts, any channel is reported as stdout, only the last argument is kept and
		// -nonewline is ignored, so every call adds one line.
		command("puts", 1, (interp, argv) -> {
			TclObject line = TclList.newInstance();
			TclList.append(interp, line, TclString.newInstance("puts"));
			TclList.append(interp, line, TclString.newInstance("stdout"));
			TclList.append(interp, line, argv[argv.length - 1]);
			output.append(line).append('\n');
		});
		// Unlike Tcl's exit, this ends only this connection, after its reply is written.
		command("exit", 0, (interp, argv) -> exit = true);
		// Does nothing but clear the result; no connections are rescanned.
		command("refresh_connections", 0, (interp, argv) -> interp.resetResult());
		// Only checks that the folder exists and names the design after it; nothing inside it is
		// read.
		command("design_load", 1, (interp, argv) -> {
			File dir = new File(argv[1].toString());
			if (!dir.isDirectory()) {
				throw new TclException(interp, "Cannot find a design in " + dir);
			}
			interp.setResult("/designs/" + dir.getName());
		});
		command("get_service_paths", 1, (interp, argv) -> interp.setResult(list(board.servicePaths(argv[1].toString()))));
		command("marker_get_info", 1, (interp, argv) -> interp.setResult(list(board.markers(argv[1].toString()))));
		command("marker_node_info", 1, (interp, argv) -> interp.setResult(list(board.nodeInfo(argv[1].toString()))));
		command("claim_service", 2, (interp, argv) -> interp.setResult(board.claim(this, argv[1].toString(), argv[2].toString())));
		command("close_service", 2, (interp, argv) -> board.close(this, argv[1].toString(), argv[2].toString()));
		processor("processor_stop", "stopped");
		processor("processor_run", "running");
		processor("processor_reset", "reset");
		command("processor_download_elf", 2, (interp, argv) -> board.downloadElf(board.claimed(this, "processor", argv[1].toString()), argv[2].toString()));
		read("master_read_8", 1);
		read("master_read_16", 2);
		read("master_read_32", 4);
		command("enable_binary_protocol", 1, (interp, argv) -> {
			board.claimed(this, "bytestream", argv[1].toString());
			raw = true;
			interp.setResult("OK");
		});
	}
}
