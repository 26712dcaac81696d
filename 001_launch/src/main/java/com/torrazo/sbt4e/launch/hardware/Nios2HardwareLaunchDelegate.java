/*
 * Prepares a Nios II processor on FPGA hardware through System Console and then either lets the
 * program run or opens a CDT debug session on it. launch reads the launch configuration and
 * resolves the ELF into the shared elfQueryModel. It then claims the processor service, stops the
 * processor, downloads the ELF, checks the System ID through a master read, optionally opens a
 * JTAG UART console, and finally resets and runs the processor. In debug mode it then starts
 * nios2-download as a gdb server, reads the server's TCP port from its console document, saves the
 * port into the configuration and builds a CDebugTarget. The LaunchListener created at the start
 * of each launch later destroys the gdb server process and disconnects the console once that
 * launch terminates.
 */
package com.torrazo.sbt4e.launch.hardware;

import com.torrazo.sbt4e.launch.Activator;
import com.torrazo.sbt4e.launch.DummyProcess;
import com.torrazo.sbt4e.launch.ElfQueryModel;
import com.torrazo.sbt4e.launch.LaunchUtils;
import com.torrazo.sbt4e.systemconsole.JtagUartConsole;
import com.torrazo.sbt4e.systemconsole.SimpleTCLInterpreter;
import com.torrazo.sbt4e.systemconsole.SystemConsoleAccessException;
import com.torrazo.sbt4e.systemconsole.SystemConsoleClient;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.AccessType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleCommand.ServiceType;
import com.torrazo.sbt4e.systemconsole.SystemConsoleMasterService;
import com.torrazo.sbt4e.systemconsole.SystemConsoleProcessorService;
import com.torrazo.sbt4e.systemconsole.SystemConsoleTCLException;
import com.torrazo.sbtgui.core.commandline.Executable;
import com.torrazo.sbtgui.core.commandline.Executor;
import com.torrazo.sbtgui.core.commandline.IExecutable;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.IProcessFactory;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDIDebugger2;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRuntimeOptions;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.cdi.model.ICDITargetConfiguration;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.launch.AbstractCLaunchDelegate;
import org.eclipse.cdt.launch.internal.ui.LaunchMessages;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Launch delegate that prepares a Nios II processor on FPGA hardware through System Console,
 * optionally downloads an ELF file to it, and then runs it or starts a debug session.
 */
//TODO: Decouple... we are doing too much work in this class.
@SuppressWarnings("restriction")
public class Nios2HardwareLaunchDelegate extends AbstractCLaunchDelegate
{
    /**
     * Replaced at the start of every launch; startGdbServer registers the external gdb server
     * Process with it so that the process can be destroyed when this launch terminates.
     */
    private LaunchListener launchListener;
    /**
     * Filled inside launch only when the ELF is downloaded or the System ID is checked. It is read
     * later by the System ID checks and by getDebugCommand, which uses it to decide whether to add
     * the gmon option, so launch must set it before startDebugSession runs.
     */
    private ElfQueryModel elfQueryModel = new ElfQueryModel();
    static final String EMPTY_STRING = "";
    
    /**
     * Works through a fixed order. First it terminates other launches on the same processor path.
     * Next come the design load and the ELF lookup, the exclusive processor claim with a stop, the
     * download, the System ID read, the console, and the reset and run. Every System Console
     * connection is then closed and the interpreter stopped before the debug session or the
     * placeholder process is created.
     */
    @Override
    public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        
        // The monitor is replaced with a no-op monitor, so the many progress calls below never
        // need null checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask("Starting hardware launch", 100);
        monitor.subTask("Preparing for launch");
        
        setDefaultSourceLocator(launch, config);
        
        monitor.worked(1);
        
        // Because remote gdbServer are started using Process (not IProcess), we can't use ILaunch to
        // terminate them properly. So we add a listener using ILaunchesListener to catch all the
        // "terminated" events and terminate belonged gdbServer process properly.
        launchListener = new LaunchListener(launch, config);
        // The listener is registered before any hardware work starts. It stays registered until
        // launchesRemoved removes it.
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(launchListener);
        
        String projectName = config.getAttribute(HardwareLaunchConfigurationModel.PROJECT_PROPERTY, EMPTY_STRING);
        String elfName = config.getAttribute(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY, EMPTY_STRING);
        String processorPath = config.getAttribute(HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY, EMPTY_STRING);
        
