package com.torrazo.sbt4e.tests;

import static com.torrazo.sbt4e.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.torrazo.sbt4e.launch.BuildProgress;
import com.torrazo.sbt4e.launch.LaunchUtils;
import com.torrazo.sbt4e.launch.sourcelookup.Nios2GnuSourceLookupDirector;
import com.torrazo.sbt4e.systemconsole.JtagUartConsole;

/** The launches, the automatic configuration, build-and-find, source lookup. */
public class LaunchTest {
	@ClassRule
	public static final StandIn standIn = new StandIn("");
	static IProject project;
	private final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();

	@BeforeClass
	public static void importProject() throws Exception {
		project = Workbench.importExample("hello_world");
	}

	@After
	public void cleanUp() throws Exception {
		cleanUp(standIn);
	}

	/** Ends and removes every launch, console and launch configuration. */
	static void cleanUp(StandIn standIn) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches()) {
			launch.terminate();
			manager.removeLaunch(launch);
		}
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console instanceof JtagUartConsole) {
				((JtagUartConsole) console).disconnect();
			}
		}
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(ConsolePlugin.getDefault().getConsoleManager().getConsoles());
		// Configurations are deleted so the next test's automatic configuration and BuildProgress
		// see only their own.
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations()) {
			configuration.delete();
		}
		standIn.waitForClosedConnections();
	}

	static ILaunchConfiguration createConfiguration(IProject project) {
		// Runs on the UI thread in run mode. With the default board it fills in the project, ELF,
		// processor and JTAG UART paths.
		return ui(() -> LaunchUtils.createLaunchConfiguration(project, ILaunchManager.RUN_MODE));
	}

	/** The automatic configuration with what the Main tab adds: the Quartus directory and the processor's connection. */
	static ILaunchConfigurationWorkingCopy tabConfiguration(IProject project) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = createConfiguration(project).getWorkingCopy();
		configuration.setAttribute("quartusProjectDir", project.getLocation() + "/quartus");
		configuration.setAttribute("processorCableName", "USB-Blaster [USB-0]");
		configuration.setAttribute("processorDeviceIndex", "1");
		configuration.setAttribute("processorInstanceId", "0");
		return configuration;
	}

	/** The names of the commands the server got since the log had the given length. */
	private String serverCommands(int since) throws Exception {
		StringBuilder commands = new StringBuilder();
		// Only the log after index since is read, so commands from earlier tests are ignored.
		for (String line : standIn.log().substring(since).split("\n")) {
			// Command lines start with [n] and a word. The session opened and closed notices are
			// skipped.
			if (line.matches("\\[\\d+\\] \\w+.*") && !line.contains("opened") && !line.contains("closed")) {
				// Keeps only the command name and drops a leading "set var [ " wrapper. For
				// example, "[2] set p [ claim_service processor ..." gives claim_service, and "[2]
				// processor_run $p" gives processor_run. Each name is followed by a space.
				commands.append(line.replaceFirst("\\[\\d+\\] (set \\w+ \\[ )?(\\w+).*", "$2")).append(' ');
			}
		}
		return commands.toString();
	}

	@Test
	public void createLaunchConfigurationTakesTheOnlyPaths() throws Exception {
		ILaunchConfiguration configuration = createConfiguration(project);
		// The automatic configuration must be stored in the launch manager, not just returned.
		assertTrue(Arrays.asList(manager.getLaunchConfigurations()).contains(configuration));
		// The default board has a single processor and a single JTAG UART, so both paths are
		// filled in.
		assertEquals(List.of("hello_world", "hello_world.elf", StandIn.CPU, StandIn.UART),
				List.of(configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""), configuration.getAttribute("elfFile", ""),
						configuration.getAttribute("processorPath", ""), configuration.getAttribute("bytestreamPath", "")));
		assertTrue(configuration.getAttribute("connectToConsole", false));
	}

	@Test
	public void hardwareRunLoadsChecksAndRuns() throws Exception {
		ILaunchConfiguration configuration = tabConfiguration(project).doSave();
		int since = standIn.log().length();
		ILaunch launch = configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		String commands = serverCommands(since);
		// The order matters: design load, stop, ELF download, System ID read with master_read_32,
		// binary protocol for the UART, reset, run, then closing the service. Each .* lets other
		// commands sit in between.
		assertTrue(commands, commands.matches("package design_load .*processor_stop processor_download_elf .*master_read_32 .*"
				+ "enable_binary_protocol processor_reset processor_run close_service "));
		assertEquals(1, launch.getProcesses().length);
		assertTrue(launch.getProcesses()[0].getLabel().startsWith("hello_world.elf"));
		JtagUartConsole console = (JtagUartConsole) ConsolePlugin.getDefault().getConsoleManager().getConsoles()[0];
		console.getInputStream().appendData("echo me\n");
		assertTrue(StandIn.waitFor(console, "echo me").contains("echo me"));

		// Source lookup puts the default container first, then a mapping container whose three
		// mappings lead from toolchain build paths to its src tree. A build-gcc path to move.h
		// resolves to bits/move.h in the gcc-4.9 sources.
		assertTrue(launch.getSourceLocator() instanceof Nios2GnuSourceLookupDirector);
		ISourceContainer[] containers = ((ISourceLookupDirector) launch.getSourceLocator()).getSourceContainers();
		assertTrue(containers[0] instanceof DefaultSourceContainer);
		assertEquals(3, ((MappingSourceContainer) containers[1]).getSourceContainers().length);
		String kit = System.getenv("SOPC_KIT_NIOS2") + "/bin/gnu/";
		Object header = containers[1].findSourceElements(kit + "build-gcc.nios2-elf.x86_64-pc-linux-gnu/nios2-elf/mno-hw-mul/libstdc++-v3/include/move.h")[0];
		assertEquals(new File(kit + "src/gcc-4.9/libstdc++-v3/include/bits/move.h"), ((LocalFileStorage) header).getFile());
		// The third container finds printf.c by its bare name in the newlib sources.
		assertEquals(new File(kit + "src/newlib-2.2/newlib/libc/stdio/printf.c"), ((LocalFileStorage) containers[2].findSourceElements("printf.c")[0]).getFile());

		launch.terminate();
		// The console stops some time after terminate. This polls up to 50 times 100 ms, five
		// seconds in all.
		for (int i = 0; i < 50 && console.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(console.isRunning());
	}

	@Test
	public void hardwareDebugStartsGdbServerAndSession() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = tabConfiguration(project);
		// Stop at main makes the debugger set a temporary breakpoint at main, which shows in the
		// target name below.
		configuration.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", true);
		int since = standIn.log().length();
		ILaunch launch = configuration.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		String commands = serverCommands(since);
		// In debug mode the ELF is loaded, but the launch itself never sends processor_run.
		assertTrue(commands, commands.contains("processor_stop processor_download_elf") && !commands.contains("processor_run"));
		// The first process is the GDB server. Its console shows the nios2-download command line
		// and the listening notice.
		IProcess gdbServer = launch.getProcesses()[0];
		String output = StandIn.waitFor((TextConsole) DebugUITools.getConsole(gdbServer), "GDB: \n");
		// The port is read from the saved configuration, so the launch must have written the port
		// chosen by --tcpport=auto back into it.
		String port = configuration.getOriginal().getAttribute("com.torrazo.sbtgui.launch.REMOTE_PORT", "");
		assertEquals("nios2-download --cable=USB-Blaster [USB-0] --device=1 --instance=0 --tcpport=auto\n"
				+ "Listening on port " + port + " for connection from GDB: \n", output);
		assertTrue(launch.getDebugTarget().getName(), launch.getDebugTarget().getName().endsWith("(running, temporary breakpoint at main)"));
		launch.terminate();
		// Polls up to five seconds for the GDB server process to end.
		for (int i = 0; i < 50 && !gdbServer.isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertTrue(gdbServer.isTerminated());
	}

	@Test
	public void buildProgressFindsTheProjectsConfigurations() throws Exception {
		ILaunchConfiguration configuration = createConfiguration(project);
		// A copy pointing at the project "other" must not be found. Only configurations whose
		// project attribute is hello_world are returned.
		ILaunchConfigurationWorkingCopy other = configuration.copy("other");
		other.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "other");
		other.doSave();
		BuildProgress progress = new BuildProgress(project);
		progress.run(new NullProgressMonitor());
		assertEquals(List.of(configuration), progress.getLaunchConfigurations());
	}

	@Test
	public void modelsimLaunchRunsMakeSim() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = MainTabsTest.newConfiguration(MainTabsTest.MODELSIM);
		String spd = project.getLocation() + "/quartus/example_sys_tb.spd";
		configuration.setAttribute("project", "hello_world");
		configuration.setAttribute("elfFile", "hello_world.elf");
		configuration.setAttribute("spdFile", spd);
		// The ModelSim path must name the existing install derived from QUARTUS_ROOTDIR.
		configuration.setAttribute("modelsimPath", new File(System.getenv("QUARTUS_ROOTDIR"), "../modelsim_ase/linuxaloem").getCanonicalPath());
		configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		// The ModelSim run leaves a transcript in the project directory. Its do command must name
		// the SPD file and the ELF.
		File transcript = project.getLocation().append("transcript").toFile();
		assertTrue(Files.readString(transcript.toPath()).contains("-do run " + spd + " hello_world.elf"));
	}
}
