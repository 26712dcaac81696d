package com.torrazo.sbt4e.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.ConnectionProperties;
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
		System.setProperty("jtag.records.dir", Files.createTempDirectory("none").toString());
		assertConnectRefused("Unable to connect to JTAG Server");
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
		for (long address : new long[] { -1, 0x100000000L }) {
			try {
				master.read32(address, 1);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		try {
			master.read32(0xfffffffcL, 1);
			fail();
		} catch (SystemConsoleTCLException e) {
			assertEquals("Address 0xfffffffc is not mapped", e.getMessage());
		}
	}

	@Test
	public void markerInfoFallbackWithoutNodeInfo() throws Exception {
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
			new GetServicePathsProgress(ServiceType.PROCESSOR, null, false).run(new NullProgressMonitor());
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getTargetException() instanceof SystemConsoleAccessException);
		}
	}
}