        //TODO: For now we use same path for master.
        String masterPath = processorPath;        
        String bytestreamPath = config.getAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY, EMPTY_STRING);
        String quartusProjectDir = config.getAttribute(HardwareLaunchConfigurationModel.QUARTUS_PROJECT_DIR_PROPERTY, EMPTY_STRING);
                
        // Defaults when an attribute is absent: the console and both System ID checks are off;
        // reset, start and ELF download are on.
        boolean connectToConsole = config.getAttribute(HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY, false);
        boolean resetProcessor = config.getAttribute(HardwareLaunchConfigurationModel.RESET_PROCESSOR_PROPERTY, true);
        boolean startProcessor = config.getAttribute(HardwareLaunchConfigurationModel.START_PROCESSOR_PROPERTY, true);
        boolean downloadElf = config.getAttribute(HardwareLaunchConfigurationModel.DOWNLOAD_ELF_PROPERTY, true);
        boolean checkSysid = config.getAttribute(HardwareLaunchConfigurationModel.CHECK_SYSID_PROPERTY, false);
        boolean checkTimestamp = config.getAttribute(HardwareLaunchConfigurationModel.CHECK_TIMESTAMP_PROPERTY, false);

        // Set CDT project attribute
        ILaunchConfigurationWorkingCopy workingCopy;
        // The project name is copied into CDT's own project attribute and saved. CDT helpers used
        // later, CDebugUtils.verifyCProject and CDebugUtils.getProjectName in getProject, read
        // that attribute rather than the hardware model's property.
        if (config instanceof ILaunchConfigurationWorkingCopy) {
            workingCopy = (ILaunchConfigurationWorkingCopy) config;
        } else {
            workingCopy = config.getWorkingCopy();
        }
        workingCopy.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectName);
        workingCopy.doSave();
        
        // One client and one TCL interpreter are shared by the generic command object and both
        // services, so the three are torn down together and interp.stop() comes after all of them
        // have disconnected.
        SystemConsoleClient client = new SystemConsoleClient();
        SimpleTCLInterpreter interp = new SimpleTCLInterpreter();
        SystemConsoleCommand systemConsoleCommand = new SystemConsoleCommand(client, interp);
        SystemConsoleProcessorService processorService = new SystemConsoleProcessorService(client, interp, processorPath);
        SystemConsoleMasterService masterService = new SystemConsoleMasterService(client, interp, masterPath);
        JtagUartConsole jtagUartConsole = null;
        boolean debugMode = mode.equals(ILaunchManager.DEBUG_MODE);

        try {
            monitor.subTask("Cleaning up existing launch");
            
            // Runs before any connection is opened, so a still-running launch that targets the
            // same processor path is terminated and removed first.
            cleanupExistingLaunches(launch, processorPath);
            
            monitor.worked(1);
            
            // The Quartus design is loaded only when some step needs it and a project directory is
            // set. Example: with only connectToConsole=true and a non-empty directory, connect and
            // designLoad run. With reset and start alone, neither runs.
            if ((downloadElf
                    || checkSysid
                    || checkTimestamp
                    || connectToConsole) && !quartusProjectDir.isEmpty()) {
                systemConsoleCommand.connect();
                systemConsoleCommand.designLoad(quartusProjectDir);
            }
            
            // The ELF name is first looked up relative to the project; if no such file is there,
            // it is taken as a filesystem path. A missing file aborts with a CoreException that
            // the CoreException catch below tears down and rethrows. If the project lookup returns
            // null, the model is left as it is.
            if (downloadElf || checkSysid || checkTimestamp) {
                IProject project = LaunchUtils.getProject(projectName);
                if (project != null) {
                    // First try to find elf file in the project.
                    IFile elfFile = project.getFile(elfName);
                    if (elfFile.exists()) {
                        elfQueryModel.setElfFile(elfName, project.getLocation().toString());
                    } else {
                        // If not found, it's probably an external executable
                        File userElfFile = new File(elfName);
                        if (!userElfFile.exists()) {
                            abortWithSingleStatus("ELF file not found", null, IStatus.ERROR);
                        }
                        elfQueryModel.setElfFile(userElfFile);
                    }
                }                
            }

            processorService.connect();
            
            monitor.subTask("Refreshing connections");
            processorService.refreshConnections();

            // Throws SystemConsoleAccessException unless processorPath appears exactly among the
            // listed processor service paths, so the claim below runs only on a known path.
            ensurePathExists(processorService, ServiceType.PROCESSOR, processorPath);
            
            // The claim is exclusive, so this launch has sole control of the processor until the
            // close() call further down.
            processorService.claim(null, AccessType.EXCLUSIVE);
            
            monitor.worked(1);

            // The processor is halted before any download, and also in debug mode even without a
            // download, so the debugger later finds it stopped.
            if (debugMode || downloadElf) {
                processorService.stop();
            }
                        
            if (downloadElf) {
                monitor.subTask("Downloading ELF");
                
                File elfFile = elfQueryModel.getElfFile();
                processorService.downloadElf(elfFile.getAbsolutePath());
                
                monitor.worked(1);
            }

            // If the user cancelled, this terminates the launch and throws a cancel CoreException.
            // That exception goes through the CoreException catch, which disconnects everything
            // and rethrows it unchanged.
            checkCancellation(launch, monitor);
            
            if (checkSysid || checkTimestamp) {
                // These strings come from the ELF and are parsed with Long.decode below, which
                // accepts both hex in the form "0x..." and decimal.
                String sysidBaseAddress = elfQueryModel.getElfSysIdBase();
                String expectedSysidHash = elfQueryModel.getElfSysIdHash();
                String expectedSysidTimestamp = elfQueryModel.getElfSysIdTimeStamp();
                
                monitor.subTask("Reading System ID values from base address " + sysidBaseAddress);
                
                masterService.connect();
                ensurePathExists(masterService, ServiceType.MASTER, masterPath);
                masterService.claim(null, AccessType.READONLY);
                
                monitor.worked(1);
                checkCancellation(launch, monitor);
                
                // Two 32-bit values are read from the System ID base. Index 0 is taken as the
                // unique ID hash and index 1 as the timestamp. A null or empty result aborts as an
                // access failure.
                List<Long> results = masterService.read32(Long.decode(sysidBaseAddress), 2);
                if (results == null || results.isEmpty()){
                    throw new SystemConsoleAccessException("Failed to read memory");
                }
                
                // The read-only master claim is released as soon as the two words are in hand,
                // before they are compared.
                masterService.close();
                
                monitor.worked(1);
                checkCancellation(launch, monitor);
                
                long sysIdHash = results.get(0);
                long sysidTimestamp = results.get(1);
                
                if (checkSysid) {
                    try {
                        // Long.decode yields a Long that is unboxed for the != test, so the
                        // comparison is numeric. Example: expected "0x1234" decodes to 4660, and a
                        // read value of 4660 passes.
                        if (Long.decode(expectedSysidHash) != sysIdHash) {
                            // The mismatch message shows the read hash in hex (0x%x) but the
                            // timestamp below in decimal. abortWithSingleStatus throws a
                            // CoreException, which the NumberFormatException catch does not
                            // intercept.
                            abortWithSingleStatus("System ID unique ID mismatch, expected " + expectedSysidHash + " but got " + String.format("0x%x", sysIdHash), null, IStatus.ERROR);
                        }
                    } catch(NumberFormatException e) {
                        abortWithSingleStatus("System ID unique ID is not a valid number", e, IStatus.ERROR);
                    }
                }
                
                try {
                    // Because of short-circuit evaluation, the expected timestamp is parsed only
                    // when checkTimestamp is set, so a malformed timestamp cannot fail a hash-only
                    // check.
                    if (checkTimestamp && (Long.decode(expectedSysidTimestamp) != sysidTimestamp)) {
                        abortWithSingleStatus("System ID timestamp mismatch, expected " + expectedSysidTimestamp + " but got " + sysidTimestamp, null, IStatus.ERROR);
                    }
                } catch(NumberFormatException e) {
                    abortWithSingleStatus("System ID timestamp is not a valid number", e, IStatus.ERROR);
                }

                checkCancellation(launch, monitor);
            }
                        
            if (connectToConsole) {
                // Any earlier console on the same bytestream path is disconnected and removed from
                // the console manager before a new one is created.
                cleanupJtagUartConsole(bytestreamPath, true);
                                                
                monitor.worked(1);
                monitor.subTask("Launching JTAG UART Console");
                
                ensurePathExists(systemConsoleCommand, ServiceType.BYTESTREAM, bytestreamPath);
                jtagUartConsole = launchJtagUartConsole(bytestreamPath);
            }
            
            monitor.worked(1);
            
            checkCancellation(launch, monitor);

            // When debugging with a download, the processor is left halted for the debugger.
            // Otherwise it may be reset, and it is run only outside debug mode. Example: debug
            // without a download leaves it stopped (stopped above, optionally reset, never run).
            if (debugMode && downloadElf) {
                // leave it stopped
            } else {
                if (resetProcessor) {
                    monitor.subTask("Asserting jtag_debug_module_reset signal");
    
                    processorService.reset();
                }
                
                monitor.worked(1);
                
                if (startProcessor && !debugMode) {
                    monitor.subTask("Putting processor into run mode");
                    
                    processorService.run();
                }
                
                monitor.worked(1);
            }

            // Releases the exclusive processor claim taken above; the disconnects below then drop
            // the connections themselves.
            processorService.close();

            monitor.worked(1);
            
            checkCancellation(launch, monitor);

            systemConsoleCommand.disconnect();
            processorService.disconnect();
            masterService.disconnect();

            interp.stop();

            // In run mode, a DummyProcess is wrapped in a RuntimeProcess, so the launch shows an
            // entry labelled with the ELF name while the program itself runs on the hardware.
            if (debugMode) {
                startDebugSession(config, launch, monitor);
            } else {
                Process dummyProcess = new DummyProcess();
                String exeName = config.getAttribute(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY, EMPTY_STRING); 
                String processLabel = renderProcessLabel(exeName);
                new RuntimeProcess(launch, dummyProcess, processLabel, null);
            }
            
            if (jtagUartConsole != null) {
                IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
                manager.showConsoleView(jtagUartConsole);
            }
        } catch (SystemConsoleAccessException e) {
            monitor.done();
            
            systemConsoleCommand.disconnect();
            processorService.disconnect();
            masterService.disconnect();

            interp.stop();

            if (jtagUartConsole != null) {
                jtagUartConsole.disconnect();
            }

            abortWithSingleStatus("Error occured while communicating with System Console", e, IStatus.ERROR);
        } catch (SystemConsoleTCLException e) {
            monitor.done();
            
            systemConsoleCommand.disconnect();
            processorService.disconnect();
            masterService.disconnect();

            interp.stop();

            if (jtagUartConsole != null) {
                jtagUartConsole.disconnect();
            }

            abortWithSingleStatus("Error reported by System Console", e, IStatus.ERROR);
        } catch (CoreException e) {
            monitor.done();
            
            systemConsoleCommand.disconnect();
            processorService.disconnect();
            masterService.disconnect();

            interp.stop();

            if (jtagUartConsole != null) {
                jtagUartConsole.disconnect();
            }

            throw e;
        } catch (Exception e) {
            monitor.done();
            
            systemConsoleCommand.disconnect();
            processorService.disconnect();
            masterService.disconnect();

            interp.stop();

            if (jtagUartConsole != null) {
                jtagUartConsole.disconnect();
            }

            abortWithSingleStatus("Unexpected error", e, IStatus.ERROR);
        } finally {
            monitor.done();
        }
    }

    /**
     * Never returns normally. The status severity is always ERROR; the code argument only sets the
     * status code, which callers fill with IStatus.ERROR or a CDT error constant.
     */
    private void abortWithSingleStatus(String message, Throwable exception, int code) throws CoreException {
        IStatus status = new Status(IStatus.ERROR, getPluginID(), code, message, exception);
        throw new CoreException(status);
    }
    
    /**
     * Lists every service path of the given type and requires an exact string match with
     * requiredPath. A null or empty list fails with a "No ... service path available" message, and
     * a list without the path fails with "No matching ...". Both are SystemConsoleAccessException.
     */
    private void ensurePathExists(SystemConsoleCommand command, ServiceType type, String requiredPath) throws SystemConsoleAccessException, SystemConsoleTCLException {
        boolean pathExists = false;
        
        List<String> paths = command.getServicePaths(type);
        if (paths == null || paths.isEmpty()) {
            throw new SystemConsoleAccessException("No " + type.toString().toLowerCase() + " service path available");
        }
        
        for (String path : paths) {
            if (path.equals(requiredPath)) {
                pathExists = true;
            }
        }
        if (!pathExists) {
            throw new SystemConsoleAccessException("No matching " + type.toString().toLowerCase() + " service path found for " + requiredPath);            
        }
    }
    
    /**
     * Scans every launch the launch manager knows about. A launch other than the current one that
     * can still be terminated, and whose configuration has the same processor path, is terminated
     * and removed. A configuration without the attribute yields the empty default, so it matches
     * only an empty processorPath.
     */
    private void cleanupExistingLaunches(ILaunch currentLaunch, String processorPath) throws CoreException {
        for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches() ) {
            if (launch != currentLaunch && launch.canTerminate() && !launch.isTerminated()) {
                ILaunchConfiguration config = launch.getLaunchConfiguration();
                String pastLaunchProcessorPath = config.getAttribute(HardwareLaunchConfigurationModel.PROCESSOR_PATH_PROPERTY, EMPTY_STRING);
                
                if (processorPath.equals(pastLaunchProcessorPath)) {
                    try {
                        // The message is logged at error level before the terminate call. A
                        // DebugException from terminate or removal is logged, and the scan
                        // continues with the next launch.
                        Activator.logError("Terminated launch with processor path: " + pastLaunchProcessorPath);
                        launch.terminate();
                        DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
                    } catch (DebugException e) {
                        Activator.log(e);
                    }
                }
            }
        }
    }
    
    /**
     * Only JtagUartConsole instances whose path equals bytestreamPath are touched; running ones
     * are disconnected. launch passes removeConsole=true to make room for a new console, while the
     * listener passes false so that the ended session's output stays visible.
     */
    private void cleanupJtagUartConsole(String bytestreamPath, boolean removeConsole) {
        //Clean up JTAG UART console, if it exists
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        IConsole[] existingConsoles = manager.getConsoles();
        for (IConsole existingConsole : existingConsoles) {
            if (existingConsole instanceof JtagUartConsole) {
                JtagUartConsole console = (JtagUartConsole) existingConsole;
                if (console.getPath().equals(bytestreamPath)) {
                    if (console.isRunning()) {
                        console.disconnect();
                    }
                    if (removeConsole) {
                        manager.removeConsoles(new IConsole[] { console });
                    }
                }
            }
        }
    }

    /**
     * The console is started with output disabled and left for about two seconds, so bytes already
     * buffered in the JTAG UART are drained and not shown. If the sleep is interrupted, it simply
     * ends early. Only then is output enabled and the console registered and shown. On an access
     * failure the console is disconnected before the exception is rethrown.
     */
    private JtagUartConsole launchJtagUartConsole(String bytestreamPath) throws SystemConsoleAccessException {
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        JtagUartConsole jtagUartConsole = new JtagUartConsole("JTAG UART Console " + bytestreamPath, null, bytestreamPath);

        try {

            // Start off by clearing out existing output in the Jtag UART
            jtagUartConsole.enableOutput(false);
            jtagUartConsole.start();

            try {
                Thread.sleep(2000l);
            } catch (InterruptedException e) {
                // Ignore
            }

            // Show output again once the stale output has been drained
            jtagUartConsole.enableOutput(true);
            manager.addConsoles(new JtagUartConsole[] { jtagUartConsole });
            manager.showConsoleView(jtagUartConsole);
        } catch (SystemConsoleAccessException e) {
            jtagUartConsole.disconnect();
            throw e;
        }
        
        return jtagUartConsole;
    }

    
    /**
     * The launch is terminated first; cancel then reports the cancellation with code IStatus.CANCEL.
     */
    private void checkCancellation(ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // Only polls the flag, so a cancel is noticed only at the points in launch where this is
        // called.
        if (monitor.isCanceled()) {
            launch.terminate();
            cancel("Launch canceled", IStatus.CANCEL);
        }
    }
    
    @Override
    protected String getPluginID() {
        // Used as the plugin ID on every status this delegate creates.
        return "com.torrazo.sbt4e.launch";
    }
    
    /**
     * Acts only when the CDT start mode is "run" or "attach"; any other mode returns without
     * creating a target. The gdb server must be up, with its port saved, before the CDI session is
     * created.
     */
    private void startDebugSession(ILaunchConfiguration config,
            ILaunch launch,
            IProgressMonitor monitor)
            throws CoreException {
        monitor.subTask("Starting debug session");
        
        ICDebugConfiguration debugConfig = getDebugConfig(config);
        
        String debugMode = config.getAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "run");
        if (debugMode.equals("run") || debugMode.equals("attach")) {
            if(!startGdbServer(config, launch, monitor)) {
                abortWithSingleStatus("Error starting gdbserver - see console for details.", null, IStatus.ERROR);
            }

            String exeName = config.getAttribute(HardwareLaunchConfigurationModel.ELF_FILE_PROPERTY, EMPTY_STRING); 
            // The ELF attribute is used directly when it names a regular file. Otherwise, for
            // instance for a project-relative name, the program path comes from the inherited
            // verifyProgramFile.
            File exeFile = new File(exeName);
            IPath exePath = new Path(exeName);
            if (!exeFile.isFile()) {
                exePath = verifyProgramFile(config);
                exeFile = exePath.toFile();
            }
            
            ICDIDebugger2 debugger = (ICDIDebugger2)debugConfig.createDebugger();            
            // The session creation gets 8 units of the parent monitor through a
            // SubProgressMonitor.
            ICDISession debugSession = debugger.createSession(launch, exeFile, new SubProgressMonitor(monitor, 8));
            monitor.worked(1);
            
            // Each CDI target gets the configured program arguments and environment, a
            // CDebugTarget bound to the project and the verified binary, and then the optional
            // stop-at-main breakpoint followed by a resume.
            for (ICDITarget debugSessionTarget : debugSession.getTargets() ) {
                ICDIRuntimeOptions opt = debugSessionTarget.getRuntimeOptions();
                try {
                    opt.setArguments(getProgramArgumentsArray(config));
                    opt.setEnvironment(getEnvironmentAsProperty(config));
                } catch (CDIException e) {
                    abortWithSingleStatus(LaunchMessages.LocalRunLaunchDelegate_Failed_setting_runtime_option_though_debugger, e, ICDTLaunchConfigurationConstants.ERR_INTERNAL_ERROR); 
                }

                // Relies on the CDT project attribute that launch saved earlier.
                ICProject project = CDebugUtils.verifyCProject(config);
                IBinaryParser.IBinaryObject elfProgram = verifyBinary(project, exePath);

                 CDebugTarget newDebugTarget = (CDebugTarget) CDIDebugModel.newDebugTarget(launch,
                 project.getProject(),
                 debugSessionTarget,
                 renderTargetLabel(debugConfig),
                 null,
                 elfProgram, // ELF file that gdb loaded
                 true, // allow the user a way to kill gdb in the debug view
                 false, //no register group support
                 false //no expression groups
                 );

                // Both keys are CDT's standard stop-at-main settings; the symbol defaults to
                // "main".
                boolean stopAtMain = config.getAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", false);
                String symbol = config.getAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN_SYMBOL", "main");

                setupBreakpoints(debugSessionTarget, newDebugTarget, stopAtMain, symbol);
            }
        }
    }
    
    /**
     * A temporary breakpoint at the symbol is set only when stopping is requested and the target
     * supports breakpoints. The target is then resumed if it supports resuming, so execution runs
     * on until that breakpoint.
     */
    private static IDebugTarget setupBreakpoints(ICDITarget cdiTarget,
            CDebugTarget target,
            boolean stopInMain,
            String symbol) throws DebugException
    {
    	ICDITargetConfiguration config = cdiTarget.getConfiguration();
        if (config.supportsBreakpoints()) {
            if ( stopInMain ) {
                stopInFunction(target, symbol);
            }
        }

        if ( config.supportsResume() ) {
            target.resume();
        }
        return target;
    }

    /**
     * If the temporary breakpoint cannot be set, the user is asked whether to continue. If the
     * answer is no, the target is terminated and a DebugException with OK severity is thrown,
     * carrying the original plugin, code and message.
     */
    private static void stopInFunction(CDebugTarget target, String strFunction) throws DebugException 
    {
        ICDILocation location = target.getCDITarget().createFunctionLocation(null, strFunction);
        try {
            target.setInternalTemporaryBreakpoint(location);
        } catch (DebugException e) {
            String message = MessageFormat
                    .format("Unable to set temporary breakpoint in " + strFunction + //$NON-NLS-1$
                            ".\nReason: {0}\nContinue?", new String[] { //$NON-NLS-1$ 
                                e.getStatus().getMessage() });
            IStatus newStatus = new Status(IStatus.WARNING, e.getStatus().getPlugin(), 10000, message, null);
            if (!CDebugUtils.question(newStatus, target)) {
                target.terminate();
                throw new DebugException(new Status(IStatus.OK, e.getStatus().getPlugin(), e.getStatus().getCode(), e.getStatus().getMessage(), null));
            }
        }
    }
    
    /**
     * Joins the parts with single spaces into one command string. Example: {"nios2-download",
     * "--device=1"} becomes "nios2-download --device=1". An empty array gives an empty command.
     */
    private IExecutable getExecutable(String[] cmdArray) {
        String cmd = EMPTY_STRING; //$NON-NLS-1$
        for (String part : cmdArray) {
            if (cmd.length() > 0) {
                cmd += " "; //$NON-NLS-1$
            }
            cmd += part;
        }
        return new Executable(cmd, null, true, getProcessFactory());
    }

    /**
     * Each process is logged at INFO with its argument list and then spawned through CDT's spawner
     * ProcessFactory with the given environment.
     */
    private IProcessFactory getProcessFactory() {
        return new IProcessFactory() {
            @Override
            public Process createProcess(String[] cmdarray, String[] env, File dir) throws IOException {
                Activator.log(new Status(IStatus.INFO, getPluginID(), "Executing: " + Arrays.asList(cmdarray)));
                return ProcessFactory.getFactory().exec(cmdarray, env);                 
            }
        };
    }
    
    /**
     * Returns null after logging when the executor throws an IOException; startGdbServer treats
     * null as a failure to start.
     */
    protected Process getProcess(IExecutable e) {
        try {
            return new Executor().getProcess(e);
        } catch (IOException ioe) {
            Activator.log(ioe);
        }
        return null;
    }
    
    /**
     * Starts nios2-download and registers its Process with the launch listener. It wraps the
     * process as an IProcess, so its output reaches a console, and scrapes the port from that
     * console. Returns false, after logging, when the process, the port or a live server is
     * missing; startDebugSession then aborts.
     */
    private boolean startGdbServer(ILaunchConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // start gdbServer process
        monitor.subTask("Executing nios2-download to start nios2-gdb-server");
        final String[] remoteCommandArray = getDebugCommand(config);
        IExecutable executable = getExecutable(remoteCommandArray);
        Process remoteProcess = getProcess(executable);
        if (remoteProcess == null) {
            Activator.logError("Unable to get debug process");
            return false;
        }
        
        // After this, the listener destroys the process when the launch terminates. This is needed
        // because the raw Process is not owned by the launch.
        if (launchListener != null) {
            launchListener.addRemoteProcess(remoteProcess);
        }

        // convert the process to IProcess
        Map<String, String> attribute = new HashMap<String, String>();
        attribute.put(IProcess.ATTR_CMDLINE, executable.getCommand());
        // DebugPlugin.newProcess attaches the process to the launch, and the platform gives it a
        // console document, which getGdbserverPortNumber reads.
        IProcess remoteIProcess = DebugPlugin.newProcess(launch, remoteProcess, renderProcessLabel("nios2-download"), attribute);

        monitor.worked(1);
        monitor.subTask("Getting gdbserver port number");

        // get gdbServer port number
        String portNumber = getGdbserverPortNumber(config, remoteIProcess);

        // A null port means the reader timed out after a minute, or the process ended before it
        // printed its listening line.
        if (portNumber == null || portNumber.equals(EMPTY_STRING)) {
            Activator.logError("Unable to get gdbserver port number");

            return false;
        }

        // Even if the process has started ok, it may have immediatly exited after it because of SystemClaim or other
        // system error
        ILaunchConfigurationWorkingCopy workingCopy;
        if (config instanceof ILaunchConfigurationWorkingCopy) {
            workingCopy = (ILaunchConfigurationWorkingCopy) config;
        } else {
            workingCopy = config.getWorkingCopy();
        }
        // The detected port is saved in the launch configuration under the REMOTE_PORT key.
        workingCopy.setAttribute("com.torrazo.sbtgui.launch.REMOTE_PORT", portNumber);
        workingCopy.doSave();
        
        monitor.worked(1);

        // gdbserver must still be running; if the process has already ended, fail
        if (remoteIProcess.isTerminated()) {
            try {
                int exitValue = remoteIProcess.getExitValue();
                Activator.logError("The process running gdbserver exits with value " + exitValue);
                return false;
            } catch (DebugException e) {
            }
        }
        
        monitor.worked(1);
        
        return true;
    }

    /**
     * Builds the nios2-download argument list. Cable, device and instance are added only when set;
     * each missing one is logged as a warning instead. The server picks its TCP port itself, and a
     * --write-gmon option is added only when the ELF reports profiling enabled.
     */
    private String[] getDebugCommand(ILaunchConfiguration config) throws CoreException {

        ArrayList<String> gdbserverCmd = new ArrayList<String>();
        
        gdbserverCmd.add("nios2-download");
        
        //TODO: Should be able to get this from project selection wizard
        String cableName = config.getAttribute(HardwareLaunchConfigurationModel.PROCESSOR_CABLE_NAME_PROPERTY, EMPTY_STRING);
        String deviceIndex = config.getAttribute(HardwareLaunchConfigurationModel.PROCESSOR_DEVICE_INDEX_PROPERTY, EMPTY_STRING);
        String instanceID = config.getAttribute(HardwareLaunchConfigurationModel.PROCESSOR_INSTANCE_ID_PROPERTY, EMPTY_STRING);
        
        if (cableName == null || cableName.isEmpty()) {
            Activator.log(new Status(IStatus.WARNING, getPluginID(), "Cable name is unknown"));
        } else {
            //Cable is originally cygwin path. Required in Windows.
            //Oddly enough Java can launch "'--cable=USB-Blaster\ [USB-0]'" but not "'--cable=USB-Blaster [USB-0]'"
            //But externally you can call nios2-download "--cable=USB-Blaster [USB-0]" (without quotes)
            cableName = cableName.replace("(", "[");
            // Parentheses become brackets, and the whole option is wrapped in single quotes.
            // Example: cable "USB-Blaster (USB-0)" gives the argument "'--cable=USB-Blaster
            // [USB-0]'".
            cableName = cableName.replace(")", "]");
            
            gdbserverCmd.add("'--cable=" + cableName + "'");
        }
        if (deviceIndex == null || deviceIndex.isEmpty()) {
            Activator.log(new Status(IStatus.WARNING, getPluginID(), "Device index is unknown"));
        } else {
            gdbserverCmd.add("--device=" + deviceIndex);            
        }
        if (instanceID == null || instanceID.isEmpty()) {
            Activator.log(new Status(IStatus.WARNING, getPluginID(), "Instance ID is unknown"));
        } else {
            gdbserverCmd.add("--instance=" + instanceID);            
        }
        
        gdbserverCmd.add("--tcpport=auto"); // Tell gdbserver to just pick one
        
        IProject project = getProject(config);
        // getElfFile() is null when launch did not resolve an ELF, and in that case no gmon option
        // is considered.
        if (project != null && elfQueryModel.getElfFile() != null) {
            //The configured ELF file can be any file in the project
            IPath projectPath = project.getLocation();
            String fileSeparator = System.getProperty("file.separator");
            String gmonPath = projectPath.toString() + fileSeparator + "gmon.out";
            // The gmon path is built from the project location plus the platform file separator,
            // then passed through AltFile.cygwinPath before it goes on the command line.
            gmonPath = AltFile.cygwinPath(gmonPath);
            Boolean profilingEnabled = elfQueryModel.getElfProfilingEnabled();
            if (profilingEnabled != null && profilingEnabled.booleanValue()) {
                gdbserverCmd.add("--write-gmon=" + gmonPath);
            }
        }        
        
        return gdbserverCmd.toArray(new String[gdbserverCmd.size()]);
    }

    /**
     * A null project name aborts. A blank name leaves the project null and aborts with "does not
     * exist". A non-blank name always yields a workspace handle, because IWorkspaceRoot.getProject
     * returns a handle whether or not the project exists.
     */
    private IProject getProject(ILaunchConfiguration config) throws CoreException {
        String projectName = CDebugUtils.getProjectName(config);
        IProject project = null;
        
        if (projectName != null) {
            projectName = projectName.trim();
            if (!projectName.isEmpty()) {
                project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            }
        } else {
            abortWithSingleStatus("Project name not specified in launch configuration", null, IStatus.ERROR);
        }

        if (project == null) {
            abortWithSingleStatus("Project " + projectName + " does not exist in workspace", null, IStatus.ERROR);
        }
        
        return project;
    }
    
    /**
     * Waits for the platform jobs belonging to the process, so its console document exists, and
     * aborts if none is found. It then polls the document on a separate thread for up to 60
     * seconds. Because a Java thread notifies waiters on its own Thread object when it ends, the
     * wait returns early once the reader finds the port or the process ends.
     */
    private String getGdbserverPortNumber(ILaunchConfiguration config, IProcess nios2RemoteIProcess) throws CoreException {
        ConsolePlugin.getDefault().getConsoleManager();
        // The platform creates the process console in a job that belongs to the process, so the
        // document is looked up once that job is done.
        try {
            Job.getJobManager().join(nios2RemoteIProcess, null);
        } catch (InterruptedException e) {
        }
        IDocument doc = DebugUIPlugin.getDefault().getProcessConsoleManager()
                .getConsoleDocument(nios2RemoteIProcess);
        if (doc == null) {
            abortWithSingleStatus("Error starting gdbserver - see console for details", null, IStatus.ERROR);
        }
        GdbServerDocumentReader gdbServerDocumentReader = new GdbServerDocumentReader(doc, nios2RemoteIProcess);
        Thread readerThread = new Thread(gdbServerDocumentReader);
        readerThread.setName("GDB Server Reader Thread");
        readerThread.start();
        try {
            synchronized (readerThread) {
                readerThread.wait(60000); // Wait for a minute
            }
        } catch (InterruptedException e) {
        }
        // Stops the reader if it is still polling after the timeout. The port is then whatever it
        // found, or null.
        gdbServerDocumentReader.terminate();
        return gdbServerDocumentReader.getPortNumber();
    }

    /**
     * Polls the whole console document every 500 ms until the port line appears, the process ends
     * or terminate() is called. Its fields are volatile because the launching thread sets the flag
     * and reads the port.
     */
    class GdbServerDocumentReader implements Runnable {

        private final IDocument doc;
        private final IProcess process;
        private final Pattern pattern;
        private volatile boolean terminated;
        private volatile String portNumber;
        public GdbServerDocumentReader(IDocument doc, IProcess process) {
            // With DOTALL, the leading and trailing .* span line breaks, so matches() succeeds
            // wherever the line sits in the document. Example: "Listening on port 2342 for
            // connection from GDB: ..." yields "2342".
            pattern = Pattern.compile(".*Listening\\s+on\\s+port\\s+(\\d+)\\s+for\\s+connection\\s+from\\s+GDB:.*",
                    Pattern.MULTILINE | Pattern.DOTALL);
            terminated = false;                    
            this.doc = doc;
            this.process = process;
        }
        
        public String getPortNumber() {
            return portNumber;
        }

        @Override
        public void run() {
            // Each iteration re-reads the full document text. An interrupted sleep is logged and
            // polling continues.
            while (!terminated && !process.isTerminated()) {
                Matcher matcher = pattern.matcher(doc.get());
                if (matcher.matches()) {
                    portNumber = matcher.group(1);
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Activator.log(e);
                }
            }
        }
        public void terminate() {
            terminated = true;
        }
    }
    
    /**
     * Tied to one launch and its configuration. When that launch terminates, the listener
     * disconnects, without removing, the matching JTAG UART console and destroys every registered
     * remote process. On any removal notification, it terminates its own launch if that launch is
     * in the batch and still alive, and then unregisters itself.
     */
    class LaunchListener implements ILaunchesListener2 {
        
        private final ILaunch launch;
        private final ILaunchConfiguration config;
        /**
         * Filled by startGdbServer; each entry is destroyed once, in terminateRemoteProcess.
         */
        private List<Process> remoteProcesses = new ArrayList<Process>();
        
        LaunchListener(ILaunch launch, ILaunchConfiguration config) {
            this.launch = launch;
            this.config = config;
        }
        
        protected void addRemoteProcess(Process remoteProcess) {
            remoteProcesses.add(remoteProcess);
        }

        private void terminateRemoteProcess() {
            for (Process process : remoteProcesses) {
                process.destroy();
            }
        }
        

        @Override
        public void launchesRemoved(ILaunch[] launches) {
            for(ILaunch launch : launches) {
                if (launch.equals(this.launch)) {
                    if (!this.launch.isTerminated()) {
                        try {
                            this.launch.terminate();
                        } catch (DebugException e) {
                            Activator.log(e);
                        }
                    }                        
                    // no need to terminate remote remote processes here. 
                    // launchesTerminated() and launchesRemoved() are sending 2 duplicate notifications to this listener.                    
                    break;
                }
            }
            // Outside the loop, so the listener unregisters after any removal batch, whether or
            // not its own launch was in it.
            DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
        }
        
        @Override
        public void launchesTerminated(ILaunch[] launches) {
            for(ILaunch launch : launches) {
                if (launch.equals(this.launch)) {
                    //A parent launch was terminated, take it down  
                    try {
                        // The configuration is re-read at termination time, and the console is
                        // only disconnected, so its output stays in the console view. A
                        // CoreException from the read is logged, and the remote processes are
                        // still destroyed.
                        boolean hasConsole = config.getAttribute(HardwareLaunchConfigurationModel.CONNECT_TO_CONSOLE_PROPERTY, false);
                        if (hasConsole) {
                            String bytestreamPath = config.getAttribute(HardwareLaunchConfigurationModel.BYTESTREAM_PATH_PROPERTY, EMPTY_STRING);
                            cleanupJtagUartConsole(bytestreamPath, false);
                        }
                    } catch (CoreException e) {
                        Activator.log(e);
                    }
                    terminateRemoteProcess();
                    break;
                }
            }
        }
        
        @Override
        public void launchesAdded(ILaunch[] launches) {
        }
        
        @Override
        public void launchesChanged(ILaunch[] launches) {
        }
    }
}
