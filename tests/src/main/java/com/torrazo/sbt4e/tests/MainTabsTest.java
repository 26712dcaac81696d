/*
 * Builds the Main tab of each launch type the way the Run Configurations dialog does, from the
 * type's registered tab group, and places it in a test shell. The tests drive its fields on the UI
 * thread through the Workbench widget helpers. Buttons that open dialogs are clicked
 * asynchronously while StandIn presses the dialog's OK. The tests then read back the filled
 * fields, the error and warning messages, and the attributes that performApply writes. Rows of the
 * cases tables are applied in order, each on top of the earlier rows, so a row's expected message
 * depends on every row before it.
 */
package com.torrazo.sbt4e.tests;

import static com.torrazo.sbt4e.tests.Workbench.DISPLAY;
import static com.torrazo.sbt4e.tests.Workbench.after;
import static com.torrazo.sbt4e.tests.Workbench.checkBox;
import static com.torrazo.sbt4e.tests.Workbench.click;
import static com.torrazo.sbt4e.tests.Workbench.getText;
import static com.torrazo.sbt4e.tests.Workbench.setText;
import static com.torrazo.sbt4e.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.torrazo.sbt4e.systemconsole.ConnectionListSelectionDialog;

/** The Main tabs of the two launch types, as the Run Configurations dialog makes them. */
@SuppressWarnings("restriction")
public class MainTabsTest {
	/**
	 * Launch configuration type IDs. newConfiguration names a new configuration after the last
	 * segment, for example Nios2HardwareLaunch.
	 */
	static final String HARDWARE = "com.torrazo.sbt4e.launch.hardware.Nios2HardwareLaunch";
	static final String MODELSIM = "com.torrazo.sbt4e.launch.modelsim.Nios2ModelsimLaunch";

	@ClassRule
	public static final StandIn standIn = new StandIn("");
	private static IProject project;
	/**
	 * JUnit makes a new instance per test, so this starts null in each test. mainTab reuses it for
	 * a second tab, and close disposes it.
	 */
	private Shell shell;

	@BeforeClass
	public static void importProject() throws Exception {
		project = Workbench.importExample("hello_world");
	}

	@After
	public void close() {
		ui(() -> {
			shell.dispose();
			return null;
		});
	}

