/*
 * Runs a full, synchronous build of one project, then collects the launch configurations of a
 * single fixed launch type whose CDT project-name attribute equals that project's name. Callers
 * build it with the project, run it in a progress context, and read getLaunchConfigurations
 * afterwards. The list stays empty if the project is null. A CoreException from the build or the
 * lookup is rethrown wrapped in InvocationTargetException, so any matches found before the failure
 * remain in the list.
 */
package com.torrazo.sbt4e.launch;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class BuildProgress implements IRunnableWithProgress
{
	private final IProject project;
	private List<ILaunchConfiguration> matchedLaunchConfigurations;

	public BuildProgress(IProject project)
	{
		// Created here so getLaunchConfigurations never returns null, even before run.
		matchedLaunchConfigurations = new ArrayList<ILaunchConfiguration>();
		this.project = project;
	}

	public List<ILaunchConfiguration> getLaunchConfigurations()
	{
		// Returns the list run appends to, so calling run twice adds each match again.
		return matchedLaunchConfigurations;
	}
	
	@Override
	public void run(IProgressMonitor monitor)
	throws InvocationTargetException,
	InterruptedException
	{
		try
		{
			if (project != null){
				// Perform a full build of the project synchronously
				project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
				
				List<ILaunchConfiguration> launchConfigurations = getNios2LaunchConfigurations();
				// The build finishes before this lookup, so callers see the matches only after the
				// project has been built.
				for (ILaunchConfiguration launchConfiguration : launchConfigurations)
					if (configMatchesProjectName(launchConfiguration, project)) matchedLaunchConfigurations.add(launchConfiguration);
			}
		}
		catch (CoreException e)
		{
			throw new InvocationTargetException(e);
		}
	}
	
	private List<ILaunchConfiguration> getNios2LaunchConfigurations()
		throws CoreException
	{
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager(); 
		ILaunchConfigurationType launchConfigurationType =
				launchManager.getLaunchConfigurationType("com.torrazo.sbt4e.launch.hardware.Nios2HardwareLaunch");
		List<ILaunchConfiguration> results = new ArrayList<ILaunchConfiguration>();
		results.addAll(Arrays.asList(launchManager.getLaunchConfigurations(launchConfigurationType)));
		return results;
	}
	
	private boolean configMatchesProjectName(ILaunchConfiguration launchConfiguration, IProject project)
		throws CoreException
	{
		String selectedProjectName = project.getName();
		String configProjectName =
				launchConfiguration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		// The comparison is exact and case-sensitive. A configuration without the attribute reads
		// as "" and so only matches a project of that name.
		if (configProjectName.equals(selectedProjectName))
			return true;
		return false;
	}
}
