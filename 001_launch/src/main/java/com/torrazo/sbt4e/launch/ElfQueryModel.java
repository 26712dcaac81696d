/*
 * Holds the values read from a Nios II ELF file and tells registered listeners when any of them
 * changes, through one PropertyChangeSupport. Setting the ELF file fires an event that the
 * constructor's own listener catches; it opens the file with ELFProvider, reads the CPU name,
 * stdio devices, thread model, flags, project directory, system name and three sysid sections,
 * then closes it. Those setters fire their own events in turn, and the same listener derives the
 * .spd testbench path and the ModelSim path from them. Each setter skips firing when both the old
 * and the new value are null. On a failed open or read, every value except the file is cleared and
 * an error flag is set.
 */
package com.torrazo.sbt4e.launch;

import com.torrazo.sbtgui.core.environ.Nios2Environ;
import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.elf.ISection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Model to query and hold information from ELF files.
 */
public class ElfQueryModel implements PropertyChangeListener {

	/**
	 * Each constant is the property name on the events fired by the matching setter, so listeners
	 * can subscribe to one value through addPropertyChangeListener(String, listener).
	 */
	public static final String ELF_SYSID_TIMESTAMP_PROPERTY = "elfSysIdTimeStamp";
	public static final String ELF_SYSID_HASH_PROPERTY = "elfSysIdHash";
	public static final String ELF_SYSID_BASE_PROPERTY = "elfSysIdBase";
	public static final String ELF_CPU_NAME_PROPERTY = "elfCpuName";
	public static final String ELF_STDIN_PROPERTY = "elfStdinDevice";
	public static final String ELF_STDOUT_PROPERTY = "elfStdoutDevice";
	public static final String ELF_STDERR_PROPERTY = "elfStderrDevice";
	public static final String ELF_QUARTUS_PROJ_DIR_PROPERTY = "elfQuartusProjectDir";
	public static final String ELF_SYSTEM_NAME_PROPERTY = "elfSystemName";
	public static final String ELF_THREAD_MODEL_PROPERTY = "elfThreadModel";
	public static final String ELF_SIMULATION_ENABLED_PROPERTY = "elfSimulationEnabled";
	public static final String ELF_PROFILING_ENABLED_PROPERTY = "elfProfilingEnabled";
	public static final String ELF_FILE_PROPERTY = "elfFile";
	public static final String SPD_PATH_PROPERTY = "spdPath";
	public static final String MODELSIM_PATH_PROPERTY = "modelSimPath";
	/**
	 * Suffix appended to the system name in updateSpdValue to build the testbench .spd file name.
	 */
	private static final String _TB_SPD_EXTENSION = "_tb.spd";
	
	private String elfSysIdBase;
	private String elfSysIdTimeStamp;
	private String elfSysIdHash;
	private String elfCpuName;
	private String elfStdinDevice;
	private String elfStdoutDevice;
	private String elfStderrDevice;
	private String elfQuartusProjectDir;
	private String elfSystemName;
	private String elfThreadModel;
	private Boolean elfSimulationEnabled;
	private Boolean elfProfilingEnabled;
	private File elfFile;
	private File spdPath;
	private File modelSimPath;
	
	/**
	 * Candidate ELF files; changing this list fires no event and triggers no parsing.
	 */
	private List<File> elfFiles;
	/**
	 * Set when the file could not be opened or read, cleared by a successful open, a null file or
	 * reset().
	 */
	private boolean elfFileHasError = false;

	/**
	 * Shared by every setter and by the listener registered in the constructor, so internal and
	 * outside listeners receive the same events.
	 */
	private PropertyChangeSupport propertyChangeSupport =  new PropertyChangeSupport(this);
	
