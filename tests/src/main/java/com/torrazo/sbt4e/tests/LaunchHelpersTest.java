/*
 * Tests three launch helpers inside the workbench: the property tester through the core
 * expressions framework, the ElfQueryModel, and LaunchUtils' choice of default ELF. The
 * ElfQueryModel reads the CPU, stdio devices, thread model, flags and system name from an ELF and
 * derives the SPD and ModelSim paths. The hello_world and choices example projects come from
 * Workbench.importExample. A plain project with no nature and no ELF is the negative case. write
 * creates or overwrites files, so reruns in the same workspace still work.
 */
package com.torrazo.sbt4e.tests;

import static com.torrazo.sbt4e.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.torrazo.sbt4e.launch.ElfQueryModel;
import com.torrazo.sbt4e.launch.LaunchUtils;

/** The property tester, and the rules of the ELF query model and of the ELF choice. */
public class LaunchHelpersTest {

	/**
	 * Evaluates a property in the com.torrazo.sbt4e.launch namespace, with no arguments, on the UI
	 * thread, and lets the tester's plug-in be activated. Only TRUE counts, so both FALSE and
	 * NOT_LOADED give false.
	 */
	private static boolean test(String property, Object receiver, Object expected) {
		// The receiver becomes the context's default variable, which is what TestExpression tests.
		EvaluationContext context = new EvaluationContext(null, receiver);
		context.setAllowPluginActivation(true);
		return ui(() -> new TestExpression("com.torrazo.sbt4e.launch", property, null, expected, true).evaluate(context) == EvaluationResult.TRUE);
	}

	private static IProject plainProject() throws Exception {
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		return plain;
	}

	/**
	 * Overwrites the file when it already exists, because projects persist between tests.
	 * force=true lets either write go ahead when the resource is out of sync with the disk.
	 */
	private static IFile write(IProject project, String name, String content) throws Exception {
		IFile file = project.getFile(name);
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(content.getBytes()), true, null);
		}
		return file;
	}

	@Test
	public void propertyTesterAnswersThroughExpressions() throws Exception {
		IProject nios = Workbench.importExample("hello_world");
		IProject plain = plainProject();
		// The Nios II example passes both project checks, and the plain project fails them.
		assertTrue(test("isNios2Project", nios, null));
		assertFalse(test("isNios2Project", plain, null));
		assertTrue(test("isCProject", nios, null));
		assertFalse(test("isCProject", plain, null));
		// CoreModel turns the ELF into a CDT element, which is the receiver the executable testers
		// are given. A Makefile is not executable.
		Object binary = CoreModel.getDefault().create(nios.getFile("hello_world.elf"));
		assertTrue(test("isExecutable", binary, null));
		assertTrue(test("isNios2Executable", binary, null));
		assertFalse(test("isExecutable", nios.getFile("Makefile"), null));
		// After the switch to the Debug perspective, isPerspective answers true for its ID and
		// false for the Resource perspective's.
		ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective",
				PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
		assertTrue(test("isPerspective", nios, "org.eclipse.debug.ui.DebugPerspective"));
		assertFalse(test("isPerspective", nios, "org.eclipse.ui.resourcePerspective"));
	}

	@Test
	public void elfQueryModelParsesAndResets() throws Exception {
		IProject nios = Workbench.importExample("hello_world");
		String location = nios.getLocation().toString();
		ElfQueryModel model = new ElfQueryModel();
		model.setElfFile("hello_world.elf", location);
		// All eight values joined with spaces: CPU nios2_0, jtag_uart_0 for stdout, stdin and
		// stderr, the hal thread model, profiling and simulation off, and system example_sys.
		assertEquals("nios2_0 jtag_uart_0 jtag_uart_0 jtag_uart_0 hal false false example_sys",
				String.join(" ", model.getElfCpuName(), model.getElfStdoutDevice(), model.getElfStdinDevice(), model.getElfStderrDevice(),
						model.getElfThreadModel(), model.getElfProfilingEnabled().toString(), model.getElfSimulationEnabled().toString(),
						model.getElfSystemName()));
		// The SPD path is built from the project location and the system name, giving
		// quartus/example_sys_tb.spd.
		assertEquals(new File(location, "quartus/example_sys_tb.spd"), model.getSpdPath());
		// The ModelSim path is derived from QUARTUS_ROOTDIR and compared in canonical form.
		assertEquals(new File(System.getenv("QUARTUS_ROOTDIR"), "../modelsim_ase/linuxaloem").getCanonicalFile(), model.getModelSimPath());

		// A text file with an .elf name fails to parse. The error flag is set, and the values and
		// derived paths from the earlier ELF are cleared rather than kept.
		write(nios, "text.elf", "not an ELF");
		model.setElfFile("text.elf", location);
		assertTrue(model.isElfFileHasError());
		assertNull(model.getElfCpuName());
		assertNull(model.getSpdPath());
		model.reset();
		assertFalse(model.isElfFileHasError());
		assertNull(model.getElfFile());
	}

	@Test
	public void elfChoiceFollowsMakeThenMakefileThenFirst() throws Exception {
		IProject project = Workbench.importExample("choices");
		ElfQueryModel model = new ElfQueryModel();
		// With an empty a.elf beside hello_world.elf there are two candidates, and the default is
		// still hello_world.elf.
		write(project, "a.elf", "");
		assertEquals("hello_world.elf", LaunchUtils.discoverElfFilesAndGetDefaultSelection(project, model, false));
		assertEquals(2, model.getElfFiles().size());
		// With the flag true, the RUN_ON_HDL_SIMULATOR_ variant is chosen. With it false, the
		// plain name stays the default.
		write(project, "RUN_ON_HDL_SIMULATOR_hello_world.elf", "");
		assertEquals("RUN_ON_HDL_SIMULATOR_hello_world.elf", LaunchUtils.discoverElfFilesAndGetDefaultSelection(project, model, true));
		assertEquals("hello_world.elf", LaunchUtils.discoverElfFilesAndGetDefaultSelection(project, model, false));
		// This Makefile names a.elf but makes print-elf-name fail, so the choice must come from
		// its ELF := line.
		write(project, "Makefile", "ELF := a.elf\nprint-elf-name:\n\tfalse\n");
		assertEquals("a.elf", LaunchUtils.discoverElfFilesAndGetDefaultSelection(project, model, false));
		// ELF names a file that does not exist, so the default falls back to the first of
		// getElfNames.
		write(project, "Makefile", "ELF = none.elf\n");
		assertEquals(LaunchUtils.getElfNames(project).get(0), LaunchUtils.discoverElfFilesAndGetDefaultSelection(project, model, false));
		// A project without ELF files has no default, so the result is null.
		assertNull(LaunchUtils.discoverElfFilesAndGetDefaultSelection(plainProject(), model, false));
	}
}
