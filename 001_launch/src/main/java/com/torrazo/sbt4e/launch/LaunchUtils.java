/*
 * Builds and saves a Nios II hardware launch configuration for a workspace project, filling in
 * defaults it discovers itself. createLaunchConfiguration first picks a default ELF from the
 * project's root .elf files, using a make query or a makefile fallback. It passes that ELF to an
 * ElfQueryModel and reads back the Quartus project directory, which drives discovery of the
 * processor service path and, when a stdout device exists, the bytestream path. A null from any of
 * these steps throws a CoreException before doSave, so no configuration is stored. The other
 * helpers list C projects without BSP or library natures and find the selected App project in the
 * workbench.
 */
package com.torrazo.sbt4e.launch;

import com.torrazo.sbt4e.launch.hardware.HardwareLaunchConfigurationModel;
import com.torrazo.sbt4e.systemconsole.ConnectionProperties;
import com.torrazo.sbt4e.systemconsole.ConnectionProperties.SLDType;
import com.torrazo.sbt4e.systemconsole.GetServicePathsProgress;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.ServiceType;
import com.torrazo.sbtgui.core.commandline.CommandBuilder;
import com.torrazo.sbtgui.core.commandline.Executor;
import com.torrazo.sbtgui.core.commandline.IExecutable;
import com.torrazo.sbtgui.core.commandline.IResult;
import com.torrazo.sbtgui.core.commandline.model.ICommandLine;
import com.torrazo.sbtgui.core.commandline.model.Nios2AppMakefile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LaunchUtils {

	/**
	 * members returns only the direct children of the project, so ELF files in subfolders are
	 * never listed. Paths are project-relative, and if the members cannot be read the error is
	 * logged and an empty list is returned.
	 */
	public static List<String> getElfNames(IProject project) {
		IResource[] elements = null;
		try {
			elements = project.members(false);
		} catch (CoreException e1) {
			Activator.logError("No ELF file found in project");
		}

		List<String> elfPaths = new ArrayList<String>();

		if (elements != null) {
			for (IResource element : elements) {
				String fileExtension = element.getFileExtension();
				// The check is case-sensitive, and getFileExtension gives null for names without a
				// dot, so "app.ELF" and "Makefile" are both skipped.
				if (fileExtension != null && fileExtension.equals("elf")) {
					elfPaths.add(element.getProjectRelativePath().toString());
				}
			}
			return elfPaths;
		} else {
			return elfPaths;
		}
	}

	/**
	 * Runs make in the project directory; discoverElfFilesAndGetDefaultSelection adds the
	 * print-elf-name option before executing it.
	 */
	static class GetElfNameCommandBuilder extends CommandBuilder {
		private static final String GET_ELF_NAME_FROM_MAKEFILE = "make";
		public static final String PRINT_ELFNAME = "print-elf-name";

		public GetElfNameCommandBuilder() {
			super(GET_ELF_NAME_FROM_MAKEFILE, true);
		}
	}

	/**
	 * Attributes are filled in a fixed order: project, ELF, processor path, console flag and
	 * bytestream path, then the fixed check, download, start and reset flags and the debugger. The
	 * ELF must be chosen first because the Quartus directory and stdout device are read back from
	 * elfQueryModel after setElfFile.
	 */
	public static ILaunchConfiguration createLaunchConfiguration(
			IProject project, String mode) throws CoreException,
			InvocationTargetException, InterruptedException {
		String projectName = project.getName();

		ILaunchConfigurationWorkingCopy wc = createNewLaunchConfigWorkingCopy(projectName);

		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME,
				projectName);

		wc.setAttribute(
				HardwareLaunchConfigurationModel.PROJECT_PROPERTY,
				projectName);

		// Set default ELF property
		ElfQueryModel elfQueryModel = new ElfQueryModel();
		String defaultElfFile = discoverElfFilesAndGetDefaultSelection(project,
				elfQueryModel, false);
		// A null result means the project has no location or no .elf file in its root.
		if (defaultElfFile == null) {
			throwCoreExceptionWithSingleStatus(
					"Project does not have an ELF file. Please make sure project has been built successfully.",
					null);
		}

		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
				defaultElfFile);

		wc.setAttribute(
				HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY,
				defaultElfFile);

		// setElfFile is only called when the chosen file exists in the project. Otherwise
		// quartusProjectDir and stdoutDevice are read from a model that has only been given the
		// file list.
		if (!defaultElfFile.isEmpty()) {
			IFile elfFile = project.getFile(defaultElfFile);
			if (elfFile.exists()) {
				IPath p = project.getLocation();
				elfQueryModel.setElfFile(defaultElfFile, p.toString());
			}
		}

		String quartusProjectDir = elfQueryModel.getElfQuartusProjectDir();

		// Opens a modal progress dialog; null here means zero or several matching Nios II
		// processors were found.
		String defaultProcessorPath = discoverServicePathsAndGetDefaultSelection(
				project, ServiceType.PROCESSOR, SLDType.NIOS2_OCI,
				quartusProjectDir);
		if (defaultProcessorPath == null) {
			throwCoreExceptionWithSingleStatus(
					"Unable to automatically populate processor service path. Please select in launch configuration.",
					null);
		}

		wc.setAttribute(
				HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY,
				defaultProcessorPath);

		String stdoutDevice = elfQueryModel.getElfStdoutDevice();

		// A null stdout device turns the console off. Otherwise exactly one JTAG UART bytestream
		// path is required, which runs a second discovery dialog.
		if (stdoutDevice == null) {
			// no console device, don't connect to console
			wc.setAttribute(
					HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY,
					false);
		} else {
			wc.setAttribute(
					HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY,
					true);

			// need to discover a default bytestream path
			String defaultBytestreamPath = discoverServicePathsAndGetDefaultSelection(
					project, ServiceType.BYTESTREAM, SLDType.JTAG_UART,
					quartusProjectDir);
			if (defaultBytestreamPath == null) {
				throwCoreExceptionWithSingleStatus(
						"Unable to automatically populate bytestream service path. Please select in launch configuration.",
						null);
			}

			wc.setAttribute(
					HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY,
					defaultBytestreamPath);
		}

		wc.setAttribute(
				HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY, true);
		wc.setAttribute(
				HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY, true);
		wc.setAttribute(
				HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY, true);
		wc.setAttribute(HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY,
				true);
		wc.setAttribute(
				HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY, true);
		wc.setAttribute(
				HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY, true);

		// Points CDT at the Nios II GDB debugger and sets the GDB init file attribute to an empty
		// string.
		wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_ID",
				"com.torrazo.debug.cdi.gdb.plugin.Nios2GdbCdiDebugger");
		wc.setAttribute(
				IMILaunchConfigurationConstants.ATTR_GDB_INIT, "");

		return wc.doSave();
	}

	/**
	 * The base name is "<project> Nios II Hardware configuration", or "New Nios II Hardware
	 * configuration" when projectName is null. generateLaunchConfigurationName changes it so it
	 * does not clash with an existing configuration. A null container makes this a local
	 * configuration.
	 */
	static ILaunchConfigurationWorkingCopy createNewLaunchConfigWorkingCopy(
			String projectName) throws CoreException {
		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		ILaunchConfigurationType launchConfigurationType = launchManager
				.getLaunchConfigurationType("com.torrazo.sbt4e.launch.hardware.Nios2HardwareLaunch");

		StringBuffer name = new StringBuffer();
		if (projectName != null) {
			name.append(projectName);
		} else {
			name.append("New");
		}
		name.append(" ");
		name.append("Nios II Hardware");
		name.append(" configuration");
		String uniqueName = launchManager.generateLaunchConfigurationName(name
				.toString());

		return launchConfigurationType.newInstance(null, uniqueName);
	}

	/**
	 * Uses an ERROR status with plug-in id com.torrazo.sbt4e.launch and code 0; this method never
	 * returns normally.
	 */
	static void throwCoreExceptionWithSingleStatus(String message,
			Throwable exception) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "com.torrazo.sbt4e.launch",
				0, message, exception);

		throw new CoreException(status);
	}

	/**
	 * Runs GetServicePathsProgress in a ProgressMonitorDialog that is forked and cancelable (both
	 * true) and blocks until it ends. It then returns the path of each connection of the requested
	 * SLD type. InterruptedException and InvocationTargetException from the dialog reach the
	 * caller.
	 */
	public static List<String> discoverServicePaths(IProject project,
			ServiceType service, SLDType sld, String quartusProjectDir)
			throws InvocationTargetException, InterruptedException {

		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);

		GetServicePathsProgress progress = new GetServicePathsProgress(service,
				quartusProjectDir, false);

		progressDialog.run(true, true, progress);

		List<ConnectionProperties> connections = progress
				.getConnections(sld);

		List<String> paths = new ArrayList<String>();
		for (ConnectionProperties connection : connections) {
			paths.add(connection.getPath());
		}

		return paths;
	}

	/**
	 * A path is returned only when discovery finds exactly one. For example, two JTAG UARTs give
	 * null, and the user must pick one in the launch configuration.
	 */
	public static String discoverServicePathsAndGetDefaultSelection(
			IProject project, ServiceType service, SLDType sld,
			String quartusProjectDir) throws InvocationTargetException,
			InterruptedException {

		List<String> paths = discoverServicePaths(project, service, sld,
				quartusProjectDir);

		if (paths.isEmpty()) {
			return null;
		} else if (paths.size() > 1) {
			// need to select... no default
			return null;
		}

		return paths.get(0);
	}

	/**
	 * Gets the expected ELF name from "make print-elf-name", falling back to the makefile's ELF
	 * value, then looks for an exact match among the root .elf files. With isModelsimLaunch, a
	 * file ending in "RUN_ON_HDL_SIMULATOR_<name>" is tried first. Apart from the null-location
	 * case, the model receives the file list before any return.
	 */
	public static String discoverElfFilesAndGetDefaultSelection(
			IProject project, ElfQueryModel elfQueryModel,
			boolean isModelsimLaunch) {
		IPath location = project.getLocation();
		// A project with no location gives null and leaves elfQueryModel untouched.
		if (location == null) {
			return null;
		}

		List<String> elfFiles = getElfNames(project);

		elfQueryModel.setElfFiles(elfFiles, project.getLocation().toString());

		if (elfFiles.size() == 0) {
			return null;
		}

		String elfName = null;

		GetElfNameCommandBuilder builder = new GetElfNameCommandBuilder();
		builder.addOption(GetElfNameCommandBuilder.PRINT_ELFNAME);
		File projectDir = project.getLocation().toFile();
		IExecutable executable = builder.toExecutable(projectDir);
		Executor executor = new Executor();
		IResult result = executor.exec(executable, false);
		// Stdout is used only after a zero exit code; the trim below removes the trailing newline.
		if (result.getReturnCode() == 0) {
			elfName = result.getStdout();
		}

		if (elfName == null) {
			// fallback to reading the makefile
			ICommandLine appMakefile = new Nios2AppMakefile(projectDir);
			// A failed load is only logged, and getValue is still called. If it returns null, both
			// name searches are skipped and the first-file fallback applies.
			if (!appMakefile.load()) {
				Activator.logError("Unable to read project settings");
			}
			elfName = appMakefile.getValue("ELF");
		}

		if (elfName != null) {
			elfName = elfName.trim();
			// find the elf
			if (isModelsimLaunch) {
				// For example, elfName "app.elf" selects "RUN_ON_HDL_SIMULATOR_app.elf" when that
				// file is present in the root.
				String modelsimElfName = "RUN_ON_HDL_SIMULATOR_" + elfName;
				for (String elf : elfFiles) {
					if (elf.endsWith(modelsimElfName))
						return elf;
				}
			}

			for (String elf : elfFiles) {
				// The name must match exactly, so "app.elf" matches neither "myapp.elf" nor
				// "RUN_ON_HDL_SIMULATOR_app.elf".
				if (elf.equals(elfName))
					return elf;
			}
		}

		// resort to returning first one on list if there is any
		if (elfFiles.size() > 0) {
			// With no match, for example a make name of main.elf and root files [a.elf, b.elf],
			// this returns a.elf, the first in members order.
			return elfFiles.get(0);
		}

		// no elf file found
		return null;
	}

	/**
	 * Keeps C model projects that have a CDT project description and neither the BSP nor the
	 * library nature. A CoreException, for example from getNature on a closed project, keeps the
	 * project in the list instead of dropping it.
	 */
	public static ICProject[] getCProjects() throws CModelException {
		ICProject[] cproject = CoreModel.getDefault().getCModel()
				.getCProjects();

		ArrayList<ICProject> list = new ArrayList<ICProject>(cproject.length);
		for (int i = 0; i < cproject.length; i++) {

			// Try to exclude the non C/C++ Projects. There is no
			// direct API.
			// Check if the project has a ".cproject" file
			ICProjectDescription projectDescription = null;

			IProject project;
			try {
				project = (IProject) cproject[i].getResource();

				projectDescription = CCorePlugin.getDefault()
						.getProjectDescription(project, false);
				// A null description drops the project from the result.
				if (projectDescription != null) {
					if (project.getNature("com.torrazo.sbtgui.project.SBTGUIBspNature") == null
							&& project.getNature("com.torrazo.sbtgui.project.SBTGUILibNature") == null)
						list.add(cproject[i]);

				}
			} catch (CoreException e) {
				list.add(cproject[i]);
			}
		}

		return list.toArray(new ICProject[list.size()]);
	}

	/**
	 * Returns the first filtered C project whose name equals projectName. It returns null when
	 * nothing matches or the C model lookup fails, and BSP and library projects can never be
	 * returned.
	 */
	public static IProject getProject(String projectName) {
		try {
			ICProject[] cProjects = getCProjects();

			for (ICProject project : cProjects) {
				if (project.getElementName().equals(projectName))
					return project.getProject();
			}
		} catch (CModelException e) {
			Activator.log(e);
		}

		return null;
	}

	/**
	 * Returns the first selected open project with the App nature, accepting both ICProject and
	 * IProject elements. A null anywhere in the workbench chain, a non-structured selection or no
	 * match gives null, and a CoreException from getNature is passed to the caller.
	 */
	public static IProject getSelectedProject() throws CoreException {
		// Retrieves a Selection object encapsulating the current selection in
		// the workbench
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null) {
			// Retrieves the active workbench window
			IWorkbenchWindow workbenchWindow = workbench
					.getActiveWorkbenchWindow();
			if (workbenchWindow != null) {
				// Retrieves a ISelectionService encapsulating a selection
				// service
				ISelectionService selectionService = workbenchWindow
						.getSelectionService();
				if (selectionService != null) {
					// Retrieves the current selection
					ISelection selection = selectionService.getSelection();
					if (selection != null
							&& selection instanceof IStructuredSelection) {
						// Retrieves the list of selected objects
						Object[] selectedObjects = ((IStructuredSelection) selection)
								.toArray();
						if (selectedObjects != null) {
							IProject project = null;
							for (Object object : selectedObjects) {
								if (object instanceof ICProject)
									project = ((ICProject) object).getProject();
								else if (object instanceof IProject)
									project = (IProject) object;

								if (project != null && project.isOpen()) {

									if ((project
											.getNature("com.torrazo.sbtgui.project.SBTGUIAppNature")) != null)
										return project;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

}