	/**
	 * C'tor.
	 */
	public ElfQueryModel() {
		super();
		
		// Listener that reparses the ELF file and updates the .spd and Modelsim paths.
		PropertyChangeListener elfFileListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reparses from the field, which the setter has already updated before firing, so
				// evt.getNewValue() is not needed.
				if( evt.getPropertyName().equals( ELF_FILE_PROPERTY )) {
					try {
						// parseElfFile handles unreadable files itself. Other exceptions land in
						// the catch below, which clears the fields and flags the error.
						parseElfFile( elfFile );
						
					} catch (Exception ex) {
						// If file has problems, just clear fields.
						elfFileHasError = true;
						resetAllExceptElfFile();
					}

				}
				else if( evt.getPropertyName().equals(ELF_SYSTEM_NAME_PROPERTY )) {
					// The .spd path depends on both the system name and the project directory, so
					// it is recomputed when either one changes.
					updateSpdValue();
				}
				else if( evt.getPropertyName().equals(ELF_QUARTUS_PROJ_DIR_PROPERTY)) {
					updateSpdValue();
					// Runs on every project-directory change, but the ModelSim path comes from the
					// Quartus root directory in the environment, not from the project directory
					// value.
					discoverAndSetModelSimPath();
				}
				
			}
		};
		// Registers the internal listener on this model's own support, so every setter call below
		// can trigger reparsing or path updates.
		addPropertyChangeListener(elfFileListener);
	}
	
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

	/**
	 * Does nothing; events from this model are handled by the listener built in the constructor.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	
	/**
	 * Reset all parameters.
	 */
	public void reset()
	{
		// If a file was set, this fires an event whose listener calls parseElfFile(null), which
		// already clears everything; the explicit clears below cover the case where no file was
		// set and so no event fired.
		setElfFile(null);
		setElfFiles(null);
		elfFileHasError = false;
		resetAllExceptElfFile();
	}
	
	/**
	 * Clears every parsed and derived value and leaves the file itself alone, so a failed parse
	 * still shows which file was chosen.
	 */
	void resetAllExceptElfFile()
	{
		setElfSysIdBase(null);
		setElfSysIdTimeStamp(null);
		setElfSysIdHash(null);
		setElfCpuName(null);
		setElfStdinDevice(null);
		setElfStdoutDevice(null);
		setElfStderrDevice(null);
		// Clearing the project directory fires an event that recomputes the .spd path and may set
		// a ModelSim path, so the two path resets must stay after it to leave both null.
		setElfQuartusProjectDir(null);
		setElfSystemName(null);
		setElfThreadModel(null);
		setElfSimulationEnabled(null);
		setElfProfilingEnabled(null);
		setSpdPath( null );
		setModelSimPath(null);
	}
	
	
	public File getElfFile() {
		return elfFile;
	}
	
	public void setElfFile(String file, String projectPath) {
		// Joins the two parts with the platform separator, for example ("app.elf", "/w/proj")
		// becomes /w/proj/app.elf on Unix.
		setElfFile( new File( projectPath + File.separator+file));
	}
	
	public void setElfFile(File value) {
		File oldValue = this.elfFile;
		this.elfFile = value;
		// PropertyChangeSupport would fire for a null-to-null change, so this guard suppresses
		// that event; a change to an equal non-null File fires nothing either, so setting the same
		// file again does not reparse.
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_FILE_PROPERTY, oldValue, value);
		}
	}	


	public String getElfSysIdBase() {
		return elfSysIdBase;
	}

	public void setElfSysIdBase(String value) {
		String oldValue = this.elfSysIdBase;
		this.elfSysIdBase = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_SYSID_BASE_PROPERTY, oldValue, value);
		}
	}

	public String getElfSysIdHash() {
		return elfSysIdHash;
	}

	public void setElfSysIdHash(String value) {
		String oldValue = this.elfSysIdHash;
		this.elfSysIdHash = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_SYSID_HASH_PROPERTY, oldValue, value);
		}
	}

	public String getElfSysIdTimeStamp() {
		return elfSysIdTimeStamp;
	}

	public void setElfSysIdTimeStamp(String value) {
		String oldValue = this.elfSysIdTimeStamp;
		this.elfSysIdTimeStamp = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_SYSID_TIMESTAMP_PROPERTY, oldValue, value);
		}
	}

	public String getElfCpuName() {
		return elfCpuName;
	}

	public void setElfCpuName(String value) {
		String oldValue = this.elfCpuName;
		this.elfCpuName = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_CPU_NAME_PROPERTY, oldValue, value);
		}
	}	

	public String getElfStdoutDevice() {
		return elfStdoutDevice;
	}

	public void setElfStdoutDevice(String value) {
		String oldValue = this.elfStdoutDevice;
		this.elfStdoutDevice = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_STDOUT_PROPERTY, oldValue, value);
		}
	}

	public String getElfStdinDevice() {
		return elfStdinDevice;
	}

	public void setElfStdinDevice(String value) {
		String oldValue = this.elfStdinDevice;
		this.elfStdinDevice = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_STDIN_PROPERTY, oldValue, value);
		}
	}

	public String getElfStderrDevice() {
		return elfStderrDevice;
	}

	public void setElfStderrDevice(String value) {
		String oldValue = this.elfStderrDevice;
		this.elfStderrDevice = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_STDERR_PROPERTY, oldValue, value);
		}
	}

	public String getElfThreadModel() {
		return elfThreadModel;
	}

	public void setElfThreadModel(String value) {
		String oldValue = this.elfThreadModel;
		this.elfThreadModel = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_THREAD_MODEL_PROPERTY, oldValue, value);
		}
	}
	
	public String getElfQuartusProjectDir() {
		return elfQuartusProjectDir;
	}

	public void setElfQuartusProjectDir(String value) {
		String oldValue = this.elfQuartusProjectDir;
		this.elfQuartusProjectDir = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_QUARTUS_PROJ_DIR_PROPERTY, oldValue, value);
		}
	}

	public String getElfSystemName() {
		return elfSystemName;
	}

	public void setElfSystemName(String value) {
		String oldValue = this.elfSystemName;
		this.elfSystemName = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_SYSTEM_NAME_PROPERTY, oldValue, value);
		}
	}
	
	public Boolean getElfSimulationEnabled() {
		return elfSimulationEnabled;
	}

	public void setElfSimulationEnabled(Boolean value) {
		Boolean oldValue = this.elfSimulationEnabled;
		this.elfSimulationEnabled = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_SIMULATION_ENABLED_PROPERTY, oldValue, value);
		}
	}
	
	public Boolean getElfProfilingEnabled() {
		return elfProfilingEnabled;
	}

	public void setElfProfilingEnabled(Boolean value) {
		Boolean oldValue = this.elfProfilingEnabled;
		this.elfProfilingEnabled = value;
		if( oldValue != null || value != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.ELF_PROFILING_ENABLED_PROPERTY, oldValue, value);
		}
	}

	public File getSpdPath() {
		return spdPath;
	}

	public void setSpdPath(File path) {
		File oldValue = this.spdPath;
		this.spdPath = path;
		if( oldValue != null || path != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.SPD_PATH_PROPERTY, oldValue, path);
		}
	}
	
	public File getModelSimPath() {
		return modelSimPath;
	}

	public void setModelSimPath(File path) {
		File oldValue = this.modelSimPath;
		this.modelSimPath = path;
		if( oldValue != null || path != null ) {
			propertyChangeSupport.firePropertyChange(
					ElfQueryModel.MODELSIM_PATH_PROPERTY, oldValue, path);
		}
	}	
	
	
	public List<File> getElfFiles() {
		return elfFiles;
	}
	
	
	public void setElfFiles(List<String> strElfFiles, String projPath) {
		List<File> files = new ArrayList<File>();
		// Each name is resolved against projPath the same way setElfFile(String, String) resolves
		// a single file.
		for( String strFile : strElfFiles ) {
			files.add( new File( projPath + File.separator + strFile));
		}
		setElfFiles( files );
	}
	
	
	public void setElfFiles(List<File> elfFiles) {
		// Stores the given list reference without copying it and fires no event.
		this.elfFiles = elfFiles;
	}
	
	
	public boolean isElfFileHasError() {
		return elfFileHasError;
	}
	
	
	/**
	 * Returns null when elf is null or the section is not found, which callers treat as an absent
	 * section.
	 */
	private ISection getSection(IELF elf, String name) throws Exception {
		ISection s = null;
		
		if (elf != null) {
			s = elf.getSection(name);
		}
		
		return s;
	}	

	void parseElfFile(File elfFile) throws Exception {
		// A null file means "no file": the values are cleared and the error flag is cleared, not
		// set.
		if( elfFile == null ) {
			setElfFile(null);
			elfFileHasError = false;
			resetAllExceptElfFile();
			return;
		}

		IELF elf = null;
		try {
			// When opening fails, nothing needs closing, so each catch returns before the
			// try/finally below.
			elf = ELFProvider.open( elfFile );
		} catch (IOException ex) {
			elfFileHasError = true;
			resetAllExceptElfFile();
			return;
		} catch (IllegalArgumentException ex) {
			elfFileHasError = true;
			resetAllExceptElfFile();
			return;
		}

		// The file is closed however reading its values ends
		try {
			// The flag is cleared as soon as the file opens; a later exception from a getter
			// leaves it for the caller's catch to set again.
			elfFileHasError = false;
			setElfCpuName( elf.getCpuName() );
			setElfStderrDevice( elf.getStderrDev());
			setElfStdoutDevice( elf.getStdoutDev());
			setElfStdinDevice( elf.getStdinDev());
			setElfThreadModel( elf.getThreadModel());
		
			// A missing flag becomes FALSE, so after a successful parse both flags are non-null,
			// unlike after a reset, where they are null.
			Boolean bValue = elf.getProfilingEnabled();
			if( bValue == null ) {
				bValue = Boolean.FALSE;
			}
			setElfProfilingEnabled( bValue );
		
			bValue = elf.getSimulationEnabled();
			if( bValue == null) {
				bValue = Boolean.FALSE;
			}
			setElfSimulationEnabled(bValue);
		
			// The project directory is set before the system name, so the first .spd recomputation
			// can still see the old or null system name; the next line's event recomputes it with
			// both new values.
			setElfQuartusProjectDir( elf.getQuartusProjectDir());
			setElfSystemName( elf.getSopcSystemName());
			ByteBuffer b = null;
			String value =null;
			long lValue = 0;
			// Masks the sign-extended int to its unsigned 32-bit value: an int of -1 becomes
			// 4294967295, printed as 0xffffffff rather than a negative or 64-bit value.
			long MASK32 = (0x00000000FFFFFFFFL);

			ISection section = getSection(elf, ".sysid_base");
			if (section != null) {
				b = section.getPayload();
				if( b != null ) {
					//32 bit value
					lValue = b.getInt() & MASK32;
					value = "0x" + Long.toHexString(lValue);
					setElfSysIdBase(value);
				} else {
					setElfSysIdBase("");
				}
			} else {
				// An absent section yields an empty string, not null, as does a section whose payload
				// is null.
				setElfSysIdBase("");
			}

			section = getSection(elf, ".sysid_hash");
			if (section != null) {
				b = section.getPayload();
				if( b != null ) {
					lValue = b.getInt() & MASK32;				
					value = "0x" + Long.toHexString(lValue );
					setElfSysIdHash(value);
				} else {
					setElfSysIdHash("");
				}
			} else {
				setElfSysIdHash("");
			}

			section = getSection(elf, ".sysid_time");
			if (section != null) {
				b = section.getPayload();
				if( b != null ) {
					lValue = b.getInt() & MASK32;				
					// The timestamp is shown in decimal, unlike the base and hash; for example an
					// int of -2 becomes 4294967294.
					value = Long.toString( lValue );
					if (value != null) {
						setElfSysIdTimeStamp(value);
					}
				} else {
					setElfSysIdTimeStamp("");
				}
			} else {
				setElfSysIdTimeStamp("");
			}
		} finally {
			// Runs whether the values were read fully or an exception left the try block early.
			elf.close();
		}

	}

	/**
	 * Discover Modelsim path and set it.
	 */
	private void discoverAndSetModelSimPath() {
		String quartusRootDir = Nios2Environ.getQuartusRootdir();
		// Tried in order; the first directory that exists next to the Quartus root wins, and if
		// neither exists the ModelSim path is left unchanged.
		String[] paths = { "/../modelsim_ae", "/../modelsim_ase" };
		for (String path : paths) {
			// Check if it exists
			File f = new File(quartusRootDir + path);
			if (f.exists()) {
				// File exists
				String modelsimPath = quartusRootDir + path;
				// For example, root C:\q\quartus with modelsim_ase present gives
				// C:\q\quartus/../modelsim_ase/win32aloem, which the canonical form and slash
				// cleanup turn into C:/q/modelsim_ase/win32aloem.
				modelsimPath = modelsimPath + (Nios2Environ.isWin32() ? "/win32aloem"
						: "/linuxaloem");
				// We want a canonical path.
				
				try {
					// Convert to a legal path. (ie. like a bash script.)
					modelsimPath = cleanMixedPath( (new File(modelsimPath)).getCanonicalPath() );
				} catch (IOException e) {
					// If the path cannot be made canonical, the search stops and the previous
					// ModelSim path stays as it was.
					break;
				}
				
				setModelSimPath( new File(modelsimPath) );
				break;
			}
		}
	}
	
	
	/**
	 * Modelsim expects unix style paths even for windows OSes. 
	 * @param path path that may contain backslashes
	 * @return the path with all backslashes replaced by forward slashes
	 */
	private String cleanMixedPath( String path ) {
		return path.replace('\\', '/');
	}
	
	private void updateSpdValue()
	{
		String projectName = getElfQuartusProjectDir();
		String systemName = getElfSystemName();
		// Both parts are required; if either is null the .spd path is cleared. For example, "/p"
		// and "sys" give /p/sys_tb.spd on Unix.
		if( projectName != null && systemName != null )
		{
			String fileName = projectName + File.separator + systemName + _TB_SPD_EXTENSION;				
			setSpdPath( new File( fileName ));
		}
		else
		{
			setSpdPath( null );
		}
	}


}
