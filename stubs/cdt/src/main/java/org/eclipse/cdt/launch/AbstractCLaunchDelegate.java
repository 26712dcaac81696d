/*
 * Stand-in for CDT's launch base class: the helpers C launch delegates call, and a plain stand-in
 * debugger (no gdb here) whose session has one target that takes breakpoints and resumes.
 */
package org.eclipse.cdt.launch;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDIDebugger2;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRuntimeOptions;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.cdi.model.ICDITargetConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

public abstract class AbstractCLaunchDelegate extends LaunchConfigurationDelegate {

	protected abstract String getPluginID();

	protected void cancel(String message, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.OK, getPluginID(), code, message, null));
	}

	/** Sets the launch type's source locator, from the configuration's memento or its defaults. */
	protected void setDefaultSourceLocator(ILaunch launch, ILaunchConfiguration config) throws CoreException {
		if (launch.getSourceLocator() == null) {
			ISourceLocator locator = DebugPlugin.getDefault().getLaunchManager().newSourceLocator(config.getType().getSourceLocatorId());
			String memento = config.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
			if (memento == null) {
				((ISourceLookupDirector) locator).initializeDefaults(config);
			} else {
				((ISourceLookupDirector) locator).initializeFromMemento(memento, config);
			}
			launch.setSourceLocator(locator);
		}
	}

	/** The program file, resolved in the configuration's project; fails when it does not exist. */
	protected IPath verifyProgramFile(ILaunchConfiguration config) throws CoreException {
		ICProject project = CDebugUtils.verifyCProject(config);
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "");
		IPath path = project.getProject().getFile(name).getLocation();
		if (name.isEmpty() || path == null || !path.toFile().isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Program file does not exist: " + name));
		}
		return path;
	}

	protected IBinaryObject verifyBinary(ICProject project, IPath exePath) throws CoreException {
		// Only checks that the file exists, whereas CDT also needs a binary parser to recognise
		// it.
		if (!exePath.toFile().isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), "Program is not a binary: " + exePath));
		}
		return () -> exePath;
	}

	protected String[] getProgramArgumentsArray(ILaunchConfiguration config) throws CoreException {
		String arguments = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", "").trim();
		// No string variables are expanded here, whereas CDT substitutes them before splitting.
		return arguments.isEmpty() ? new String[0] : DebugPlugin.parseArguments(arguments);
	}

	protected Properties getEnvironmentAsProperty(ILaunchConfiguration config) throws CoreException {
		Properties properties = new Properties();
		// No inherited native environment is added, unlike CDT when appending is set.
		Map<String, String> environment = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map<String, String>) null);
		if (environment != null) {
			properties.putAll(environment);
		}
		return properties;
	}

	protected String renderTargetLabel(ICDebugConfiguration debugConfig) {
		return debugConfig.getName();
	}

	protected String renderProcessLabel(String commandLine) {
		return commandLine + " (" + DateFormat.getDateTimeInstance().format(new Date()) + ")";
	}

	/** The stand-in debugger, whichever debugger the configuration names. */
	protected ICDebugConfiguration getDebugConfig(ILaunchConfiguration config) throws CoreException {
		String id = config.getAttribute("org.eclipse.cdt.launch.DEBUGGER_ID", "gdb");
		return new ICDebugConfiguration() {
			@Override
			public String getName() {
				return "Stand-in debugger (" + id + ")";
			}

			@Override
			public ICDIDebugger2 createDebugger() {
				return (launch, executable, monitor) -> new StandInTarget();
			}
		};
	}

	private static class StandInTarget implements ICDISession, ICDITarget, ICDIRuntimeOptions, ICDITargetConfiguration {
		@Override
		public ICDITarget[] getTargets() {
			return new ICDITarget[] { this };
		}

		@Override
		public ICDIRuntimeOptions getRuntimeOptions() {
			return this;
		}

		@Override
		public ICDITargetConfiguration getConfiguration() {
			return this;
		}

		@Override
		public ICDILocation createFunctionLocation(String file, String function) {
			return () -> function;
		}

		@Override
		public void setArguments(String[] arguments) {
		}

		@Override
		public void setEnvironment(Properties environment) {
		}

		@Override
		public boolean supportsBreakpoints() {
			return true;
		}

		@Override
		public boolean supportsResume() {
			return true;
		}
	}
}
