/*
 * Supplies the tab list for this launch type's dialog and ignores the mode argument. The
 * superclass passes the initialize, default and apply calls on to every tab held in fTabs.
 */
package com.torrazo.sbt4e.launch.hardware;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The same two tabs for every launch mode: this package's Main tab, then the standard Common tab.
 */
public class Nios2HardwareLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		fTabs = new ILaunchConfigurationTab[] {
				new MainTab(),
				new CommonTab()
		};
	}
}
