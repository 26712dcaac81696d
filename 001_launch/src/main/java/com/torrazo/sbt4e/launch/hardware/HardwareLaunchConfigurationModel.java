/*
 * Holds the Nios II hardware launch settings as JavaBeans properties that announce each change.
 * Every setter saves the old value, stores the new one and only then fires through the inherited
 * propertyChangeSupport, so a listener that calls the getter from its handler already sees the new
 * value. Strings start as null and booleans as false. No setter validates or trims its value, or
 * links it to another one.
 */
package com.torrazo.sbt4e.launch.hardware;

import com.torrazo.sbt4e.launch.LaunchConfigurationModel;

/**
 * Bean model for the Nios II hardware settings. Each property constant is the bean property name
 * that the Main tab binds to, and also the launch configuration attribute key.
 */
public class HardwareLaunchConfigurationModel extends LaunchConfigurationModel {

	/**
	 * The processor fields and the bytestream fields form two parallel sets of five: path, cable
	 * name, device name, device index and instance id. Each setter touches only its own field.
	 */
	private String processorPath;
	private String processorCableName;
	private String processorDeviceName;
	/**
	 * Kept as text, so input such as "1", "" or "x" is stored without parsing or range checks.
	 */
	private String processorDeviceIndex;
	private String processorInstanceId;
	private String bytestreamPath;
	private String bytestreamCableName;
	private String bytestreamDeviceName;
	private String bytestreamDeviceIndex;
	private String bytestreamInstanceId;
	/**
	 * A model whose setters were never called has all six boolean options off.
	 */
	private boolean connectToConsole;
	private boolean checkSysid;
	private boolean checkTimestamp;
	/**
	 * Address, hash and timestamp are raw strings as well; nothing here checks their format or
	 * ties them to checkSysid or checkTimestamp.
	 */
	private String sysidBaseAddress;
	private String sysidHash;
	private String sysidTimestamp;
	private boolean downloadElf;
	private boolean resetProcessor;
	private boolean startProcessor;
	private String quartusProjectDir;

	/**
	 * Each string equals the getter name without get and with its first letter lowercased, e.g.
	 * getProcessorPath gives processorPath. Name-based binding relies on that match, so renaming a
	 * getter means changing its constant too.
	 */
	public static String PROCESSOR_PATH_PROPERTY = "processorPath";
	public static String PROCESSOR_CABLE_NAME_PROPERTY = "processorCableName";
	public static String PROCESSOR_DEVICE_NAME_PROPERTY = "processorDeviceName";
	public static String PROCESSOR_DEVICE_INDEX_PROPERTY = "processorDeviceIndex";
	public static String PROCESSOR_INSTANCE_ID_PROPERTY = "processorInstanceId";
	public static String BYTESTREAM_PATH_PROPERTY = "bytestreamPath";
	public static String BYTESTREAM_CABLE_NAME_PROPERTY = "bytestreamCableName";
	public static String BYTESTREAM_DEVICE_NAME_PROPERTY = "bytestreamDeviceName";
	public static String BYTESTREAM_DEVICE_INDEX_PROPERTY = "bytestreamDeviceIndex";
	public static String BYTESTREAM_INSTANCE_ID_PROPERTY = "bytestreamInstanceId";
	public static String CONNECT_TO_CONSOLE_PROPERTY = "connectToConsole";
	public static String CHECK_SYSID_PROPERTY = "checkSysid";
	public static String CHECK_TIMESTAMP_PROPERTY = "checkTimestamp";
	public static String SYSID_BASE_ADDRESS_PROPERTY = "sysidBaseAddress";
	public static String SYSID_HASH_PROPERTY = "sysidHash";
	public static String SYSID_TIMESTAMP_PROPERTY = "sysidTimestamp";
	public static String DOWNLOAD_ELF_PROPERTY = "downloadElf";
	public static String RESET_PROCESSOR_PROPERTY = "resetProcessor";
	public static String START_PROCESSOR_PROPERTY = "startProcessor";
	public static String QUARTUS_PROJECT_DIR_PROPERTY = "quartusProjectDir";

	public String getProcessorPath() {
		return processorPath;
	}

