/*
 * Builds the "Main" tab of a launch configuration dialog, where the user picks an SPD file and a
 * simulator directory, or lets both be derived from elfQueryModel while "Use default options" is
 * checked. JFace data binding links the widgets both ways to one ModelsimLaunchConfigurationModel.
 * A property listener on that model refills both paths whenever the project, ELF file or checkbox
 * changes with defaults on, and then refreshes the dialog. initializeFrom copies stored attributes
 * into the model, and performApply writes them back. isValid tests the model's paths on disk in a
 * fixed order and reports only the first failure. createControl must run before bindValues,
 * because the bindings observe the widgets it creates.
 */
package com.torrazo.sbt4e.launch.modelsim;

import com.torrazo.sbt4e.launch.AbstractMainTab;
import com.torrazo.sbt4e.launch.Activator;
import com.torrazo.sbtgui.core.environ.Nios2Environ;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.eclipse.cdt.launch.internal.ui.LaunchImages;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MainTab extends AbstractMainTab {

	/**
	 * The model is registered with the superclass in the constructor, so it is in place before any
	 * control exists. The bindings, the listener, isValid and performApply all read this one
	 * instance.
	 */
	private ModelsimLaunchConfigurationModel modelsimLaunchConfigurationModel = new ModelsimLaunchConfigurationModel();
	/**
	 * This field holds the listener so that removeListeners can detach the same instance. It stays
	 * null until addListeners runs.
	 */
	private PropertyChangeListener modelsimLaunchConfigurationModelChangeListener;

	private Label spdLabel;
	private Text spdText;
	private Button spdButton;

	private Button useDefaultOptionsCheckBox;

	/**
	 * This text is also quoted inside two isValid error messages, so changing the checkbox label
	 * changes those messages too.
	 */
	private String useDefaultOptionsName = "Use default options";

	private Label modelsimLabel;
	private Text modelsimText;
	private Button modelsimButton;

	/**
	 * These defaults are written by setDefaults and also serve as fallbacks in initializeFrom when
	 * an attribute is absent.
	 */
	protected final static String defaultModelsimPath = "";
	protected final static String defaultSpdFile = "";
	/**
	 * The value true matches the model's initial useDefault and the checkbox, which is created
	 * already checked.
	 */
	protected final static boolean defaultUseDefault = true;

	private static final String modelsimPathToolTipText = "A path to ModelSim executable";

	private static final String spdFileToolTipText = "An xml file containing a list of generated files for simulation purposes";

	private static final String useDefaultOptionsToolTipText = "Uses the information in ELF file to locate SPD file and environment variable to discover ModelSim path";

	public MainTab() {
		super.setLaunchConfigurationModel(modelsimLaunchConfigurationModel);
	}

	// Return the name to display for the tab
	public String getName() {
		return "Main";
	}

	public String getId() {
		return "com.torrazo.sbt4e.launch.modelsim.MainTab";
	}

	// Return the image to be displayed on the tab
	public Image getImage() {
		return LaunchImages.get(LaunchImages.IMG_VIEW_MAIN_TAB);
	}

	// Create the top level control of the tab
	public void createControl(Composite parent) {
		// There are three columns: each path text spans two, its Browse button takes one, and the
		// labels span all three.
		int numColumns = 3;

		Composite parentComposite = new Composite(parent, SWT.NONE);
		super.setControl(parentComposite);

		// Use GridLayout with three columns
		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = numColumns;
		parentComposite.setLayout(projectLayout);

		// The superclass adds its controls first, so they sit above the simulation group in the
		// grid.
		super.createControl(parentComposite);

		// Create the required controls to edit configuration data
		createSimulationOptionsGroup(parentComposite, numColumns);

		addListeners();

		// Binding needs the widgets created above. By default, each JFace binding first copies the
		// model value into its widget.
		bindValues();
	};

	protected void addListeners() {
		super.addListeners();

		this.modelsimLaunchConfigurationModelChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {

				String propertyName = event.getPropertyName();

				// Only project, ELF or checkbox changes trigger re-derivation. The setSpdFile and
				// setModelsimPath calls below fire their own events and re-enter this listener,
				// but those names skip this branch and only refresh the dialog, so no loop forms.
				if (propertyName.equals(ModelsimLaunchConfigurationModel.PROJECT_PROPERTY)
						|| (propertyName.equals(ModelsimLaunchConfigurationModel.ELF_FILE_PROPERTY))
						|| (propertyName.equals(ModelsimLaunchConfigurationModel.USE_DEFAULT_PROPERTY))) {
					// When the box is unchecked, paths the user typed or browsed are left as they
					// are.
					if ((modelsimLaunchConfigurationModel.getUseDefault())) {
						// A path that cannot be derived becomes "" rather than null. The text
						// widget then shows it as blank, and isValid reports it as not specified.
						if (elfQueryModel.getSpdPath() != null)
							modelsimLaunchConfigurationModel.setSpdFile(elfQueryModel.getSpdPath().getPath());
						else
							modelsimLaunchConfigurationModel.setSpdFile("");
						if (elfQueryModel.getModelSimPath() != null)
							modelsimLaunchConfigurationModel.setModelsimPath(elfQueryModel.getModelSimPath().getPath());
						else
							modelsimLaunchConfigurationModel.setModelsimPath("");
					}
				}

				// This refresh runs for every model property, so the dialog re-checks the tab
				// after each edit.
				updateLaunchConfigurationDialog();
			}
		};

		modelsimLaunchConfigurationModel.addPropertyChangeListener(modelsimLaunchConfigurationModelChangeListener);

	}

	protected void removeListeners() {
		// The null check makes the call harmless if it runs before addListeners.
		if (modelsimLaunchConfigurationModelChangeListener != null) {
			modelsimLaunchConfigurationModel
					.removePropertyChangeListener(modelsimLaunchConfigurationModelChangeListener);
		}
	}

	protected void createSimulationOptionsGroup(Composite parent, int columnSpan) {

		Group simulationGroup = new Group(parent, SWT.NONE);
		// The group spans the full width of the parent grid and lays out its rows in its own
		// three-column grid.
		GridData simulationGroupGridData = new GridData(GridData.FILL_HORIZONTAL);
		simulationGroupGridData.horizontalSpan = columnSpan;
		simulationGroup.setLayoutData(simulationGroupGridData);

		GridLayout simulationGroupGridLayout = new GridLayout();
		simulationGroupGridLayout.numColumns = 3;
		simulationGroupGridLayout.marginHeight = 5;
		simulationGroupGridLayout.marginWidth = 5;
		simulationGroup.setLayout(simulationGroupGridLayout);

		simulationGroup.setText("Simulation options");

		createSpdGroup(simulationGroup, simulationGroupGridLayout.numColumns);
		createModelsimGroup(simulationGroup, simulationGroupGridLayout.numColumns);
		// The spacer separates the two path rows from the checkbox below them.
		createVerticalSpacer(simulationGroup, simulationGroupGridLayout.numColumns);
		useDefaultOptionsCheckBox = createCheckBox(simulationGroup, simulationGroupGridLayout.numColumns,
				useDefaultOptionsName, true);
		useDefaultOptionsCheckBox.setToolTipText(useDefaultOptionsToolTipText);
	}

	protected void createSpdGroup(Composite parent, int columnSpan) {
		spdLabel = new Label(parent, SWT.NONE);
		GridData spdLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		spdLabelGridData.horizontalSpan = columnSpan;
		spdLabel.setLayoutData(spdLabelGridData);
		spdLabel.setText("SPD file:");

		spdText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData spdTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		// The text takes two of the three columns, which leaves the last column for the Browse
		// button.
		spdTextGridData.horizontalSpan = 2;
		spdText.setLayoutData(spdTextGridData);
		spdText.setToolTipText(spdFileToolTipText);

		spdButton = createPushButton(parent, "Browse...", null);
		spdButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleSpdButtonSelected();
			}
		});
	}

	protected void createModelsimGroup(Composite parent, int columnSpan) {
		modelsimLabel = new Label(parent, SWT.NONE);
		GridData modelsimLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		modelsimLabelGridData.horizontalSpan = columnSpan;
		modelsimLabel.setLayoutData(modelsimLabelGridData);
		modelsimLabel.setText("Modelsim path:");

		modelsimText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData modelsimTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		modelsimTextGridData.horizontalSpan = 2;
		modelsimText.setLayoutData(modelsimTextGridData);
		modelsimText.setToolTipText(modelsimPathToolTipText);

		modelsimButton = createPushButton(parent, "Browse...", null);
		modelsimButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleModelsimButtonSelected();
			}
		});
	}

	/**
	 * The dialog opens a file chooser filtered to *.spd. Cancelling returns null and leaves the
	 * model unchanged. A chosen path goes to the model, and the binding then shows it in spdText.
	 */
	protected void handleSpdButtonSelected() {
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		String[] filterExtensions = new String[] { "*.spd" };
		dialog.setFilterExtensions(filterExtensions);
		dialog.setText("Select SPD File");

		String fileName = dialog.open();

		if (fileName != null) {
			modelsimLaunchConfigurationModel.setSpdFile(fileName);
		}
	}

	protected void handleModelsimButtonSelected() {
		// Only a directory is chosen here; isValid later looks for the vsim executable inside it.
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
		dialog.setText("Select ModelSim Location");

		String pathName = dialog.open();

		if (pathName != null) {
			modelsimLaunchConfigurationModel.setModelsimPath(pathName);
		}
	}

	@Override
	protected void bindValues() {
		// Each call creates a new context, and the bindings below belong to it.
		DataBindingContext context = new DataBindingContext();

		super.bindValues();

		// SWT.Modify pushes each keystroke into the model, so validation follows typing and does
		// not wait for focus loss.
		IObservableValue widgetValue = WidgetProperties.text(SWT.Modify).observe(spdText);
		IObservableValue modelValue = BeanProperties.value(ModelsimLaunchConfigurationModel.class,
				ModelsimLaunchConfigurationModel.SPD_FILE_PROPERTY).observe(modelsimLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.text(SWT.Modify).observe(modelsimText);
		modelValue = BeanProperties.value(ModelsimLaunchConfigurationModel.class,
				ModelsimLaunchConfigurationModel.MODELSIM_PATH_PROPERTY).observe(modelsimLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.selection().observe(useDefaultOptionsCheckBox);
		modelValue = BeanProperties.value(ModelsimLaunchConfigurationModel.class,
				ModelsimLaunchConfigurationModel.USE_DEFAULT_PROPERTY).observe(modelsimLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		// One observable of the inverted flag drives the enabled state of all six path widgets.
		// For example, checking the box sets useDefault to true and useDefaultInverted to false,
		// which disables both labels, texts and Browse buttons.
		modelValue = BeanProperties.value(ModelsimLaunchConfigurationModel.class,
				ModelsimLaunchConfigurationModel.USE_DEFAULT_INVERTED_PROPERTY)
				.observe(modelsimLaunchConfigurationModel);

		widgetValue = WidgetProperties.enabled().observe(spdLabel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.enabled().observe(spdText);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.enabled().observe(spdButton);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.enabled().observe(modelsimLabel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.enabled().observe(modelsimText);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.enabled().observe(modelsimButton);
		context.bindValue(widgetValue, modelValue);
	}

	/**
	 * Checks run in this order: superclass, SPD set, SPD exists, simulator directory set,
	 * directory exists, executable present in it. The first failure sets the message and returns
	 * false. The values come from the model, not from the configuration argument.
	 */
	public boolean isValid(ILaunchConfiguration configuration) {
		if (!super.isValid(configuration)) {
			return false;
		}

		String spdName = modelsimLaunchConfigurationModel.getSpdFile();
		// A name made only of whitespace counts as missing.
		if (spdName == null || spdName.trim().length() == 0) {
			String quartusProjectDir = elfQueryModel.getElfQuartusProjectDir();
			// For example, with defaults on and no project directory from the ELF query, the
			// message explains why no default exists. Otherwise it just reports the missing file.
			if (quartusProjectDir == null && modelsimLaunchConfigurationModel.getUseDefault()) {
				setErrorMessage(
						"Unable to determine default SPD file because Quartus Prime project directory has not been set in the ELF section, please manually browse for SPD file");
			} else {
				setErrorMessage("SPD file not specified");
			}
			return false;
		} else {
			File spdFile = new File(spdName);
			if (!spdFile.exists()) {
				// When defaults are on, the message tells the user to uncheck the box, because the
				// path field is disabled and cannot be edited.
				if (modelsimLaunchConfigurationModel.getUseDefault()) {
					setErrorMessage("SPD file does not exist in the default location, please uncheck \""
							+ useDefaultOptionsName + "\" and browse for the file");
				} else {
					setErrorMessage("SPD file does not exist");
				}
				return false;
			} else {
				String modelsimName = modelsimLaunchConfigurationModel.getModelsimPath();
				if (modelsimName == null || modelsimName.length() == 0) {
					setErrorMessage("ModelSim path not specified");
					return false;
				} else {
					IPath modelsimPath = new Path(modelsimName);
					if (!modelsimPath.toFile().exists()) {
						if (modelsimLaunchConfigurationModel.getUseDefault()) {
							setErrorMessage("ModelSim path does not exist in the default location, please uncheck \""
									+ useDefaultOptionsName + "\" and browse for the file");
						} else {
							setErrorMessage("ModelSim path does not exist");
						}
						return false;
					} else {
						// The Nios2Environ.isWin32() check selects the executable name. For
						// example, the directory "C:/sim/win32" is checked for
						// "C:/sim/win32/vsim.exe" on Windows and for "vsim" elsewhere.
						String modelsimProgram = Nios2Environ.isWin32() ? "vsim.exe" : "vsim";
						File modelsimFile = new File(modelsimName, modelsimProgram);
						if (!modelsimFile.exists()) {
							setErrorMessage(
									"Executable file \"" + modelsimProgram + "\" does not exist in ModelSim path");
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {

		try {
			// useDefault is set before the paths. Its event can let the listener fill both paths
			// from elfQueryModel, and the stored values set next then overwrite those.
			boolean useDefault = config.getAttribute(ModelsimLaunchConfigurationModel.USE_DEFAULT_PROPERTY,
					defaultUseDefault);
			modelsimLaunchConfigurationModel.setUseDefault(useDefault);

			String spdFile = config.getAttribute(ModelsimLaunchConfigurationModel.SPD_FILE_PROPERTY, defaultSpdFile);
			modelsimLaunchConfigurationModel.setSpdFile(spdFile);

			String modelsimPath = config.getAttribute(ModelsimLaunchConfigurationModel.MODELSIM_PATH_PROPERTY,
					defaultModelsimPath);

			modelsimLaunchConfigurationModel.setModelsimPath(modelsimPath);

		} catch (CoreException e) {
			// A read failure is only logged. Values set before the failure stay in the model, and
			// super.initializeFrom still runs.
			Activator.log(e);
		}

		super.initializeFrom(config);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {

		super.performApply(config);

		// The attribute keys are the model's property names, the same keys
		// Nios2ModelsimLaunchDelegate reads when launching.
		config.setAttribute(ModelsimLaunchConfigurationModel.SPD_FILE_PROPERTY,
				modelsimLaunchConfigurationModel.getSpdFile());

		config.setAttribute(ModelsimLaunchConfigurationModel.MODELSIM_PATH_PROPERTY,
				modelsimLaunchConfigurationModel.getModelsimPath());

		config.setAttribute(ModelsimLaunchConfigurationModel.USE_DEFAULT_PROPERTY,
				modelsimLaunchConfigurationModel.getUseDefault());

	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {

		super.setDefaults(config);

		// A fresh configuration starts with empty paths and defaults enabled.
		config.setAttribute(ModelsimLaunchConfigurationModel.SPD_FILE_PROPERTY, defaultSpdFile);
		config.setAttribute(ModelsimLaunchConfigurationModel.MODELSIM_PATH_PROPERTY, defaultModelsimPath);
		config.setAttribute(ModelsimLaunchConfigurationModel.USE_DEFAULT_PROPERTY, defaultUseDefault);
	}

}
