package com.torrazo.sbt4e.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The error paths of the launches and of the automatic configuration. */
public class LaunchErrorsTest {
	private static IProject project;
	private StandIn standIn;

	@BeforeClass
	public static void importProject() throws Exception {
		project = Workbench.importExample("hello_world");
	}

	@After
	public void cleanUp() throws Exception {
		LaunchTest.cleanUp(standIn);
		standIn.after();
	}

	/**
	 * before and after are called directly because a class rule would give every test the same
	 * board.
	 */
	private void start(String boardTcl) throws Exception {
		standIn = new StandIn(boardTcl);
		standIn.before();
	}

	/** The status of the CoreException that the call ends with. */
	private static IStatus failure(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (CoreException e) {
			return e.getStatus();
		} catch (RuntimeException e) {
			if (e.getCause() instanceof CoreException) {
				return ((CoreException) e.getCause()).getStatus();
			}
			throw e;
		}
		// Reaching this line means the call did not fail, which fails the test. The return only
		// satisfies the compiler.
		fail();
		return null;
	}

	@Test
	public void hardwareLaunchStopsOnWrongBoardOrPath() throws Exception {
		// The board's System ID has the ELF's base address 0x00011000 and timestamp 1765800000 but
		// unique ID 0x1. The ELF expects 0xc0ffee42, so only the unique ID check fails.
		start("set sysid {0x00011000 0x1 1765800000}");
		ILaunchConfigurationWorkingCopy configuration = LaunchTest.tabConfiguration(project);
		IStatus status = failure(() -> configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor()));
		assertEquals("System ID unique ID mismatch, expected 0xc0ffee42 but got 0x1", status.getMessage());
		// The System ID still mismatches, yet the error now names the path, so the processor path
		// is resolved before the System ID is read. The top-level message is generic, and the
		// detail is in the status exception.
		configuration.setAttribute("processorPath", "/devices/none");
		status = failure(() -> configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor()));
		assertEquals("Error occured while communicating with System Console", status.getMessage());
		assertEquals("No matching processor service path found for /devices/none", status.getException().getMessage());
	}

	@Test
	public void automaticConfigurationNeedsElfAndSinglePaths() throws Exception {
		// Adds a second processor, nios2_1, with its marker. Two processor service paths then
		// exist, and the automatic configuration cannot pick one.
		start("lappend services processor $cpu/nios2_1\nlappend markers $cpu/nios2_1 {FULL_HPATH example_sys:inst|nios2_1}");
		IStatus status = failure(() -> LaunchTest.createConfiguration(project));
		assertEquals("Unable to automatically populate processor service path. Please select in launch configuration.", status.getMessage());
		// A project with no ELF at all. It is created only when absent, since the workspace
		// persists across tests and other classes make it too.
		IProject plain = project.getWorkspace().getRoot().getProject("plain");
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		status = failure(() -> LaunchTest.createConfiguration(plain));
		assertEquals("Project does not have an ELF file. Please make sure project has been built successfully.", status.getMessage());
	}

	@Test
	public void modelsimLaunchFailsWithMake() throws Exception {
		// Default board. The failure comes from make, because the SPD file does not exist.
		start("");
		ILaunchConfigurationWorkingCopy configuration = MainTabsTest.newConfiguration(MainTabsTest.MODELSIM);
		configuration.setAttribute("project", "hello_world");
		configuration.setAttribute("elfFile", "hello_world.elf");
		configuration.setAttribute("spdFile", "/no/such.spd");
		configuration.setAttribute("modelsimPath", "/opt/modelsim");
		IStatus status = failure(() -> configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor()));
		// The pattern must match the whole message. " +" allows one or more spaces before the
		// return code, which is 2 here.
		assertTrue(status.getMessage(), status.getMessage().matches(
				"Failed Executing: make sim SPD=/no/such.spd ELF=hello_world.elf ENABLE_VSIM_GUI=1 VSIM_DIR='/opt/modelsim' +return code: 2"));
	}
}
