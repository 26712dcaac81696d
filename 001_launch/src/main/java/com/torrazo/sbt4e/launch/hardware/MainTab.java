/*
 * Builds the "Main" tab of a hardware launch configuration: it lays out connection, System ID and
 * processor-control widgets, binds them both ways to one HardwareLaunchConfigurationModel, and
 * copies that model to and from the ILaunchConfiguration. initializeFrom reads stored attributes
 * into the model, performApply and setDefaults write attributes back, and isValid checks the
 * model's current values. The Browse buttons query System Console behind a progress dialog and
 * store the chosen connection's path, cable, device, index and instance into the model. A property
 * listener on the model refills the System ID fields from the ELF query model whenever the ELF
 * file or project changes, then refreshes the dialog. createControl must run first, because the
 * listener and the bindings are set up there and need the widgets it creates.
 */
package com.torrazo.sbt4e.launch.hardware;

import com.torrazo.sbt4e.launch.AbstractMainTab;
import com.torrazo.sbt4e.launch.Activator;
import com.torrazo.sbt4e.launch.LaunchUtils;
import com.torrazo.sbt4e.systemconsole.ConnectionListSelectionDialog;
import com.torrazo.sbt4e.systemconsole.ConnectionProperties;
import com.torrazo.sbt4e.systemconsole.ConnectionProperties.SLDType;
import com.torrazo.sbt4e.systemconsole.GetServicePathsProgress;
import com.torrazo.sbt4e.systemconsole.SystemConsoleAccessException;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.ServiceType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleTCLException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.cdt.launch.internal.ui.LaunchImages;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class MainTab extends AbstractMainTab {

	/**
	 * The model shared with the superclass (registered in the constructor); every widget binding,
	 * the browse handlers, initializeFrom, performApply and isValid read or write this one
	 * instance.
	 */
	private HardwareLaunchConfigurationModel hardwareLaunchConfigurationModel = new HardwareLaunchConfigurationModel();
	/**
	 * Kept in a field so removeListeners can detach the same instance that addListeners attached;
	 * it stays null until addListeners runs.
	 */
	private PropertyChangeListener hardwareLaunchConfigurationModelChangeListener;

	private Label processorPathLabel;
	private Text processorPathText;
	private Button processorPathBrowseButton;
	private Label bytestreamPathLabel;
	private Text bytestreamPathText;
	private Button bytestreamPathBrowseButton;
	private Button connectToConsoleCheckButton;
	private Button checkSysidCheckButton;
	private Button checkTimestampCheckButton;
	private Label sysidBaseAddressLabel;
	private Text sysidBaseAddressText;
	private Label sysidHashLabel;
	private Text sysidHashText;
	private Label sysidTimestampLabel;
	private Text sysidTimestampText;
	private Button downloadElfCheckButton;
	private Button resetProcessorCheckButton;
	private Button startProcessorCheckButton;

	/**
	 * Fallback values used both by initializeFrom, when an attribute is absent, and by
	 * setDefaults, so changing one here changes both paths. Strings default to empty, which
	 * isValid treats as "not specified"; reset defaults to false while download, start, console
	 * and both checks default to true.
	 */
	protected static final String defaultProcessorPath = "";
	protected static final String defaultProcessorCableName = "";
	protected static final String defaultProcessorDeviceName = "";
	protected static final String defaultProcessorDeviceIndex = "";
	protected static final String defaultProcessorInstanceId = "";
	protected static final String defaultBytestreamPath = "";
	protected static final String defaultBytestreamCableName = "";
	protected static final String defaultBytestreamDeviceName = "";
	protected static final String defaultBytestreamDeviceIndex = "";
	protected static final String defaultBytestreamInstanceId = "";
	protected static final boolean defaultConnectToConsole = true;
	protected static final boolean defaultCheckSysid = true;
	protected static final boolean defaultCheckTimestamp = true;
	protected static final String defaultSysidBaseAddress = "";
	protected static final String defaultSysidHash = "";
	protected static final String defaultSysidTimestamp = "";
	protected static final boolean defaultDownloadElf = true;
	protected static final boolean defaultResetProcessor = false;
	protected static final boolean defaultStartProcessor = true;
	protected static final String defaultQuartusProjectDir = "";

	/**
	 * Tooltip texts attached to the matching widgets as they are created in the create*Group
	 * methods.
	 */
	private final static String processorPathToolTipText = "A System Console processor service path that represents a connection to Nios II debug core";
	private final static String bytestreamPathToolTipText = "A System Console bytestream service path that represents a connection to JTAG UART device";
	private final static String pathBrowseToolTipText = "Browse for available connections by querying System Console (require System Console running, please start the application from Eclipse menu: Nios II -> System Console)";
	private final static String connectToConsoleToolTipText = "Connects input and output to JTAG UART console";
	private final static String checkSysidToolTipText = "Checks the unique ID to make sure system on hardware matches system targeted by application, do not launch if fail";
	private final static String checkTimestampToolTipText = "Checks the timestamp to make sure system on hardware is in sync with design used in generating BSP, do not launch if fail";
	private final static String sysidBaseAddressToolTipText = "Base address for System ID component";
	private final static String sysidHashToolTipText = "Unique ID value that should match the value in System ID component";
	private final static String sysidTimestampToolTipText = "Timestamp value that should match the value in System ID component";
	private final static String downloadElfToolTipText = "Downloads ELF file to memory and set the Program Counter to the reset address provided in the ELF file";
	private final static String resetProcessorToolTipText = "Resets the processor (by asserting jtag_debug_module_reset signal) and puts it into debug mode";
	private final static String startProcessorToolTipText = "Puts the processor into run mode";

	/**
	 * Registers this tab's model with the superclass before any control exists, so base-class code
	 * and this class work on the same object.
	 */
	public MainTab() {
		super();
		super.setLaunchConfigurationModel(hardwareLaunchConfigurationModel);
	}

	@Override
	public String getName() {
		return "Main";
	}

	@Override
	public String getId() {
		return "com.torrazo.sbt4e.launch.hardware.MainTab";
	}

	@Override
	public Image getImage() {
		// Reuses the CDT main-tab image from its internal LaunchImages registry.
		return LaunchImages.get(LaunchImages.IMG_VIEW_MAIN_TAB);
	}

	@Override
	public void createControl(Composite parent) {
		// Three columns for the outer layout; the same count is passed as the horizontal span of
		// each group so every group fills a full row.
		int numColumns = 3;

		Composite parentComposite = new Composite(parent, SWT.NONE);
		// The composite becomes the tab's control before anything is added to it;
		// super.createControl then places the base tab's widgets into it, ahead of the groups
		// built below.
		super.setControl(parentComposite);

		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = numColumns;
		parentComposite.setLayout(projectLayout);

		super.createControl(parentComposite);

		createConnectionGroup(parentComposite, numColumns);

		// Spacers separate the three groups vertically; each spans all three columns.
		createVerticalSpacer(parentComposite, numColumns);

		createSysidGroup(parentComposite, numColumns);

		createVerticalSpacer(parentComposite, numColumns);

		createProcessorControlGroup(parentComposite, numColumns);

		// Listeners and bindings come last because bindValues observes the widget fields assigned
		// by the create*Group calls above; called earlier, those fields would still be null.
		addListeners();
		bindValues();
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// One listener reacts to every model property change; only ELF-file and project changes
		// refill the System ID values, but every change ends by refreshing the launch dialog.
		hardwareLaunchConfigurationModelChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String propertyName = event.getPropertyName();

				if (propertyName.equals(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY)
						|| propertyName.equals(HardwareLaunchConfigurationModel.PROJECT_PROPERTY)) {
					// The project name from the model is resolved to a workspace project; a null
					// result is handled as an invalid project.
					String projectName = hardwareLaunchConfigurationModel.getProject();
					IProject project = LaunchUtils.getProject(projectName);
					if (project != null) {
						// Only query the ELF file when the project is valid
						File elfFile = elfQueryModel.getElfFile();
						// The ELF is queried only when it exists as a regular file; a missing path
						// or a directory falls to the branch that clears the fields.
						if (elfFile != null && elfFile.isFile()) {
							// The base address, unique ID, timestamp and Quartus project directory
							// all come from the ELF query model, so the read-only System ID fields
							// always reflect the current ELF.
							hardwareLaunchConfigurationModel.setSysidBaseAddress(elfQueryModel
									.getElfSysIdBase());
							hardwareLaunchConfigurationModel.setSysidHash(elfQueryModel
									.getElfSysIdHash());
							hardwareLaunchConfigurationModel.setSysidTimestamp(elfQueryModel
									.getElfSysIdTimeStamp());
							hardwareLaunchConfigurationModel.setQuartusProjectDir(elfQueryModel
									.getElfQuartusProjectDir());
						} else {
							// Empty strings, not null, are stored; with checks enabled isValid
							// then reports that the ELF holds no System ID values.
							hardwareLaunchConfigurationModel.setSysidBaseAddress("");
							hardwareLaunchConfigurationModel.setSysidHash("");
							hardwareLaunchConfigurationModel.setSysidTimestamp("");
							hardwareLaunchConfigurationModel.setQuartusProjectDir("");
						}
					} else {
						// Clean the sysID text field when the project is invalid
						hardwareLaunchConfigurationModel.setSysidBaseAddress("");
						hardwareLaunchConfigurationModel.setSysidHash("");
						hardwareLaunchConfigurationModel.setSysidTimestamp("");
						hardwareLaunchConfigurationModel.setQuartusProjectDir("");
					}
				}

				// Called for any property, so edits bound through the widgets also re-run
				// validation and update the dialog's Apply state.
				updateLaunchConfigurationDialog();
			}
		};

		hardwareLaunchConfigurationModel
				.addPropertyChangeListener(hardwareLaunchConfigurationModelChangeListener);
	}

	@Override
	protected void removeListeners() {
		super.removeListeners();

		// Guards the case where removeListeners runs before addListeners ever created the
		// listener.
		if (hardwareLaunchConfigurationModelChangeListener != null) {
			hardwareLaunchConfigurationModel
					.removePropertyChangeListener(hardwareLaunchConfigurationModelChangeListener);
		}
	}

	@Override
	protected void bindValues() {
		super.bindValues();

		// A new binding context per call; each bindValue below uses default strategies, so the
		// widget updates the model and model setters update the widget.
		DataBindingContext context = new DataBindingContext();

		// Text is observed on SWT.Modify, so the model follows each change of the text; these path
		// fields are read-only, so in practice changes arrive from the model side.
		IObservableValue widgetValue = WidgetProperties.text(SWT.Modify).observe(processorPathText);
		IObservableValue modelValue = BeanProperties.value(
				HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.text(SWT.Modify).observe(bytestreamPathText);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.selection().observe(connectToConsoleCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		// The connect-to-console model value is also bound to the enabled state of the JTAG UART
		// label, text and Browse button, so clearing that checkbox greys out the whole bytestream
		// row.
		widgetValue = WidgetProperties.enabled().observe(bytestreamPathLabel);
		context.bindValue(widgetValue, modelValue);
		widgetValue = WidgetProperties.enabled().observe(bytestreamPathText);
		context.bindValue(widgetValue, modelValue);
		widgetValue = WidgetProperties.enabled().observe(bytestreamPathBrowseButton);
		context.bindValue(widgetValue, modelValue);

		// The two check flags are bound separately; isValid uses them to choose which System ID
		// values must be present and decodable.
		widgetValue = WidgetProperties.selection().observe(checkSysidCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.selection().observe(checkTimestampCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		// The three System ID text fields mirror model values that the property listener or
		// initializeFrom fills; they are not editable by the user.
		widgetValue = WidgetProperties.text(SWT.Modify).observe(sysidBaseAddressText);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.SYSID_BASE_ADDRESS_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.text(SWT.Modify).observe(sysidHashText);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.SYSID_HASH_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.text(SWT.Modify).observe(sysidTimestampText);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.SYSID_TIMESTAMP_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		// Processor-control checkboxes map one-to-one onto boolean model properties that
		// performApply stores.
		widgetValue = WidgetProperties.selection().observe(downloadElfCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.selection().observe(resetProcessorCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);

		widgetValue = WidgetProperties.selection().observe(startProcessorCheckButton);
		modelValue = BeanProperties.value(HardwareLaunchConfigurationModel.class,
				HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY).observe(
				hardwareLaunchConfigurationModel);
		context.bindValue(widgetValue, modelValue);
	}

	/**
	 * The connection group uses three columns: each row is a label spanning the row, then a text
	 * field and a Browse button sharing the next row.
	 */
	void createConnectionGroup(Composite parent, int columnSpan) {
		Group group = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = columnSpan;
		group.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		group.setLayout(gridLayout);

		group.setText("Connections");

		// Both connection rows are passed the group's own column count so their labels span the
		// group, not the outer layout.
		createProcessorConnectionGroup(group, gridLayout.numColumns);
		createBytestreamConnectionGroup(group, gridLayout.numColumns);

		// The checkbox starts from the model's current value; the binding set up later keeps the
		// two in step.
		connectToConsoleCheckButton = createCheckBox(group, columnSpan,
				"Connect JTAG UART to console",
				hardwareLaunchConfigurationModel.getConnectToConsole());
		connectToConsoleCheckButton.setToolTipText(connectToConsoleToolTipText);
	}

	void createProcessorConnectionGroup(Composite parent, int columnSpan) {
		processorPathLabel = new Label(parent, SWT.NONE);
		GridData processorConnectionLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		processorConnectionLabelGridData.horizontalSpan = columnSpan;
		processorPathLabel.setLayoutData(processorConnectionLabelGridData);
		processorPathLabel.setText("Processor:");

		processorPathText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData processorConnectionTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		processorPathText.setLayoutData(processorConnectionTextGridData);
		// Read-only so the path can only change through the Browse dialog, which also stores the
		// matching cable, device, index and instance values; typed edits would leave those stale.
		processorPathText.setEditable(false);
		processorPathText.setToolTipText(processorPathToolTipText);

		processorPathBrowseButton = createPushButton(parent, "Browse...", null);
		processorPathBrowseButton.setToolTipText(pathBrowseToolTipText);
		// The button only forwards to a handler method so the handler can be called without a
		// widget event.
		processorPathBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleProcessorPathBrowseButtonSelected();
			}
		});
	}

	void createBytestreamConnectionGroup(Composite parent, int columnSpan) {
		bytestreamPathLabel = new Label(parent, SWT.NONE);
		GridData bytestreamPathLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		bytestreamPathLabelGridData.horizontalSpan = columnSpan;
		bytestreamPathLabel.setLayoutData(bytestreamPathLabelGridData);
		bytestreamPathLabel.setText("JTAG UART:");

		bytestreamPathText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData bytestreamConnectionTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		bytestreamPathText.setLayoutData(bytestreamConnectionTextGridData);
		// Read-only for the same reason as the processor path: the bytestream path and its
		// connection details are set together.
		bytestreamPathText.setEditable(false);
		bytestreamPathText.setToolTipText(bytestreamPathToolTipText);

		bytestreamPathBrowseButton = createPushButton(parent, "Browse...", null);
		bytestreamPathBrowseButton.setToolTipText(pathBrowseToolTipText);
		bytestreamPathBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleBytestreamPathBrowseButtonSelected();
			}
		});
	}

	/**
	 * Two-column group: the check boxes come first, then label and text pairs for base address,
	 * unique ID and timestamp.
	 */
	void createSysidGroup(Composite parent, int columnSpan) {
		Group group = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = columnSpan;
		group.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		group.setLayout(gridLayout);

		group.setText("System ID Checks");

		checkSysidCheckButton = createCheckBox(group, columnSpan, "Check unique ID",
				hardwareLaunchConfigurationModel.getCheckSysid());
		checkSysidCheckButton.setToolTipText(checkSysidToolTipText);

		checkTimestampCheckButton = createCheckBox(group, columnSpan, "Check timestamp",
				hardwareLaunchConfigurationModel.getCheckTimestamp());
		checkTimestampCheckButton.setToolTipText(checkTimestampToolTipText);

		// Horizontal indent, in pixels, that shifts each System ID label right so the labels sit
		// visually under the checkboxes.
		final int indent = 50;

		sysidBaseAddressLabel = new Label(group, SWT.NONE);
		GridData sysidBaseAddressLabelGridData = new GridData();
		sysidBaseAddressLabelGridData.horizontalIndent = indent;
		sysidBaseAddressLabelGridData.horizontalAlignment = SWT.END;
		sysidBaseAddressLabel.setLayoutData(sysidBaseAddressLabelGridData);
		sysidBaseAddressLabel.setText("Base address:");

		sysidBaseAddressText = new Text(group, SWT.SINGLE | SWT.BORDER);
		// Width hint of 100 pixels with default height keeps the value fields narrow instead of
		// stretching across the group.
		GridData sysidBaseAddressTextGridData = new GridData(100, SWT.DEFAULT);
		sysidBaseAddressText.setLayoutData(sysidBaseAddressTextGridData);
		// Not editable: these values come from the ELF through the property listener or from
		// stored attributes in initializeFrom.
		sysidBaseAddressText.setEditable(false);
		sysidBaseAddressText.setToolTipText(sysidBaseAddressToolTipText);

		sysidHashLabel = new Label(group, SWT.NONE);
		GridData sysidLabelGridData = new GridData();
		sysidLabelGridData.horizontalIndent = indent;
		sysidLabelGridData.horizontalAlignment = SWT.END;
		sysidHashLabel.setLayoutData(sysidLabelGridData);
		sysidHashLabel.setText("Unique ID:");

		sysidHashText = new Text(group, SWT.SINGLE | SWT.BORDER);
		GridData sysidTextGridData = new GridData(100, SWT.DEFAULT);
		sysidHashText.setLayoutData(sysidTextGridData);
		sysidHashText.setEditable(false);
		sysidHashText.setToolTipText(sysidHashToolTipText);

		sysidTimestampLabel = new Label(group, SWT.NONE);
		GridData timestampLabelGridData = new GridData();
		timestampLabelGridData.horizontalIndent = indent;
		timestampLabelGridData.horizontalAlignment = SWT.END;
		sysidTimestampLabel.setLayoutData(timestampLabelGridData);
		sysidTimestampLabel.setText("Timestamp:");

		sysidTimestampText = new Text(group, SWT.SINGLE | SWT.BORDER);
		GridData timestampTextGridData = new GridData(100, SWT.DEFAULT);
		sysidTimestampText.setLayoutData(timestampTextGridData);
		sysidTimestampText.setEditable(false);
		sysidTimestampText.setToolTipText(sysidTimestampToolTipText);
	}

	/**
	 * Three-column group holding the download, start and reset checkboxes; each starts from the
	 * model's current flag.
	 */
	void createProcessorControlGroup(Composite parent, int columnSpan) {
		Group group = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = columnSpan;
		group.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		group.setLayout(gridLayout);

		group.setText("Processor Control");

		downloadElfCheckButton = createCheckBox(group, columnSpan, "Download ELF",
				hardwareLaunchConfigurationModel.getDownloadElf());
		downloadElfCheckButton.setToolTipText(downloadElfToolTipText);

		startProcessorCheckButton = createCheckBox(group, columnSpan, "Start processor",
				hardwareLaunchConfigurationModel.getStartProcessor());
		startProcessorCheckButton.setToolTipText(startProcessorToolTipText);

		resetProcessorCheckButton = createCheckBox(group, columnSpan, "Reset processor",
				hardwareLaunchConfigurationModel.getResetProcessor());
		resetProcessorCheckButton.setToolTipText(resetProcessorToolTipText);
	}

	/**
	 * The current processor path is passed as the default selection so the dialog can preselect
	 * the existing connection.
	 */
	void handleProcessorPathBrowseButtonSelected() {
		handlePathBrowseButtonSelected("processor", ServiceType.PROCESSOR,
				SLDType.NIOS2_OCI,
				hardwareLaunchConfigurationModel.getProcessorPath());
	}

	/**
	 * Same as the processor handler but lists JTAG UART bytestream connections and preselects the
	 * current bytestream path.
	 */
	void handleBytestreamPathBrowseButtonSelected() {
		handlePathBrowseButtonSelected("JTAG UART", ServiceType.BYTESTREAM,
				SLDType.JTAG_UART,
				hardwareLaunchConfigurationModel.getBytestreamPath());
	}

	/**
	 * Queries System Console for service paths in a cancellable progress dialog, filters the
	 * result to the given SLD type, lets the user pick one in a list dialog and saves it into the
	 * model. Any cancel, error or dismissed dialog returns without touching the model.
	 */
	void handlePathBrowseButtonSelected(String name, ServiceType service, SLDType sld,
			String defaultSelection) {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
		GetServicePathsProgress progress = null;

		// The Quartus project directory from the model is handed to the query; it may be empty
		// when the ELF gave none.
		String quartusProjectDir = hardwareLaunchConfigurationModel.getQuartusProjectDir();

		try {
			progress = new GetServicePathsProgress(service, quartusProjectDir, false);
			// fork=true runs the query off the UI thread; cancelable=true shows a Cancel button,
			// and cancelling surfaces as InterruptedException.
			progressDialog.run(true, true, progress);
		} catch (InterruptedException e) {
			// A cancelled query is silent: no message and no model change.
			return;
		} catch (InvocationTargetException e) {
			// Errors thrown inside the runnable arrive wrapped; the two System Console exception
			// types show their own message, any other cause shows a generic one.
			Throwable throwable = e.getTargetException();
			if (throwable instanceof SystemConsoleAccessException
					|| throwable instanceof SystemConsoleTCLException) {
				MessageDialog.openError(shell, "Get service paths", throwable.getMessage());
			} else {
				MessageDialog.openError(shell, "Get service paths", "Unexpected error");
			}
			return;
		}

		// progress is non-null here because both the construction and the run finished without an
		// exception.
		List<ConnectionProperties> connections = progress.getConnections(sld);

		// A null list ends the method with no dialog and no message.
		if (connections != null) {
			ConnectionListSelectionDialog dialog = new ConnectionListSelectionDialog(shell,
					service, sld);
			dialog.setTitle("Connections to " + name);
			dialog.setMessage("Select a connection to " + name);
			dialog.setInput(connections);
			dialog.setDefaultSelection(defaultSelection);

			// Only OK saves; Cancel or closing the dialog leaves the model as it was.
			if (dialog.open() == Window.OK) {
				ConnectionProperties selected = (ConnectionProperties) dialog.getFirstResult();
				saveConnectionPropertiesToConfig(selected, service);
			}
		}
	}

	/**
	 * Copies all five connection fields into the processor or bytestream properties of the model;
	 * other service types are ignored. The path setter fires the bound property, so the read-only
	 * text updates through the binding.
	 */
	private void saveConnectionPropertiesToConfig(ConnectionProperties connection,
			ServiceType type) {
		// Guards a null first result from the selection dialog.
		if (connection == null)
			return;

		if (type == ServiceType.PROCESSOR) {
			hardwareLaunchConfigurationModel.setProcessorPath(connection.getPath());
			hardwareLaunchConfigurationModel.setProcessorCableName(connection.getCableName());
			hardwareLaunchConfigurationModel.setProcessorDeviceName(connection.getDeviceName());
			hardwareLaunchConfigurationModel.setProcessorDeviceIndex(connection.getDeviceIndex());
			hardwareLaunchConfigurationModel.setProcessorInstanceId(connection.getInstanceId());
		} else if (type == ServiceType.BYTESTREAM) {
			hardwareLaunchConfigurationModel.setBytestreamPath(connection.getPath());
			hardwareLaunchConfigurationModel.setBytestreamCableName(connection.getCableName());
			hardwareLaunchConfigurationModel.setBytestreamDeviceName(connection.getDeviceName());
			hardwareLaunchConfigurationModel.setBytestreamDeviceIndex(connection.getDeviceIndex());
			hardwareLaunchConfigurationModel.setBytestreamInstanceId(connection.getInstanceId());
		}
	}

	/**
	 * Fills the model from the stored attributes, falling back to the defaults for absent ones,
	 * then lets the superclass initialize.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		// Locals start at the defaults so each variable holds a value even if a read fails.
		String processorPath = defaultProcessorPath;
		String processorCableName = defaultProcessorCableName;
		String processorDeviceName = defaultProcessorDeviceName;
		String processorDeviceIndex = defaultProcessorDeviceIndex;
		String processorInstanceId = defaultProcessorInstanceId;
		String bytestreamPath = defaultBytestreamPath;
		String bytestreamCableName = defaultBytestreamCableName;
		String bytestreamDeviceName = defaultBytestreamDeviceName;
		String bytestreamDeviceIndex = defaultBytestreamDeviceIndex;
		String bytestreamInstanceId = defaultBytestreamInstanceId;
		boolean connectToConsole = defaultConnectToConsole;
		boolean checkSysid = defaultCheckSysid;
		boolean checkTimestamp = defaultCheckTimestamp;
		String sysidBaseAddress = defaultSysidBaseAddress;
		String sysidHash = defaultSysidHash;
		String sysidTimestamp = defaultSysidTimestamp;
		boolean downloadElf = defaultDownloadElf;
		boolean resetProcessor = defaultResetProcessor;
		boolean startProcessor = defaultStartProcessor;
		String quartusProjectDir = defaultQuartusProjectDir;

		// Reads happen in three batches, each copied into the model before the next; if a later
		// read throws CoreException, the earlier batches are already applied and the remaining
		// model values keep whatever they held before.
		try {
			processorPath = config.getAttribute(
					HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY, defaultProcessorPath);
			processorCableName = config
					.getAttribute(
							HardwareLaunchConfigurationModel.PROCESSOR_CABLE_NAME_PROPERTY,
							defaultProcessorCableName);
			processorDeviceName = config
					.getAttribute(
							HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_NAME_PROPERTY,
							defaultProcessorDeviceName);
			processorDeviceIndex = config
					.getAttribute(
							HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_INDEX_PROPERTY,
							defaultProcessorDeviceIndex);
			processorInstanceId = config.getAttribute(
					HardwareLaunchConfigurationModel.PROCESSOR_INSTANCE_ID_PROPERTY,
					defaultProcessorInstanceId);
			bytestreamPath = config.getAttribute(
					HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY, defaultBytestreamPath);
			bytestreamCableName = config
					.getAttribute(
							HardwareLaunchConfigurationModel.BYTESTREAM_CABLE_NAME_PROPERTY,
							defaultBytestreamCableName);
			bytestreamDeviceName = config
					.getAttribute(
							HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_NAME_PROPERTY,
							defaultBytestreamDeviceName);
			bytestreamDeviceIndex = config
					.getAttribute(
							HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_INDEX_PROPERTY,
							defaultBytestreamDeviceIndex);
			bytestreamInstanceId = config.getAttribute(
					HardwareLaunchConfigurationModel.BYTESTREAM_INSTANCE_ID_PROPERTY,
					defaultBytestreamInstanceId);
			connectToConsole = config.getAttribute(
					HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY,
					defaultConnectToConsole);
			checkSysid = config.getAttribute(HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY,
					defaultCheckSysid);
			checkTimestamp = config.getAttribute(
					HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY,
					defaultCheckTimestamp);

			hardwareLaunchConfigurationModel.setProcessorPath(processorPath);
			hardwareLaunchConfigurationModel.setProcessorCableName(processorCableName);
			hardwareLaunchConfigurationModel.setProcessorDeviceName(processorDeviceName);
			hardwareLaunchConfigurationModel.setProcessorDeviceIndex(processorDeviceIndex);
			hardwareLaunchConfigurationModel.setProcessorInstanceId(processorInstanceId);
			hardwareLaunchConfigurationModel.setBytestreamPath(bytestreamPath);
			hardwareLaunchConfigurationModel.setBytestreamCableName(bytestreamCableName);
			hardwareLaunchConfigurationModel.setBytestreamDeviceName(bytestreamDeviceName);
			hardwareLaunchConfigurationModel.setBytestreamDeviceIndex(bytestreamDeviceIndex);
			hardwareLaunchConfigurationModel.setBytestreamInstanceId(bytestreamInstanceId);
			hardwareLaunchConfigurationModel.setConnectToConsole(connectToConsole);
			hardwareLaunchConfigurationModel.setCheckSysid(checkSysid);
			hardwareLaunchConfigurationModel.setCheckTimestamp(checkTimestamp);

			// System ID values are taken from the stored attributes here, not from the ELF; the
			// property listener replaces them later if the ELF file or project changes.
			sysidBaseAddress = config
					.getAttribute(HardwareLaunchConfigurationModel.SYSID_BASE_ADDRESS_PROPERTY,
							defaultSysidBaseAddress);
			sysidHash = config.getAttribute(HardwareLaunchConfigurationModel.SYSID_HASH_PROPERTY,
					defaultSysidHash);
			sysidTimestamp = config.getAttribute(
					HardwareLaunchConfigurationModel.SYSID_TIMESTAMP_PROPERTY, defaultSysidTimestamp);

			hardwareLaunchConfigurationModel.setSysidBaseAddress(sysidBaseAddress);
			hardwareLaunchConfigurationModel.setSysidHash(sysidHash);
			hardwareLaunchConfigurationModel.setSysidTimestamp(sysidTimestamp);

			downloadElf = config.getAttribute(HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY,
					defaultDownloadElf);
			resetProcessor = config.getAttribute(HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY,
					defaultResetProcessor);
			startProcessor = config.getAttribute(HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY,
					defaultStartProcessor);

			hardwareLaunchConfigurationModel.setDownloadElf(downloadElf);
			hardwareLaunchConfigurationModel.setResetProcessor(resetProcessor);
			hardwareLaunchConfigurationModel.setStartProcessor(startProcessor);

			// The Quartus directory comes from the ELF query model rather than from the stored
			// attribute that performApply writes, so the ELF is the source of this value on load.
			quartusProjectDir = elfQueryModel.getElfQuartusProjectDir();
			hardwareLaunchConfigurationModel.setQuartusProjectDir(quartusProjectDir);
		} catch (CoreException e) {
			// A failed read is only logged; the tab still opens with whatever values reached the
			// model.
			Activator.log(e);
		}

		// Outside the try, so the superclass is initialized even after a CoreException.
		super.initializeFrom(config);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		super.performApply(config);

		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY,
				hardwareLaunchConfigurationModel.getProcessorPath());
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_CABLE_NAME_PROPERTY,
				hardwareLaunchConfigurationModel.getProcessorCableName());
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_NAME_PROPERTY,
				hardwareLaunchConfigurationModel.getProcessorDeviceName());
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_INDEX_PROPERTY,
				hardwareLaunchConfigurationModel.getProcessorDeviceIndex());
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_INSTANCE_ID_PROPERTY,
				hardwareLaunchConfigurationModel.getProcessorInstanceId());
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY,
				hardwareLaunchConfigurationModel.getBytestreamPath());
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_CABLE_NAME_PROPERTY,
				hardwareLaunchConfigurationModel.getBytestreamCableName());
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_NAME_PROPERTY,
				hardwareLaunchConfigurationModel.getBytestreamDeviceName());
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_INDEX_PROPERTY,
				hardwareLaunchConfigurationModel.getBytestreamDeviceIndex());
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_INSTANCE_ID_PROPERTY,
				hardwareLaunchConfigurationModel.getBytestreamInstanceId());
		config.setAttribute(HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY,
				hardwareLaunchConfigurationModel.getConnectToConsole());
		config.setAttribute(HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY,
				hardwareLaunchConfigurationModel.getCheckSysid());
		config.setAttribute(HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY,
				hardwareLaunchConfigurationModel.getCheckTimestamp());

		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_BASE_ADDRESS_PROPERTY,
				hardwareLaunchConfigurationModel.getSysidBaseAddress());
		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_HASH_PROPERTY,
				hardwareLaunchConfigurationModel.getSysidHash());
		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_TIMESTAMP_PROPERTY,
				hardwareLaunchConfigurationModel.getSysidTimestamp());

		config.setAttribute(HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY,
				hardwareLaunchConfigurationModel.getDownloadElf());
		config.setAttribute(HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY,
				hardwareLaunchConfigurationModel.getResetProcessor());
		config.setAttribute(HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY,
				hardwareLaunchConfigurationModel.getStartProcessor());

		config.setAttribute(HardwareLaunchConfigurationModel.QUARTUS_PROJECT_DIR_PROPERTY,
				hardwareLaunchConfigurationModel.getQuartusProjectDir());
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		super.setDefaults(config);

		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY,
				defaultProcessorPath);
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_CABLE_NAME_PROPERTY,
				defaultProcessorCableName);
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_NAME_PROPERTY,
				defaultProcessorDeviceName);
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_INDEX_PROPERTY,
				defaultProcessorDeviceIndex);
		config.setAttribute(HardwareLaunchConfigurationModel.PROCESSOR_INSTANCE_ID_PROPERTY,
				defaultProcessorInstanceId);
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY,
				defaultBytestreamPath);
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_CABLE_NAME_PROPERTY,
				defaultBytestreamCableName);
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_NAME_PROPERTY,
				defaultBytestreamDeviceName);
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_DEVICE_INDEX_PROPERTY,
				defaultBytestreamDeviceIndex);
		config.setAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_INSTANCE_ID_PROPERTY,
				defaultBytestreamInstanceId);
		config.setAttribute(HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY,
				defaultConnectToConsole);
		config.setAttribute(HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY, defaultCheckSysid);
		config.setAttribute(HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY,
				defaultCheckTimestamp);
		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_BASE_ADDRESS_PROPERTY,
				defaultSysidBaseAddress);
		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_HASH_PROPERTY, defaultSysidHash);
		config.setAttribute(HardwareLaunchConfigurationModel.SYSID_TIMESTAMP_PROPERTY,
				defaultSysidTimestamp);
		config.setAttribute(HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY, defaultDownloadElf);
		config.setAttribute(HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY,
				defaultResetProcessor);
		config.setAttribute(HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY,
				defaultStartProcessor);
		config.setAttribute(HardwareLaunchConfigurationModel.QUARTUS_PROJECT_DIR_PROPERTY,
				defaultQuartusProjectDir);
	}

	@Override
	public boolean isValid(ILaunchConfiguration config) {
		if (!super.isValid(config)) {
			return false;
		}

		String processorPath = hardwareLaunchConfigurationModel.getProcessorPath();
		// A processor connection is always required, whatever the other settings.
		if (processorPath == null || processorPath.isEmpty()) {
			setErrorMessage("No processor connection specified");
			return false;
		}

		// A JTAG UART connection is required only while the console connection is enabled.
		if (hardwareLaunchConfigurationModel.getConnectToConsole()) {
			String bytestreamPath = hardwareLaunchConfigurationModel.getBytestreamPath();
			if (bytestreamPath == null || bytestreamPath.isEmpty()) {
				setErrorMessage("No JTAG UART connection specified");
				return false;
			}
		}

		boolean checkSysid = hardwareLaunchConfigurationModel.getCheckSysid();
		boolean checkTimestamp = hardwareLaunchConfigurationModel.getCheckTimestamp();

		// System ID values are examined only when at least one check is on; with both off, missing
		// or malformed values are accepted.
		if (checkSysid || checkTimestamp) {
			String sysidBaseAddress = hardwareLaunchConfigurationModel.getSysidBaseAddress();
			String sysidHash = hardwareLaunchConfigurationModel.getSysidHash();
			String sysidTimestamp = hardwareLaunchConfigurationModel.getSysidTimestamp();
			// Appended to every "please disable" message in this block to explain why the ELF may
			// lack the values.
			String reason = "\nREASON: Either the System ID component does not exist in hardware or the ELF file is generated by a custom Makefile which does not insert those values";
			// Wording names the enabled checks: both on gives "checks", only the unique ID gives
			// "unique ID check", only the timestamp gives "timestamp check".
			String checks = (checkSysid && checkTimestamp) ? "checks"
					: ((checkSysid) ? "unique ID check" : "timestamp check");

			// When all three values are empty a single combined message is shown instead of the
			// base-address one below.
			if ((sysidBaseAddress == null || sysidBaseAddress.isEmpty())
					&& (sysidHash == null || sysidHash.isEmpty())
					&& (sysidTimestamp == null || sysidTimestamp.isEmpty())) {
				setErrorMessage("ELF file does not contain System ID values, please disable System ID "
						+ checks + reason);
				return false;
			}

			// The base address is needed by either check, so it is required whenever this block
			// runs.
			if (sysidBaseAddress == null || sysidBaseAddress.isEmpty()) {
				setErrorMessage("ELF file does not contain System ID base address, please disable System ID "
						+ checks + reason);
				return false;
			}

			// The unique ID and timestamp are each required only by their own check; with only the
			// timestamp check on, an empty unique ID passes.
			if (checkSysid && (sysidHash == null || sysidHash.isEmpty())) {
				setErrorMessage("ELF file does not contain System ID unique ID, please disable System ID "
						+ checks + reason);
				return false;
			}

			if (checkTimestamp && (sysidTimestamp == null || sysidTimestamp.isEmpty())) {
				setErrorMessage("ELF file does not contain System ID timestamp, please disable System ID "
						+ checks + reason);
				return false;
			}

			// Long.decode accepts decimal, "0x"/"0X"/"#" hex and leading-zero octal. For example,
			// "0x1000" gives 4096 and "010" gives 8. Negative results are rejected, and a value
			// too large for a long throws NumberFormatException, which gives the same message. The
			// unique ID and the timestamp are decoded only when their check is enabled.
			try {
				if (sysidBaseAddress == null || Long.decode(sysidBaseAddress) < 0) {
					setErrorMessage("System ID base address is invalid");
					return false;
				}
			} catch (NumberFormatException e) {
				setErrorMessage("System ID base address is invalid");
				return false;
			}

			try {
				if (checkSysid && (sysidHash == null || Long.decode(sysidHash) < 0)) {
					setErrorMessage("System ID unique ID is invalid");
					return false;
				}
			} catch (NumberFormatException e) {
				setErrorMessage("System ID unique ID is invalid");
				return false;
			}

			try {
				if (checkTimestamp && (sysidTimestamp == null || Long.decode(sysidTimestamp) < 0)) {
					setErrorMessage("System ID timestamp is invalid");
					return false;
				}
			} catch (NumberFormatException e) {
				setErrorMessage("System ID timestamp is invalid");
				return false;
			}
		}

		// Check the Quartus project directory; problems here only give a WARNING, not an ERROR
		String quartusProjectDir = hardwareLaunchConfigurationModel.getQuartusProjectDir();

		if (quartusProjectDir != null && !quartusProjectDir.isEmpty()) {
			File path = new File(quartusProjectDir);
			if (path.isDirectory()) {
				// Accepts names ending in .sof or .jdi in any letter case, for example "top.SOF";
				// only the directory's direct entries are listed.
				File[] files = path.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.toLowerCase().endsWith(".sof") || name.toLowerCase().endsWith(".jdi"))
							return true;
						else
							return false;
					}
				});

				// The warning appears only when no matching file is found; one or more SOF or JDI
				// files leave the message as set elsewhere.
				if (files.length == 0) {
					setMessage("WARNING: Unable to locate SOF or JDI file in Quartus project directory \""
							+ quartusProjectDir
							+ "\". Processor name might not be shown correctly in selection dialog but the functionality is not affected. Please make sure \"QUARTUS_PROJECT_DIR\" is set correctly in Makefile.");
				}
			} else {
				setMessage("WARNING: Quartus project directory \""
						+ quartusProjectDir
						+ "\" is not a directory. Processor name might not be shown correctly in selection dialog but the functionality is not affected. Please make sure \"QUARTUS_PROJECT_DIR\" is set correctly in Makefile.");
			}
		} else {
			// Null or empty directory both give this warning.
			setMessage("WARNING: Quartus project directory is invalid. Processor name might not be shown correctly in selection dialog but the functionality is not affected. Please make sure \"QUARTUS_PROJECT_DIR\" is set correctly in Makefile.");
		}

		// Reaching here means no error was found; any warning set above is shown without blocking
		// the launch.
		return true;
	}

	@Override
	public void dispose() {
		// Only delegates; the model listener is detached through removeListeners, which this
		// override does not call.
		super.dispose();
	}
}
