/*
 * Runs a simulation launch. It reads the project, SPD, ELF and modelsimPath attributes, builds one
 * "make sim" command line with backslashes turned into forward slashes, and runs it in the
 * project's directory through an IExecutor. A nonzero return code terminates the launch and throws
 * a CoreException that names the command and the code. getExecutor is a protected factory, so a
 * subclass can supply another executor.
 */
package com.torrazo.sbt4e.launch.modelsim;

import com.torrazo.sbt4e.launch.LaunchUtils;
import com.torrazo.sbtgui.core.commandline.Executable;
import com.torrazo.sbtgui.core.commandline.Executor;
import com.torrazo.sbtgui.core.commandline.IExecutor;
import com.torrazo.sbtgui.core.commandline.IResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class Nios2ModelsimLaunchDelegate extends LaunchConfigurationDelegate {
	protected IExecutor getExecutor() {
		return new Executor();
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// A missing attribute becomes "", so make still receives, for example, "SPD=" with an
		// empty value.
		final String projectName = configuration.getAttribute(ModelsimLaunchConfigurationModel.PROJECT_PROPERTY, "");
		final String spdFile = configuration.getAttribute(ModelsimLaunchConfigurationModel.SPD_FILE_PROPERTY, "");
		final String elfFile = configuration.getAttribute(ModelsimLaunchConfigurationModel.ELF_FILE_PROPERTY, "");
		final String modelsimPath = configuration.getAttribute(ModelsimLaunchConfigurationModel.MODELSIM_PATH_PROPERTY, "");

		// Example command:
		// make sim SPD=/cygdrive/i/hellosdram/niosSDRAM_standard.spd
		// ELF=/cygdrive/i/hellosdram/hellosdram.elf ENABLE_VSIM_GUI=1
		// VSIM_DIR='I:/modelsim_ae-10.1b/win32aloem'

		List<String> commandArgs = new ArrayList<String>();
		commandArgs.add("make");
		commandArgs.add("sim");
		commandArgs.add("SPD=" + cleanMixedPath(spdFile));
		commandArgs.add("ELF=" + cleanMixedPath(elfFile));
		commandArgs.add("ENABLE_VSIM_GUI=1");
		// The directory is wrapped in single quotes. For example, modelsimPath "C:\sim\bin"
		// becomes VSIM_DIR='C:/sim/bin'.
		commandArgs.add("VSIM_DIR='" + cleanMixedPath(modelsimPath) + "'");

		StringBuilder sBuilder = new StringBuilder();
		// Each argument is followed by a space, so the finished command string ends with one.
		for (String arg : commandArgs) {
			sBuilder.append(arg);
			sBuilder.append(" ");
		}

		IProject project = LaunchUtils.getProject(projectName);
		// If no project is found under that name, the directory stays null and the Executable gets
		// none.
		File startDirectory = null;
		if (project != null) {
			startDirectory = project.getLocation().toFile();
		}

		// Check if the host computer is Windows
		boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		Executable executable = new Executable(sBuilder.toString(), startDirectory, isWindows);

		IExecutor executor = getExecutor();
		IResult result = executor.exec(executable, true);
		// Only the return code decides failure; zero counts as success.
		if (result.getReturnCode() != 0) {
			launch.terminate();
			throw new CoreException(new Status(IStatus.ERROR, "com.torrazo.sbt4e.launch",
					"Failed Executing: " + sBuilder.toString() + " return code: " + result.getReturnCode()));
		}

	}
	
	private String cleanMixedPath(String path) {
		// Only separators change and drive letters stay, so "I:\a\b.spd" becomes "I:/a/b.spd".
		return path.replace('\\', '/');
	}
}