	public void setProcessorPath(String processorPath) {
		// The old value must be read before the assignment, because the event carries both the old
		// and the new value.
		String old = this.processorPath;
		this.processorPath = processorPath;
		// PropertyChangeSupport skips the event only when both values are non-null and equal. So
		// "a" over "a" is silent, while null over null still fires, as do "" over null and null
		// over "".
		propertyChangeSupport.firePropertyChange(PROCESSOR_PATH_PROPERTY, old, processorPath);
	}

	public String getProcessorCableName() {
		return processorCableName;
	}

	public void setProcessorCableName(String processorCableName) {
		String old = this.processorCableName;
		this.processorCableName = processorCableName;
		propertyChangeSupport.firePropertyChange(PROCESSOR_CABLE_NAME_PROPERTY, old, processorCableName);
	}

	public String getProcessorDeviceName() {
		return processorDeviceName;
	}

	public void setProcessorDeviceName(String processorDeviceName) {
		String old = this.processorDeviceName;
		this.processorDeviceName = processorDeviceName;
		propertyChangeSupport.firePropertyChange(PROCESSOR_DEVICE_NAME_PROPERTY, old, processorDeviceName);
	}

	public String getProcessorDeviceIndex() {
		return processorDeviceIndex;
	}

	public void setProcessorDeviceIndex(String processorDeviceIndex) {
		String old = this.processorDeviceIndex;
		this.processorDeviceIndex = processorDeviceIndex;
		propertyChangeSupport.firePropertyChange(PROCESSOR_DEVICE_INDEX_PROPERTY, old, processorDeviceIndex);
	}

	public String getProcessorInstanceId() {
		return processorInstanceId;
	}

	public void setProcessorInstanceId(String processorInstanceId) {
		String old = this.processorInstanceId;
		this.processorInstanceId = processorInstanceId;
		propertyChangeSupport.firePropertyChange(PROCESSOR_INSTANCE_ID_PROPERTY, old, processorInstanceId);
	}

	public String getBytestreamPath() {
		return bytestreamPath;
	}

	public void setBytestreamPath(String bytestreamPath) {
		String old = this.bytestreamPath;
		this.bytestreamPath = bytestreamPath;
		// Bytestream setters fire under their own constants, so a listener filtering on
		// PROCESSOR_PATH_PROPERTY hears nothing when only the bytestream path changes.
		propertyChangeSupport.firePropertyChange(BYTESTREAM_PATH_PROPERTY, old, bytestreamPath);
	}

	public String getBytestreamCableName() {
		return bytestreamCableName;
	}

	public void setBytestreamCableName(String bytestreamCableName) {
		String old = this.bytestreamCableName;
		this.bytestreamCableName = bytestreamCableName;
		propertyChangeSupport.firePropertyChange(BYTESTREAM_CABLE_NAME_PROPERTY, old, bytestreamCableName);
	}

	public String getBytestreamDeviceName() {
		return bytestreamDeviceName;
	}

	public void setBytestreamDeviceName(String bytestreamDeviceName) {
		String old = this.bytestreamDeviceName;
		this.bytestreamDeviceName = bytestreamDeviceName;
		propertyChangeSupport.firePropertyChange(BYTESTREAM_DEVICE_NAME_PROPERTY, old, bytestreamDeviceName);
	}

	public String getBytestreamDeviceIndex() {
		return bytestreamDeviceIndex;
	}

	public void setBytestreamDeviceIndex(String bytestreamDeviceIndex) {
		String old = this.bytestreamDeviceIndex;
		this.bytestreamDeviceIndex = bytestreamDeviceIndex;
		propertyChangeSupport.firePropertyChange(BYTESTREAM_DEVICE_INDEX_PROPERTY, old, bytestreamDeviceIndex);
	}

	public String getBytestreamInstanceId() {
		return bytestreamInstanceId;
	}

	public void setBytestreamInstanceId(String bytestreamInstanceId) {
		String old = this.bytestreamInstanceId;
		this.bytestreamInstanceId = bytestreamInstanceId;
		propertyChangeSupport.firePropertyChange(BYTESTREAM_INSTANCE_ID_PROPERTY, old, bytestreamInstanceId);
	}

