/*
 * Stand-in for System Console, the Tcl server that drives the JTAG chain, and for the board behind
 * it: serves its text protocol on a loopback port, one JTcl interpreter per connection, over the
 * simulated board that a board file describes, and publishes its record where
 * StandaloneAJIRecordFinder looks (jtag.records.dir / JTAG_RECORDS_DIR).
 *
 * usage: java -cp ... stubs.systemconsole.SystemConsoleServer board.tcl
 */
package stubs.systemconsole;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SystemConsoleServer {

	public static void main(String[] args) throws Exception {
		Board board = new Board(new File(args[0]));
		ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String dir = System.getProperty("jtag.records.dir", System.getenv("JTAG_RECORDS_DIR"));
		File record = new File(dir, "systemconsole-" + ProcessHandle.current().pid() + ".record");
		File partial = new File(dir, record.getName() + ".part");
		record.getParentFile().mkdirs();
		Files.write(partial.toPath(), ("SYSTEMCONSOLE " + serverSocket.getLocalPort() + "\n").getBytes());
		Files.move(partial.toPath(), record.toPath(), StandardCopyOption.ATOMIC_MOVE);
		Runtime.getRuntime().addShutdownHook(new Thread(record::delete));
		System.out.println("System Console stand-in on port " + serverSocket.getLocalPort() + ", record " + record);
		while (true) {
			Socket socket = serverSocket.accept();
			new Thread(new Session(socket, board), "session " + socket.getPort()).start();
		}
	}
}
