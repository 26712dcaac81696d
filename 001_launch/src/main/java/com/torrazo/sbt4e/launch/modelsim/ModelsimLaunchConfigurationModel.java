/*
 * Java-bean model for simulator launch settings. It holds spdFile, modelsimPath and useDefault,
 * and each setter fires a change through the inherited propertyChangeSupport. setUseDefault alone
 * keeps useDefaultInverted as the negation of useDefault, which gives bindings a ready "enabled"
 * value. As a listener, it re-fires any of its own property names it receives with a null old
 * value, so listeners are notified even when the value is unchanged.
 */
package com.torrazo.sbt4e.launch.modelsim;

import com.torrazo.sbt4e.launch.LaunchConfigurationModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ModelsimLaunchConfigurationModel extends LaunchConfigurationModel implements PropertyChangeListener {

	private String spdFile;
	private String modelsimPath;
	private boolean useDefault = true;
	/**
	 * The flag starts from useDefault, so the two are opposite from construction.
	 */
	private boolean useDefaultInverted = !useDefault;

	/**
	 * These names are bean property names for BeanProperties, and MainTab and the launch delegate
	 * also use them as attribute keys.
	 */
	public static String SPD_FILE_PROPERTY = "spdFile";
	public static String MODELSIM_PATH_PROPERTY = "modelsimPath";
	public static String USE_DEFAULT_PROPERTY = "useDefault";
	public static String USE_DEFAULT_INVERTED_PROPERTY = "useDefaultInverted";

	public String getSpdFile() {
		return spdFile;
	}

	public void setSpdFile(String spdFile) {
		String old = this.spdFile;
		this.spdFile = spdFile;
		propertyChangeSupport.firePropertyChange(SPD_FILE_PROPERTY, old, spdFile);
	}
	
	public String getModelsimPath() {
		return modelsimPath;
	}

	public void setModelsimPath(String modelsimPath) {
		String old = this.modelsimPath;
		this.modelsimPath = modelsimPath;
		propertyChangeSupport.firePropertyChange(MODELSIM_PATH_PROPERTY, old, modelsimPath);
	}

	public boolean getUseDefault() {
		return useDefault;
	}

	public void setUseDefault(boolean useDefault) {
		boolean old = this.useDefault;
		this.useDefault = useDefault;
		// PropertyChangeSupport fires nothing when old equals new, yet the inverted flag is still
		// updated after it.
		propertyChangeSupport.firePropertyChange(USE_DEFAULT_PROPERTY, old, useDefault);
		setUseDefaultInverted(!useDefault);
	}
	
	/**
	 * The setter is private, so only setUseDefault can change the flag, and the two values never
	 * get out of step.
	 */
	private void setUseDefaultInverted(boolean useDefaultInverted) {
		boolean old = this.useDefaultInverted;
		this.useDefaultInverted = useDefaultInverted;
		propertyChangeSupport.firePropertyChange(USE_DEFAULT_INVERTED_PROPERTY, old, useDefaultInverted);
	}

	public boolean getUseDefaultInverted() {
		return useDefaultInverted;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String propertyName = event.getPropertyName();
		
		if (propertyName.equals(SPD_FILE_PROPERTY))
			propertyChangeSupport.firePropertyChange(SPD_FILE_PROPERTY, null, spdFile);

		if (propertyName.equals(MODELSIM_PATH_PROPERTY))
			propertyChangeSupport.firePropertyChange(MODELSIM_PATH_PROPERTY, null, modelsimPath);

		if (propertyName.equals(USE_DEFAULT_PROPERTY))
			propertyChangeSupport.firePropertyChange(USE_DEFAULT_PROPERTY, null, useDefault);
		
		if (propertyName.equals(USE_DEFAULT_INVERTED_PROPERTY))
			propertyChangeSupport.firePropertyChange(USE_DEFAULT_INVERTED_PROPERTY, null, useDefaultInverted);
	}
}
