package com.torrazo.sbt4e.launch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Abstract class for Launch Configurations models.
 */
public abstract class LaunchConfigurationModel implements PropertyChangeListener {

	/**
	 * Protected so subclasses can fire their own properties with this model as the event source.
	 */
	protected PropertyChangeSupport propertyChangeSupport =  new PropertyChangeSupport(this);

	// Project and its launch parameters.
	private String project;
	private String elfFile;
	
	public static String PROJECT_PROPERTY = "project";
	public static String ELF_FILE_PROPERTY = "elfFile";
	
	
	/**
	 * Add a new listener for property changes.
	 * 
	 * @param listener
	 *            New listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	/**
	 * Remove a property change listener.
	 * 
	 * @param listener
	 *            Property change listener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * Adds a listener for a specific settings property.
	 * 
	 * @param propertyName
	 *            Name of the property.
	 * @param listener
	 *            New listener.
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(propertyName,
				listener);
	}

	/**
	 * Removes a property change listener from a specific property.
	 * 
	 * @param propertyName
	 *            Name of the property that listener is listening for.
	 * @param listener
	 *            Listener to be removed.
	 */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.propertyChangeSupport.removePropertyChangeListener(propertyName,
				listener);
	}
	
	public String getProject() {
		return project;
	}

	public void setProject(String value) {
		String oldValue = this.project;
		this.project = value;
		if( oldValue != null || value != null ) {
			// The old value is always passed as null. A call with an unchanged non-null value
			// therefore still fires, and clearing a value fires an event whose old and new values
			// are both null. Listeners cannot learn the previous project.
			propertyChangeSupport.firePropertyChange(
					PROJECT_PROPERTY, null, value);
		}
	}
	
	public String getElfFile() {
		return elfFile;
	}

	public void setElfFile(String value) {
		String oldValue = this.elfFile;
		this.elfFile = value;
		if( oldValue != null || value != null ) {
			// As in setProject, the old value is reported as null.
			propertyChangeSupport.firePropertyChange(
					ELF_FILE_PROPERTY, null, value);
		}
	}
	
	/**
	 * Does nothing here.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
	}
	
}
