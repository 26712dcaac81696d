package com.torrazo.sbt4e.launch;

import com.torrazo.sbt4e.launch.hardware.HardwareLaunchConfigurationModel;
import com.torrazo.utilities.AltFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.ui.CElementLabelProvider;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Base launch tab for picking a project and an ELF file. A subclass must call
 * setLaunchConfigurationModel before createControl, addListeners, bindValues or the launch
 * callbacks, because those use the model without a null check.
 */
@SuppressWarnings("restriction")
public abstract class AbstractMainTab extends AbstractLaunchConfigurationTab{
	// Widgets
	private Label projectLabel;
	private Text projectText;
	private Button projectButton;
	private Label elfLabel;
	private Text elfText;
	private Button elfSearchButton;
	private Button elfBrowseButton;
	// Model
	private LaunchConfigurationModel launchConfigurationModel;
	protected ElfQueryModel elfQueryModel = new ElfQueryModel();
	// Listeners
	private PropertyChangeListener elfModelChangeListener;
	private PropertyChangeListener launchConfigurationModelChangeListener;
	/**
	 * Common use empty string.
	 */
	protected final static String EMPTY_STRING = "";
	/**
	 * The default project name.
	 */
	protected final static String defaultProjectName = EMPTY_STRING;
	/**
	 * The default program name.
	 */
	protected final static String defaultProgramName = EMPTY_STRING;

	/**
	 * The same model is passed to every widget handler and both listeners, so replace it only
	 * before the controls and listeners are created.
	 */
	protected void setLaunchConfigurationModel(LaunchConfigurationModel launchConfigurationModel)
	{
		this.launchConfigurationModel = launchConfigurationModel;
	}

	/**
	 * The label spans the full row. The text box spans one column less, so the Search button fills
	 * the last cell; for example, with 3 columns the text takes 2 and the button 1.
	 */
	protected void createProjectGroup(Composite parent,int columnSpan,
			final LaunchConfigurationModel launchConfigurationModel) {

		// "Project:" label
		projectLabel = new Label (parent, SWT.NONE);
		projectLabel.setText("Project:");

		GridData projectLabelGridData = new GridData (GridData.FILL_HORIZONTAL);
		projectLabelGridData.horizontalSpan = columnSpan;
		projectLabel.setLayoutData (projectLabelGridData);

		// Project text box
		projectText = new Text (parent, SWT.SINGLE | SWT.BORDER);

		GridData projectTextGridData = new GridData (GridData.FILL_HORIZONTAL);
		projectTextGridData.horizontalSpan = columnSpan - 1;
		projectText.setLayoutData (projectTextGridData);

		// "Search..." button
		projectButton = createPushButton (parent, "Search...", null);
		projectButton.addSelectionListener (new SelectionAdapter (){
			public void widgetSelected (SelectionEvent evt){
				// The handler writes only to the model. The text box follows through the binding
				// made in bindValues.
				handleProjectButtonSelected (launchConfigurationModel);
			}
		});
	}