	/**
	 * A get-prefixed boolean getter still counts as a readable bean property under java.beans
	 * naming, so is-style names are not needed for binding.
	 */
	public boolean getConnectToConsole() {
		return connectToConsole;
	}

	public void setConnectToConsole(boolean connectToConsole) {
		boolean old = this.connectToConsole;
		this.connectToConsole = connectToConsole;
		// The boolean overload fires only when the values differ. False then true sends
		// Boolean.FALSE and Boolean.TRUE, while true over true sends nothing.
		propertyChangeSupport.firePropertyChange(CONNECT_TO_CONSOLE_PROPERTY, old, connectToConsole);
	}

	public boolean getCheckSysid() {
		return checkSysid;
	}

	public void setCheckSysid(boolean checkSysid) {
		boolean old = this.checkSysid;
		this.checkSysid = checkSysid;
		// checkSysid and checkTimestamp are independent here; clearing checkSysid leaves
		// checkTimestamp as it was.
		propertyChangeSupport.firePropertyChange(CHECK_SYSID_PROPERTY, old, checkSysid);
	}

	public boolean getCheckTimestamp() {
		return checkTimestamp;
	}

	public void setCheckTimestamp(boolean checkTimestamp) {
		boolean old = this.checkTimestamp;
		this.checkTimestamp = checkTimestamp;
		propertyChangeSupport.firePropertyChange(CHECK_TIMESTAMP_PROPERTY, old, checkTimestamp);
	}

	public String getSysidBaseAddress() {
		return sysidBaseAddress;
	}

	public void setSysidBaseAddress(String sysidBaseAddress) {
		String old = this.sysidBaseAddress;
		this.sysidBaseAddress = sysidBaseAddress;
		propertyChangeSupport.firePropertyChange(SYSID_BASE_ADDRESS_PROPERTY, old, sysidBaseAddress);
	}

	public String getSysidHash() {
		return sysidHash;
	}

	public void setSysidHash(String sysidHash) {
		String old = this.sysidHash;
		this.sysidHash = sysidHash;
		propertyChangeSupport.firePropertyChange(SYSID_HASH_PROPERTY, old, sysidHash);
	}

	public String getSysidTimestamp() {
		return sysidTimestamp;
	}

	public void setSysidTimestamp(String sysidTimestamp) {
		String old = this.sysidTimestamp;
		this.sysidTimestamp = sysidTimestamp;
		propertyChangeSupport.firePropertyChange(SYSID_TIMESTAMP_PROPERTY, old, sysidTimestamp);
	}

	public boolean getDownloadElf() {
		return downloadElf;
	}

	public void setDownloadElf(boolean downloadElf) {
		boolean old = this.downloadElf;
		this.downloadElf = downloadElf;
		propertyChangeSupport.firePropertyChange(DOWNLOAD_ELF_PROPERTY, old, downloadElf);
	}

	public boolean getResetProcessor() {
		return resetProcessor;
	}

	public void setResetProcessor(boolean resetProcessor) {
		boolean old = this.resetProcessor;
		this.resetProcessor = resetProcessor;
		propertyChangeSupport.firePropertyChange(RESET_PROCESSOR_PROPERTY, old, resetProcessor);
	}

	public boolean getStartProcessor() {
		return startProcessor;
	}

	public void setStartProcessor(boolean startProcessor) {
		boolean old = this.startProcessor;
		this.startProcessor = startProcessor;
		// Download, reset and start are stored independently, so any mix, such as start without
		// download, is accepted.
		propertyChangeSupport.firePropertyChange(START_PROCESSOR_PROPERTY, old, startProcessor);
	}

	public String getQuartusProjectDir() {
		return quartusProjectDir;
	}

	public void setQuartusProjectDir(String quartusProjectDir) {
		String old = this.quartusProjectDir;
		this.quartusProjectDir = quartusProjectDir;
		// The directory is stored as given; nothing checks that it exists or is absolute.
		propertyChangeSupport.firePropertyChange(QUARTUS_PROJECT_DIR_PROPERTY, old, quartusProjectDir);
	}
}
