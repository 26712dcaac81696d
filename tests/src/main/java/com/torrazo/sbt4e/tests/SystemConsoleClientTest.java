/*
 * Runs the client library against one server process shared by the whole class, started by the
 * class rule before the first test and stopped after the last. Each test gets its own client and
 * interpreter, closed afterwards. The first test drives the command, processor and master wrappers
 * in order (connect, load a design, claim, stop, download a generated ELF, reset, run, read back)
 * and then checks the server log for the order of the processor steps; the second reads paths and
 * connection properties through the progress job alone.
 */
package com.torrazo.sbt4e.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.ConnectionProperties;
import com.torrazo.sbt4e.systemconsole.GetServicePathsProgress;
import com.torrazo.sbt4e.systemconsole.SimpleTCLInterpreter;
import com.torrazo.sbt4e.systemconsole.SystemConsoleClient;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.AccessType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.ServiceType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleMasterService;
import com.torrazo.sbt4e.systemconsole.SystemConsoleProcessorService;

/** The client library against the System Console stand-in. */
public class SystemConsoleClientTest {
	@ClassRule
	public static final StandIn standIn = new StandIn("");
	private final SystemConsoleClient client = new SystemConsoleClient();
	private final SimpleTCLInterpreter interp = new SimpleTCLInterpreter();

	@After
	public void close() throws Exception {
		client.close();
		interp.stop();
	}

	/** An ELF32 file with one loadable segment holding the words at the address. */
	static File elf(int address, int... words) throws Exception {
		// A 52-byte header, one 32-byte program header at 52, then the data at 84; two words give
		// a buffer of 84 + 8 = 92 bytes.
		ByteBuffer b = ByteBuffer.allocate(84 + 4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		// ELF magic, then class 1 (32-bit) and data encoding 1 (little-endian), matching the
		// buffer's byte order.
		b.putInt(0x464c457f).put((byte) 1).put((byte) 1);
		// Program header table offset 52, entry size 32 and one entry.
		b.putInt(0x1c, 52).putShort(0x2a, (short) 32).putShort(0x2c, (short) 1);
		b.position(52);
		// A loadable segment: type 1, file offset 84, virtual and physical address, then file and
		// memory size both equal to the data length.
		b.putInt(1).putInt(84).putInt(address).putInt(address).putInt(4 * words.length).putInt(4 * words.length);
		b.position(84);
		for (int word : words) {
			b.putInt(word);
		}
		File file = File.createTempFile("program", ".elf");
		Files.write(file.toPath(), b.array());
		return file;
	}

	@Test
	public void commandsServicesAndMemoryWork() throws Exception {
		SystemConsoleCommand command = new SystemConsoleCommand(client, interp);
		command.connect();
		command.refreshConnections();
		File design = Files.createTempDirectory("quartus").toFile();
		// The loaded design is expected back as a path built from the folder's name.
		assertEquals("/designs/" + design.getName(), command.designLoad(design.getPath()));
		assertEquals(List.of(StandIn.UART), command.getServicePaths(ServiceType.BYTESTREAM));
		assertEquals("USB-Blaster [USB-0]", command.markerGetInfo("/devices/EP4CE22@1#USB-0").get("JTAG_CABLE_NAME"));
		assertEquals("nios2_oci", command.markerNodeInfo(StandIn.CPU).get("TYPE_NAME"));

		SystemConsoleProcessorService processor = new SystemConsoleProcessorService(client, interp, StandIn.CPU);
		// The processor is claimed exclusively before stop, download, reset and run.
		processor.claim(null, AccessType.EXCLUSIVE);
		processor.stop();
		processor.downloadElf(elf(0x100, 0xdeadbeef, 0x01020304).getPath());
		processor.reset();
		processor.run();
		SystemConsoleMasterService master = new SystemConsoleMasterService(client, interp, StandIn.CPU);
		master.claim(null, null);
		// Words come back little-endian, so 0xdeadbeef at 0x100 gives the halves 0xbeef, 0xdead
		// and the bytes 0xef, 0xbe; the expected lists also fix the element types as Long, Integer
		// and Short, since equals compares boxed types.
		assertEquals(List.of(0xdeadbeefL, 0x01020304L), master.read32(0x100, 2));
		assertEquals(List.of(0xbeef, 0xdead), master.read16(0x100, 2));
		assertEquals(List.of((short) 0xef, (short) 0xbe), master.read8(0x100, 2));
		// 0x11000 lies outside the downloaded segment (0x100 to 0x107), so this word comes from
		// the board the server loads.
		assertEquals(List.of(0xc0ffee42L), master.read32(0x11000, 1));
		master.close();
		processor.close();
		String log = standIn.log();
		// Only relative order is checked: stop before download, reset before run.
		assertTrue(log, log.indexOf(": stopped") < log.indexOf(": downloaded") && log.indexOf(": reset") < log.indexOf(": running"));
	}

	@Test
	public void servicePathsProgressListsConnectionProperties() throws Exception {
		// No client of the test is passed in; the job finds the server through the records
		// property that the class rule set.
		GetServicePathsProgress progress = new GetServicePathsProgress(ServiceType.PROCESSOR, null, true);
		progress.run(new NullProgressMonitor());
		assertEquals(List.of(StandIn.CPU), progress.getPaths());
		ConnectionProperties cpu = progress.getConnections(ConnectionProperties.SLDType.NIOS2_OCI).get(0);
		// Property indexes 0 to 4 hold cable name, device name, device index, instance id and
		// instance name, in that order.
		assertEquals(List.of("USB-Blaster [USB-0]", "EP4CE22", "1", "0", "example_sys:inst|nios2_0"),
				List.of(cpu.getProperty(0), cpu.getProperty(1), cpu.getProperty(2), cpu.getProperty(3), cpu.getProperty(4)));
		// Asking for processor paths yields no JTAG UART connections.
		assertTrue(progress.getConnections(ConnectionProperties.SLDType.JTAG_UART).isEmpty());
	}
}