	/**
	 * The ELF text box takes one cell and is followed by two buttons, so the group fills exactly
	 * one row only when columnSpan is 3.
	 */
	protected void createElfGroup(Composite parent, int columnSpan,
			final LaunchConfigurationModel launchConfigurationModel,
			final ElfQueryModel elfQueryModel)
	{
		// "ELF file:" label
		elfLabel = new Label(parent, SWT.NONE);
		GridData elfLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		elfLabelGridData.horizontalSpan = columnSpan;
		elfLabel.setLayoutData(elfLabelGridData);
		elfLabel.setText("ELF file:");

		// ELF file text box
		elfText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData elfTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		elfText.setLayoutData(elfTextGridData);
		
		// "Search Project" button
		elfSearchButton = createPushButton(parent, "Search Project...", null);
		elfSearchButton.addSelectionListener(new SelectionAdapter ()
		{
			public void widgetSelected(SelectionEvent evt)
			{
				handleElfSearchButtonSelected(launchConfigurationModel, elfQueryModel);
			}
		});
		
		// "Browse" button
		elfBrowseButton = createPushButton(parent, "Browse...", null);
		elfBrowseButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent evt)
				{
					handleElfBrowseButtonSelected(launchConfigurationModel);
				}
			});
	}

	/**
	 * Stores the chosen C project's element name in the model. That fires the project listener,
	 * which clears and rediscovers the ELF list. Any failure is logged and the model is left as it
	 * was.
	 */
	void handleProjectButtonSelected (final LaunchConfigurationModel launchConfigurationModel)
	{
		try
		{
			// Get the open projects
			ICProject[] projects = LaunchUtils.getCProjects();
			// Create a label provider
			ILabelProvider labelProvider = new CElementLabelProvider();
			// Create the dialog
			ElementListSelectionDialog dialog = new ElementListSelectionDialog (getShell(), labelProvider);
			dialog.setTitle("Project Selection");
			dialog.setMessage("Choose a project");
			dialog.setElements(projects);
			IProject currentProject = LaunchUtils.getSelectedProject();
			if (currentProject != null)
			{
				// The dialog lists C projects, so the selected project's C project is preselected
				for (ICProject cProject : projects)
				{
					if (cProject.getElementName().equals(currentProject.getName()))
					{
						dialog.setInitialSelections(new Object[] {cProject});
					}
				}
			}
			ICProject selectedProject = null;
			if (dialog.open() == Window.OK)
			{
				selectedProject = (ICProject)dialog.getFirstResult();
				
				if (selectedProject != null && launchConfigurationModel != null)
				{
					launchConfigurationModel.setProject(selectedProject.getElementName());
				}
			}
		}
		catch (Exception e)
		{
			Activator.log(e);
		}
	}

	/**
	 * The list elements must be java.io.File, because the label provider casts to File. Only the
	 * file name is stored, so the ELF is later resolved relative to the project. With no query
	 * model or no list, the dialog opens empty.
	 */
	void handleElfSearchButtonSelected(final LaunchConfigurationModel launchConfigurationModel, ElfQueryModel elfQueryModel)
	{
		// Create a label provider
		ILabelProvider labelProvider = new LabelProvider() {
			// Override getText to return filename instead of string returned by toString
			@Override
			public String getText(Object arg0) {
				return ((File)arg0).getName();
			}

			// Override getImage to return the run icon
			@Override
			public Image getImage(Object element) {
				return DebugUITools.getImage(IDebugUIConstants.IMG_ACT_RUN);
			}
		};
		// Create the dialog
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle("ELF Selection");
		dialog.setMessage("Choose an ELF file");
		
		// Add the ELF files
		List<File> elfFileList = null;
		if (elfQueryModel != null)
		{
			elfFileList = elfQueryModel.getElfFiles();
		}
		if (elfFileList != null)
		{
			dialog.setElements(elfFileList.toArray());
		}
		
		File selectedElf = null;
		if (dialog.open() == Window.OK)
		{
			selectedElf = (File)dialog.getFirstResult();
			
			if (selectedElf != null && launchConfigurationModel != null)
			{
				launchConfigurationModel.setElfFile(selectedElf.getName());
			}
		}
	}
	
	/**
	 * Stores the full path returned by the dialog. Names that do not resolve inside the project
	 * are later looked up as plain filesystem paths. Cancel returns null and leaves the model
	 * unchanged.
	 */
	void handleElfBrowseButtonSelected(final LaunchConfigurationModel launchConfigurationModel)
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		String[] filterExtensions = new String[] {"*.elf"};
		dialog.setFilterExtensions(filterExtensions);
		dialog.setText("Select ELF File");
		String fileName = dialog.open();
		
		if (fileName != null)
		{
			if (launchConfigurationModel != null)
			{
				launchConfigurationModel.setElfFile(fileName);
			}
		}
	}
	
	protected Button createCheckBox (Composite parent, int columnSpan, String label, boolean selected){
		Button button = createCheckButton (parent, label);
		button.setSelection (selected);
		GridData gridData = new GridData (GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = columnSpan;
		button.setLayoutData (gridData);
		return button;
	}

	@Override
	public void createControl(Composite parent) {
		// Falls back to 1 column when the parent does not use a GridLayout.
		int numColumns = 1;
		Layout layout = parent.getLayout();
		if (layout instanceof GridLayout)
		{
			GridLayout grid = (GridLayout)layout;
			numColumns = grid.numColumns;
		}		

		createVerticalSpacer(parent, numColumns);

		// Create project widgets
		createProjectGroup(parent, numColumns, launchConfigurationModel);
		
		// Spacing
		createVerticalSpacer(parent, numColumns);
		
		// Create ELF widgets
		createElfGroup(parent, numColumns, launchConfigurationModel, elfQueryModel);

		// Spacing
		createVerticalSpacer(parent, numColumns);}

	/**
	 * Detaches this tab from both models so they stop calling back into disposed widgets.
	 */
	@Override
	public void dispose() {
		// Clean up tab
		removeListeners();
	}

	/**
	 * Each listener writes into the other listener's model, so one update can come back round.
	 * Keep the written values stable so the echo settles.
	 */
	protected void addListeners()
	{
		// Create the listeners
		elfModelChangeListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Only elfFile changes are mapped back. The dialog is refreshed for every event.
				if (evt.getPropertyName().equals("elfFile"))
				{
					// Set the ELF name in the launch configuration model
					String projectName = launchConfigurationModel.getProject();
					IProject project = LaunchUtils.getProject(projectName);
					// If the project name does not resolve, the launch model is left untouched.
					if (project != null && elfQueryModel != null)
					{
						File elfFile = elfQueryModel.getElfFile();
						if (elfFile != null)
						{
							// Check if the ELF is in the current project
							List<String> elfNames = LaunchUtils.getElfNames(project);
							boolean existsInProject = false;
							// An ELF counts as in-project only if its parent directory, normalised
							// by AltFile.goodSlash, equals the project location exactly and its
							// name is in the discovered list. For a project at /ws/app,
							// /ws/app/app.elf is stored as "app.elf", while /ws/app/sub/x.elf is
							// stored by absolute path.
							String parent = elfFile.getParent();
							if (parent != null)
							{
								parent = AltFile.goodSlash(parent);
								if (parent.equals(project.getLocation().toString()))
								{
									for (String elfName : elfNames)
									{
										if (elfName.equals(elfFile.getName()))
										{
											existsInProject = true;
											break;
										}
									}
								}
							}
							
							if (existsInProject)
							{
								launchConfigurationModel.setElfFile(elfFile.getName());
							}
							// If the actual file (not directory) exists store the absolute path in the model
							else if (elfFile.isFile())
							{
								launchConfigurationModel.setElfFile(elfFile.getAbsolutePath());
							}
							else
							{
								launchConfigurationModel.setElfFile(EMPTY_STRING);
							}
						}
						else
						{
							launchConfigurationModel.setElfFile(EMPTY_STRING);
						}
					}
				}
				// Tell the launch configuration to update
				updateLaunchConfigurationDialog();
			}
		};
		launchConfigurationModelChangeListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent event)
			{
				String propertyName = event.getPropertyName();
				// A new project invalidates the old ELF list. A discovered default is stored
				// relative to the project location.
				if (propertyName.equals(LaunchConfigurationModel.PROJECT_PROPERTY))
				{
					// Clear the ELF file names
					elfQueryModel.reset();
					// Get new ELF names
					String projectName = launchConfigurationModel.getProject();
					IProject project = LaunchUtils.getProject(projectName);
					if (project != null)
					{
						// Search for ELF files but not the build output dir
						String defaultElfFile = LaunchUtils.discoverElfFilesAndGetDefaultSelection
								(project, elfQueryModel, false);
						if (defaultElfFile != null)
						{
							elfQueryModel.setElfFile(defaultElfFile, project.getLocation().toString());
						}
					}
				}
				else if (propertyName.equals(LaunchConfigurationModel.ELF_FILE_PROPERTY))
				{
					// Ensure the ELF model is updated if the launch configuration model is changed
					String projectName = launchConfigurationModel.getProject();
					IProject project = LaunchUtils.getProject(projectName);
					if (project != null)
					{
						// getElfFile must not return null here, because isEmpty is called on it
						// directly.
						String elfName = launchConfigurationModel.getElfFile();
						// If the string is not empty, check if the ELF is in the project
						if (!elfName.isEmpty())
						{
							// The name is tried first relative to the project, then as a
							// filesystem path. This is the same order that isValid uses.
							IFile elfFile = project.getFile(elfName);
							// Initialise the ELF model based on whether the ELF file is in the project
							// or external to the project
							if (elfFile.exists())
							{
								elfQueryModel.setElfFile(elfName, project.getLocation().toString());
							}
							else
							{
								File userElfFile = new File(elfName);
								if (userElfFile.exists())
								{
									elfQueryModel.setElfFile(userElfFile);
								}
								else
								{
									// The ELF does not exist
									elfQueryModel.setElfFile(null);
								}
							}
						}
						else
						{
							elfQueryModel.setElfFile(null);
						}
					}
				}
				updateLaunchConfigurationDialog();
			}
			
		};
		// Add the listeners
		elfQueryModel.addPropertyChangeListener(elfModelChangeListener);
		launchConfigurationModel.addPropertyChangeListener(launchConfigurationModelChangeListener);
	}
	
	/**
	 * The null checks cover a tab that is disposed before addListeners ran.
	 */
	protected void removeListeners()
	{
		// Remove the listeners
		if (elfModelChangeListener != null)
		{
			elfQueryModel.removePropertyChangeListener(elfModelChangeListener);
		}		
		if (launchConfigurationModelChangeListener != null)
		{
			launchConfigurationModel.removePropertyChangeListener(launchConfigurationModelChangeListener);
		}
	}
	
	/**
	 * Must run after createControl and after the model is set. SWT.Modify pushes every keystroke
	 * into the model, so typing in the project box reruns ELF discovery on each change.
	 */
	protected void bindValues()
	{
		DataBindingContext context = new DataBindingContext();
		
		// Bind the project text to the launch configuration model
		IObservableValue widgetValue = WidgetProperties.text(SWT.Modify).observe(projectText);
		IObservableValue modelValue = BeanProperties.value(
			LaunchConfigurationModel.class, LaunchConfigurationModel.PROJECT_PROPERTY)
			.observe(launchConfigurationModel);
		context.bindValue(widgetValue, modelValue);
		
		// Bind the elf file text to the launch configuration model
		widgetValue = WidgetProperties.text(SWT.Modify).observe(elfText);
		modelValue = BeanProperties.value(
			LaunchConfigurationModel.class, LaunchConfigurationModel.ELF_FILE_PROPERTY)
			.observe(launchConfigurationModel);
		context.bindValue(widgetValue, modelValue);
	}
	
	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		
		String programName = EMPTY_STRING;
		try
		{
			// The stored ELF is read before the model's project is set: project discovery may
			// pick a default ELF and refresh the dialog, which applies it to this configuration.
			// For an existing configuration the stored ELF then overwrites the default.
			programName = config.getAttribute(LaunchConfigurationModel.ELF_FILE_PROPERTY,
				defaultProgramName);
			if (!isNewConfigAndHasValidProjectSelected(config, true))
			{
				// Existing configuration, so take the program from it
				launchConfigurationModel.setElfFile(programName);
			}
		}
		catch (CoreException e)
		{
			Activator.log(e);
		}
	}
	
	/**
	 * A configuration counts as new when its stored project equals defaultProjectName, the value
	 * written by setDefaults. Returns true only when the workbench selection matches an open C
	 * project by name. With updateProject set, the model receives either the stored name or the
	 * selected one. On CoreException the model is not changed.
	 */
	protected boolean isNewConfigAndHasValidProjectSelected(ILaunchConfiguration config,
		boolean updateProject)
	{
		try
		{
			String projectName = null;
			// this will be empty if there's no previous launch config
			projectName = config.getAttribute(LaunchConfigurationModel.PROJECT_PROPERTY,
				defaultProjectName);
			
			boolean isNewConfigAndHasValidProjectSelected = false;
			if (projectName.equals(defaultProjectName))
			{
				// This is a newly created launch configuration, and so set the
				//  project name to what's currently selected in the Project Explorer
				IProject currentProject = LaunchUtils.getSelectedProject();
				if (currentProject != null)
				{
					ICProject[] cProjects = LaunchUtils.getCProjects();
					if (cProjects != null)
					{
						for (ICProject cProject : cProjects)
						{
							if (cProject.getElementName().equals(currentProject.getName()))
							{
								projectName = cProject.getElementName();
								isNewConfigAndHasValidProjectSelected = true;
								break;
							}
						}
					}
				}
			}
			
			if (updateProject)
			{
				launchConfigurationModel.setProject(projectName);
			}
			return isNewConfigAndHasValidProjectSelected;
		}
		catch (CoreException e)
		{
			Activator.log(e);
			return false;
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// Both the tab's own keys and the generic CDT keys are written. BuildProgress matches
		// configurations by the CDT project name.
		config.setAttribute(HardwareLaunchConfigurationModel.PROJECT_PROPERTY,
			launchConfigurationModel.getProject());
		config.setAttribute(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY,
			launchConfigurationModel.getElfFile());
			
		// Set generic Eclipse project and program attributes
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME,
			launchConfigurationModel.getProject());
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
			launchConfigurationModel.getElfFile());
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// Set the defaults
		config.setAttribute(HardwareLaunchConfigurationModel.PROJECT_PROPERTY,
			defaultProjectName);
		config.setAttribute(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY,
			defaultProgramName);

		// Set generic Eclipse project and program defaults
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME,
			defaultProjectName);
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
			defaultProgramName);
	}

	/**
	 * Validates the model, not the config argument. Checks run in order and the first failure sets
	 * the only message. A blank or whitespace-only name counts as unspecified.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		// Clear any previous messages
		setErrorMessage(null);
		setMessage(null);

		// Make sure the project is set
		String projectName = launchConfigurationModel.getProject();
		if (projectName == null || projectName.trim().length() == 0)
		{
			setErrorMessage("Project not specified");
			return false;
		}

		// Make sure the project exists
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists())
		{
			setErrorMessage("Project does not exist");
			return false;
		}
		
		// Make sure the ELF is ok
		if (elfQueryModel.isElfFileHasError())
		{
			setErrorMessage("ELF file is invalid");
			return false;
		}

		// Make sure ELF is set
		String elfName = launchConfigurationModel.getElfFile();
		if (elfName == null || elfName.trim().length() == 0)
		{
			setErrorMessage("ELF file not specified");
			return false;
		}

		// Check if ELF file exists in project	
		project = LaunchUtils.getProject(projectName);
		// When LaunchUtils cannot resolve the project, the ELF existence check is skipped and the
		// configuration passes.
		if (project != null)
		{
			IFile elfFile = project.getFile(elfName);
			if (!elfFile.exists())
			{
				// Check if the file exists external to the project
				File userElfFile = new File(elfName);
				if (!userElfFile.exists())
				{
					setErrorMessage("ELF file does not exist");
					return false;
				}
			}
		}

		return true;
	}
}
