/*
 * Checks the conditions the jobs depend on, each test starting its own server only when it needs
 * one, or a plain socket that plays the server. The records folder is a JVM-wide system property,
 * so every test that connects sets it first, through StandIn.before() or directly; the after
 * method stops the client, the interpreter and any server the test started.
 */
package com.torrazo.sbt4e.tests;

import static com.torrazo.sbt4e.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.ConnectionProperties;
import com.torrazo.sbt4e.systemconsole.ConnectionPropertyLabelProvider;
import com.torrazo.sbt4e.systemconsole.GetServicePathsProgress;
import com.torrazo.sbt4e.systemconsole.SimpleTCLInterpreter;
import com.torrazo.sbt4e.systemconsole.SystemConsoleAccessException;
import com.torrazo.sbt4e.systemconsole.SystemConsoleClient;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.ServiceType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleMasterService;
import com.torrazo.sbt4e.systemconsole.SystemConsoleTCLException;

/** The rules the System Console jobs rest on: connecting, errors, the marker fallback, addresses. */
public class SystemConsoleRulesTest {
	private final SystemConsoleClient client = new SystemConsoleClient();
	private final SimpleTCLInterpreter interp = new SimpleTCLInterpreter();
	private final SystemConsoleCommand command = new SystemConsoleCommand(client, interp);
	private StandIn standIn;

	@After
	public void close() throws Exception {
		client.close();
		interp.stop();
		if (standIn != null) {
			standIn.after();
		}
	}

	/**
	 * Either exception type counts; only the start of the message is compared, so text after it
	 * may vary.
	 */
	private void assertConnectRefused(String message) {
		try {
			command.connect();
			fail();
		} catch (SystemConsoleAccessException | SystemConsoleTCLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void connectNeedsPublishedRecordAndSameVersion() throws Exception {
		// An empty folder holds no record, so the client has no server to find.
		System.setProperty("jtag.records.dir", Files.createTempDirectory("none").toString());
		assertConnectRefused("Unable to connect to JTAG Server");
		// The extra line sets version 1.1 after the example board is sourced, so the server
		// reports a version other than the required one.
		standIn = new StandIn("set version 1.1");
		standIn.before();
		assertConnectRefused("Unable to get required System Console version 1.0");
	}

	@Test
	public void tclErrorsAndAddressChecks() throws Exception {
		standIn = new StandIn("");
		standIn.before();
		command.connect();
		try {
			command.designLoad("/no/such/design");
			fail();
		} catch (SystemConsoleTCLException e) {
			assertEquals("Cannot find a design in /no/such/design", e.getMessage());
		}
		SystemConsoleMasterService master = new SystemConsoleMasterService(client, interp, StandIn.CPU);
		master.claim(null, null);
		// -1 and 2^32 fall outside the unsigned 32-bit range and are refused with
		// IllegalArgumentException on the client side, not as a Tcl error.
		for (long address : new long[] { -1, 0x100000000L }) {
			try {
				master.read32(address, 1);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		try {
			// 0xfffffffc is the last aligned word in range, so it passes the client check and the
			// server rejects it with a Tcl error naming the address in hex.
			master.read32(0xfffffffcL, 1);
			fail();
		} catch (SystemConsoleTCLException e) {
			assertEquals("Address 0xfffffffc is not mapped", e.getMessage());
		}
	}

	/** Replies split over reads or joined in one read reach their own commands; a large raw write arrives whole. */
	@Test
	public void repliesAcrossReadsAndLargeWrites() throws Exception {
		// Port 0 picks a free port; binding to loopback keeps the peer local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		File records = Files.createTempDirectory("peer").toFile();
		// A record in the form the client looks for, naming this port, makes connect open a socket
		// to it.
		Files.writeString(new File(records, "peer.record").toPath(), "SYSTEMCONSOLE " + server.getLocalPort());
		System.setProperty("jtag.records.dir", records.getPath());
		client.connect();
		Socket peer = server.accept();
		// One connection is all that is needed, so the listening socket is closed once it has been
		// accepted.
		server.close();
		// All three commands are queued before any reply exists, so each reply must be matched to
		// its command by order.
		Future<String> first = client.sendCommand("a\n");
		Future<String> second = client.sendCommand("b\n");
		Future<String> third = client.sendCommand("c\n");
		OutputStream out = peer.getOutputStream();
		// The first reply ends at its return line and the tcl> line after it belongs to no reply;
		// the third is cut inside its return line.
		out.write("puts stdout {x}\nreturn \"1\"\ntcl>\nreturn \"2\"\nputs stdout {y}\nreturn \"".getBytes());
		out.flush();
		// The pause makes the rest of the third reply arrive in a separate read.
		Thread.sleep(300);
		out.write("3\"\n".getBytes());
		assertEquals("puts stdout {x}\nreturn \"1\"\n", first.get(5, TimeUnit.SECONDS));
		assertEquals("return \"2\"\n", second.get(5, TimeUnit.SECONDS));
		assertEquals("puts stdout {y}\nreturn \"3\"\n", third.get(5, TimeUnit.SECONDS));

		// 32 << 20 is 33,554,432 bytes.
		int size = 32 << 20;
		InputStream in = peer.getInputStream();
		CompletableFuture<Long> received = CompletableFuture.supplyAsync(() -> {
			long count = 0;
			try {
				peer.setSoTimeout(2000);
				// Reads until end of stream or until the two-second timeout throws, counting every
				// byte the peer received.
				for (int n; (n = in.read(new byte[65536])) > 0;) {
					count += n;
				}
			} catch (Exception e) {
				// no more bytes
			}
			return count;
		});
		client.sendRaw(ByteBuffer.allocate(size));
		// The 6 extra bytes are "a\nb\nc\n", the three commands sent earlier and never read off
		// this socket, so the total is 33,554,438.
		assertEquals(Long.valueOf(6 + size), received.get(30, TimeUnit.SECONDS));
		peer.close();
	}

	@Test
	public void connectionIconIsSharedNotMadePerRow() {
		ConnectionPropertyLabelProvider labels = new ConnectionPropertyLabelProvider();
		// Both calls run on the UI thread; the very same Image object must come back each time.
		assertSame(ui(() -> labels.getColumnImage(null, 0)), ui(() -> labels.getColumnImage(null, 0)));
	}

	@Test
	public void markerInfoFallbackWithoutNodeInfo() throws Exception {
		// With node_info set to 0 on the server, every property down to the instance name must
		// still be filled.
		standIn = new StandIn("set node_info 0");
		standIn.before();
		GetServicePathsProgress progress = new GetServicePathsProgress(ServiceType.BYTESTREAM, null, false);
		progress.run(new NullProgressMonitor());
		ConnectionProperties uart = progress.getConnections(ConnectionProperties.SLDType.JTAG_UART).get(0);
		assertEquals(List.of(StandIn.UART, "USB-Blaster [USB-0]", "EP4CE22", "1", "0", "example_sys:inst|jtag_uart_0"),
				List.of(uart.getPath(), uart.getCableName(), uart.getDeviceName(), uart.getDeviceIndex(), uart.getInstanceId(), uart.getInstanceName()));
	}

	@Test
	public void servicePathsProgressReportsAccessError() throws Exception {
		System.setProperty("jtag.records.dir", Files.createTempDirectory("none").toString());
		try {
			// With no record, the access error from connecting reaches the caller wrapped in
			// InvocationTargetException.
			new GetServicePathsProgress(ServiceType.PROCESSOR, null, false).run(new NullProgressMonitor());
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getTargetException() instanceof SystemConsoleAccessException);
		}
	}
}