	static ILaunchConfigurationWorkingCopy newConfiguration(String typeId) throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(typeId);
		// A null container keeps the working copy local, and it is not stored until doSave.
		return type.newInstance(null, typeId.substring(typeId.lastIndexOf('.') + 1));
	}

	/** The Main tab of the type's registered tab group, shown in a shell and initialized from the configuration. */
	private ILaunchConfigurationTab mainTab(ILaunchConfigurationWorkingCopy configuration, boolean defaults) {
		return ui(() -> {
			ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(configuration.getType(), "run");
			// The tabs are created with no dialog, and index 0 is taken as the Main tab.
			group.createTabs(null, "run");
			ILaunchConfigurationTab tab = group.getTabs()[0];
			if (shell == null || shell.isDisposed()) {
				shell = new Shell(DISPLAY);
				shell.setLayout(new FillLayout());
			}
			// setDefaults runs before createControl and initializeFrom, so the shown fields start
			// from the defaults. A reopened tab skips it and shows only what was saved.
			if (defaults) {
				tab.setDefaults(configuration);
			}
			tab.createControl(shell);
			tab.initializeFrom(configuration);
			return tab;
		});
	}

	private static Composite control(ILaunchConfigurationTab tab) {
		return (Composite) tab.getControl();
	}

	private static String error(ILaunchConfigurationTab tab, ILaunchConfigurationWorkingCopy configuration) {
		// Null when isValid accepts the configuration, otherwise the tab's error message.
		return ui(() -> tab.isValid(configuration) ? null : tab.getErrorMessage());
	}

	/** Presses a button whose handler opens a dialog, then the dialog's OK. */
	private static void pressThenOk(Composite c, String label, Class<?> dialog) throws Exception {
		// The click runs asynchronously because the dialog it opens blocks that runnable. The
		// button is the control that Workbench.after finds two steps after the label.
		DISPLAY.asyncExec(() -> click((Button) after(c, label, 2)));
		StandIn.press(dialog, "OK");
		// An empty UI runnable that runs only after the click handler has returned, so the fields
		// are filled when read.
		ui(() -> null);
	}

	@Test
	public void hardwareTabPicksProjectElfAndConnections() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration(HARDWARE);
		ILaunchConfigurationTab tab = mainTab(configuration, true);
		Composite c = control(tab);
		assertEquals("Project not specified", error(tab, configuration));

		// Picking hello_world fills in the ELF file and the three System ID fields from that ELF.
		pressThenOk(c, "Project:", ElementListSelectionDialog.class);
		assertEquals("hello_world", ui(() -> getText(c, "Project:")));
		assertEquals("hello_world.elf", ui(() -> getText(c, "ELF file:")));
		assertEquals("0x11000 0xc0ffee42 1765800000",
				ui(() -> getText(c, "Base address:") + " " + getText(c, "Unique ID:") + " " + getText(c, "Timestamp:")));
		assertEquals("No processor connection specified", error(tab, configuration));

		pressThenOk(c, "Processor:", ConnectionListSelectionDialog.class);
		assertEquals(StandIn.CPU, ui(() -> getText(c, "Processor:")));
		assertEquals("No JTAG UART connection specified", error(tab, configuration));
		pressThenOk(c, "JTAG UART:", ConnectionListSelectionDialog.class);
		assertNull(error(tab, configuration));
		assertNull(tab.getMessage());

		ui(() -> {
			tab.performApply(configuration);
			return null;
		});
		assertEquals(StandIn.UART, configuration.getAttribute("bytestreamPath", ""));
		assertEquals("hello_world", configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
		// The device index comes from the chosen processor connection.
		assertEquals("1", configuration.getAttribute("processorDeviceIndex", ""));
		// After a save, a tab reopened without defaults must show the saved processor and ELF.
		Composite reopened = control(mainTab(configuration.doSave().getWorkingCopy(), false));
		assertEquals(StandIn.CPU + " hello_world.elf", ui(() -> getText(reopened, "Processor:") + " " + getText(reopened, "ELF file:")));
	}

	@Test
	public void runConfigurationsDialogShowsTheSavedElf() throws Exception {
		// make builds a second ELF in the project directory, and the refresh lets the workspace
		// see it.
		new ProcessBuilder("make", "-s", "ELF=second.elf").directory(project.getLocation().toFile()).start().waitFor();
		project.refreshLocal(IProject.DEPTH_ONE, null);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration(HARDWARE);
		configuration.setAttribute("project", "hello_world");
		configuration.setAttribute("elfFile", "second.elf");
		ILaunchConfiguration saved = configuration.doSave();
		// Opening the dialog blocks its runnable, so it is queued, and the dialog's shell is
		// searched for below.
		DISPLAY.asyncExec(() -> DebugUITools.openLaunchConfigurationDialogOnGroup(DISPLAY.getActiveShell(),
				new StructuredSelection(saved), IDebugUIConstants.ID_RUN_LAUNCH_GROUP));
		// Polls up to 100 times 100 ms for a Run Configurations shell that already shows the ELF
		// file field.
		for (int i = 0; i < 100 && shell == null; i++) {
			Thread.sleep(100);
			shell = ui(() -> {
				for (Shell each : DISPLAY.getShells()) {
					if (each.getData() instanceof LaunchConfigurationsDialog && after(each, "ELF file:", 1) != null) {
						return each;
					}
				}
				return null;
			});
		}
		// The dialog must show the saved second.elf, not a default ELF, and showing it must leave
		// the saved attribute unchanged.
		assertEquals("second.elf", ui(() -> getText(shell, "ELF file:")));
		assertEquals("second.elf", saved.getAttribute("elfFile", ""));
		// The dialog is closed through its Window, which is the shell's data.
		ui(() -> ((Window) shell.getData()).close());
	}

	@Test
	public void hardwareTabValidation() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration(HARDWARE);
		configuration.setAttribute("project", "hello_world");
		configuration.setAttribute("processorPath", StandIn.CPU);
		// With an empty bytestream path, the error becomes the missing JTAG UART once the ELF is
		// valid.
		configuration.setAttribute("bytestreamPath", "");
		ILaunchConfigurationTab tab = mainTab(configuration, false);
		Composite c = control(tab);
		// A text file with an .elf name, which the tab reports as an invalid ELF.
		project.getFile("bad.elf").create(new ByteArrayInputStream("not an ELF".getBytes()), true, null);
		// Rows keep their effects. The ELF becomes valid, the JTAG UART is set, then the base
		// address and unique ID are broken and repaired. The last three rows empty the timestamp,
		// the base address and the unique ID in turn, each on top of the earlier blanks.
		String[][] cases = {
				{ "ELF file:", "missing.elf", "ELF file does not exist" },
				{ "ELF file:", "bad.elf", "ELF file is invalid" },
				{ "ELF file:", "hello_world.elf", "No JTAG UART connection specified" },
				{ "JTAG UART:", StandIn.UART, null },
				{ "Base address:", "zz", "System ID base address is invalid" },
				{ "Base address:", "0x11000", null },
				{ "Unique ID:", "-1", "System ID unique ID is invalid" },
				{ "Timestamp:", "", "ELF file does not contain System ID timestamp, please disable System ID checks" },
				{ "Base address:", "", "ELF file does not contain System ID base address, please disable System ID checks" },
				{ "Unique ID:", "", "ELF file does not contain System ID values, please disable System ID checks" } };
		for (String[] each : cases) {
			ui(() -> {
				setText(c, each[0], each[1]);
				return null;
			});
			String message = error(tab, configuration);
			// Only the first line of a message is compared, and the row's value serves as the
			// assertion message.
			assertEquals(each[1], each[2], message == null ? null : message.split("\n")[0]);
		}
		// a disabled check's empty value is not read: timestamp check alone, then unique ID check alone, then none
		ui(() -> {
			setText(c, "Base address:", "0x11000");
			setText(c, "Timestamp:", "1");
			click(checkBox(c, "Check unique ID"));
			return null;
		});
		assertNull(error(tab, configuration));
		ui(() -> {
			setText(c, "Unique ID:", "0x1");
			setText(c, "Timestamp:", "");
			click(checkBox(c, "Check unique ID"));
			click(checkBox(c, "Check timestamp"));
			return null;
		});
		assertNull(error(tab, configuration));
		ui(() -> {
			setText(c, "Base address:", "");
			setText(c, "Unique ID:", "");
			click(checkBox(c, "Check unique ID"));
			return null;
		});
		assertNull(error(tab, configuration));
		assertNull(tab.getMessage());
	}

	@Test
	public void hardwareTabWarnsAboutQuartusDirectory() throws Exception {
		File dir = project.getLocation().toFile();
		// Builds three ELFs with different Quartus project directories: a path that does not
		// exist, the project directory, which holds no SOF or JDI file, and a copy whose
		// .quartus_project_dir section objcopy strips.
		new ProcessBuilder("make", "-s", "ELF=elsewhere.elf", "QUARTUS_PROJECT_DIR=/no/such/dir").directory(dir).start().waitFor();
		new ProcessBuilder("make", "-s", "ELF=nosof.elf", "QUARTUS_PROJECT_DIR=" + dir).directory(dir).start().waitFor();
		new ProcessBuilder("objcopy", "--remove-section", ".quartus_project_dir", "hello_world.elf", "nodir.elf").directory(dir).start().waitFor();
		project.refreshLocal(IProject.DEPTH_ONE, null);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration(HARDWARE);
		configuration.setAttribute("project", "hello_world");
		configuration.setAttribute("processorPath", StandIn.CPU);
		// With connectToConsole false, the empty JTAG UART path is no error, so only the warning
		// is seen.
		configuration.setAttribute("connectToConsole", false);
		ILaunchConfigurationTab tab = mainTab(configuration, false);
		String[][] cases = { { "elsewhere.elf", "WARNING: Quartus project directory \"/no/such/dir\" is not a directory." },
				{ "nosof.elf", "WARNING: Unable to locate SOF or JDI file in Quartus project directory \"" + dir + "\"." },
				{ "nodir.elf", "WARNING: Quartus project directory is invalid." } };
		for (String[] each : cases) {
			ui(() -> {
				setText(control(tab), "ELF file:", each[0]);
				return null;
			});
			// Warnings leave the tab valid. They come through getMessage and are compared by
			// prefix.
			assertNull(error(tab, configuration));
			assertTrue(tab.getMessage(), tab.getMessage().startsWith(each[1]));
		}
	}

	@Test
	public void modelsimTabDefaultsAndValidation() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration(MODELSIM);
		configuration.setAttribute("project", "hello_world");
		ILaunchConfigurationTab tab = mainTab(configuration, false);
		Composite c = control(tab);
		ui(() -> {
			// Choosing the ELF fills in the SPD file from the project's quartus directory and the
			// ModelSim path from QUARTUS_ROOTDIR.
			setText(c, "ELF file:", "hello_world.elf");
			return null;
		});
		String modelsim = new File(System.getenv("QUARTUS_ROOTDIR"), "../modelsim_ase/linuxaloem").getCanonicalPath();
		assertEquals(project.getLocation() + "/quartus/example_sys_tb.spd", ui(() -> getText(c, "SPD file:")));
		assertEquals(modelsim, ui(() -> getText(c, "Modelsim path:")));
		assertNull(error(tab, configuration));

		// Rows apply in order. The SPD file is missing, then empty, then valid again, before the
		// ModelSim path is broken twice. The last row leaves the project directory, which has no
		// vsim.
		String[][] cases = { { "SPD file:", "/no/such.spd", "SPD file does not exist" },
				{ "SPD file:", "", "SPD file not specified" },
				{ "SPD file:", project.getLocation() + "/quartus/example_sys_tb.spd", null },
				{ "Modelsim path:", "/no/such/dir", "ModelSim path does not exist" },
				{ "Modelsim path:", project.getLocation().toString(), "Executable file \"vsim\" does not exist in ModelSim path" } };
		ui(() -> {
			// Clicking the box clears it, so the typed SPD and ModelSim values are the ones
			// validated and stored.
			click(checkBox(c, "Use default options"));
			return null;
		});
		for (String[] each : cases) {
			ui(() -> {
				setText(c, each[0], each[1]);
				return null;
			});
			assertEquals(each[1], each[2], error(tab, configuration));
		}
		// performApply stores the fields even while the tab shows an error, giving useDefault
		// false and the last ModelSim path.
		ui(() -> {
			tab.performApply(configuration);
			return null;
		});
		assertEquals(false, configuration.getAttribute("useDefault", true));
		assertEquals(project.getLocation().toString(), configuration.getAttribute("modelsimPath", ""));
	}
}
