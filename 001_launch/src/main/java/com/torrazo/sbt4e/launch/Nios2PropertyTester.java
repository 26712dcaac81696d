/*
 * Evaluates property tests for Nios II UI contributions: test handles isNios2Executable,
 * isNios2Project and isPerspective itself and passes any other name to testCDT. testCDT handles
 * isExecutable and isCProject and returns false for any other name. isNios2Executable combines
 * both layers, so the receiver must be a CDT binary and also resolve to a C project with the App
 * or Custom App nature.
 */
package com.torrazo.sbt4e.launch;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class Nios2PropertyTester extends PropertyTester {
	public final static String IS_NIOS2_EXECUTABLE = "isNios2Executable";
	public final static String IS_NIOS2_PROJECT = "isNios2Project";
	public final static String IS_PERSPECTIVE = "isPerspective";
	public final static String IS_C_PROJECT = "isCProject";
	public final static String IS_EXECUTABLE = "isExecutable";

	/**
	 * Reached from test for names it does not handle, and also called directly by the Nios II
	 * checks. args and expectedValue are ignored, so the result never depends on the expected
	 * value.
	 */
	public boolean testCDT(Object receiver, String property, Object args[],
			Object expectedValue) {
		if (IS_EXECUTABLE.equals(property)) {
			return isExecutable(receiver);
		}
		if (IS_C_PROJECT.equals(property)) {
			return isCProject(receiver);
		}

		return false;
	}

	/**
	 * Adapts the receiver to IResource and asks the CDT model for its element. Only an IBinary
	 * counts, so source files, folders and non-adaptable objects give false.
	 */
	private boolean isExecutable(Object receiver) {
		ICElement celement = null;
		if (receiver instanceof IAdaptable) {
			IResource res = ((IAdaptable) receiver).getAdapter(IResource.class);
			if (res != null) {
				celement = CoreModel.getDefault().create(res);
			}
		}
		if (celement != null && celement instanceof IBinary) {
			return true;
		}
		return false;
	}

	/**
	 * An ICProject is accepted without any nature check, while a plain IProject must have the C
	 * nature.
	 */
	private boolean isCProject(Object receiver) {
		if (receiver instanceof IProject) {
			return CoreModel.hasCNature((IProject) receiver);
		}
		if (receiver instanceof ICProject) {
			return true;
		}
		return false;
	}

	public boolean test(Object receiver, String property, Object args[],
			Object expectedValue) {
		if (IS_NIOS2_EXECUTABLE.equals(property)) {
			return isNios2Executable(receiver);
		}
		if (IS_NIOS2_PROJECT.equals(property)) {
			return isNios2Project(receiver);
		}
		if (IS_PERSPECTIVE.equals(property)) {
			return isPerspective(expectedValue);
		}
		return testCDT(receiver, property, args, expectedValue);
	}

	/**
	 * Only IProject receivers and ICElement receivers with a workspace resource are resolved to a
	 * project; anything else gives false.
	 * The project must be a C project with the App or Custom App nature.
	 */
	public boolean isNios2Project(Object receiver) {
		IProject project = null;
		if (receiver instanceof IProject) {
			project = (IProject) receiver;
		} else if (receiver instanceof ICElement && ((ICElement) receiver).getResource() != null) {
			project = ((ICElement) receiver).getResource().getProject();
		} else {
			project = null;
		}
		if (project == null) {
			return false;
		}
		// Reuses testCDT so this check matches the isCProject property exactly.
		boolean result = testCDT(project, IS_C_PROJECT, null, null);
		if (!result) {
			return false;
		}
		if (!hasNature(project, "com.torrazo.sbtgui.project.SBTGUIAppNature")
				&& (!hasNature(project,
						"com.torrazo.sbtgui.project.SBTGUICustomAppNature"))) {
			return false;
		}

		return true;
	}

	/**
	 * A CoreException, which hasNature throws for a closed or missing project, is treated as
	 * false.
	 */
	public boolean hasNature(IProject project, String nature) {
		try {
			return project.hasNature(nature);
		} catch (CoreException e) {
			// ignore, will return false
		}
		return false;
	}

	public boolean isNios2Executable(Object receiver) {

		// Both checks use the same receiver, so it must adapt to a binary resource and also be an
		// IProject or an ICElement whose resource lies in a Nios II project.
		boolean result = testCDT(receiver, IS_EXECUTABLE, null, null);
		if (result) {
			result = isNios2Project(receiver);
			if (result)
				return true;
		}
		return false;
	}

	/**
	 * Compares the active perspective id with expectedValue; with no active window, page or
	 * perspective the result is false.
	 */
	public boolean isPerspective(Object expectedValue) {
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		if (window == null) {
			return false;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null || page.getPerspective() == null) {
			return false;
		}
		String currentPerspectiveId = page.getPerspective().getId();
		// The id is compared with equals, so a non-String expectedValue never matches.
		return currentPerspectiveId.equals(expectedValue);
	}
}
