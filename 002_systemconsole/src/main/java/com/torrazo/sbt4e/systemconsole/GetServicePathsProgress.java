/*
 * Collects the available connections for one service type from a system console session, for use
 * inside a progress dialog. run connects, optionally refreshes connections and loads a design,
 * lists the service paths, then builds one ConnectionProperties per path from marker queries.
 * Callers read getPaths and getConnections after run; before it, paths is null and the connection
 * list is empty. Access and TCL failures disconnect, stop the interpreter and are rethrown wrapped
 * in InvocationTargetException. A cancel found after any step disconnects and throws
 * InterruptedException.
 */
package com.torrazo.sbt4e.systemconsole;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class GetServicePathsProgress implements IRunnableWithProgress {

    private final SystemConsoleCommand.ServiceType service;
    /**
     * A null or empty directory skips the design load step.
     */
    private final String quartusProjectDir;

    private List<String> paths;
    private List<ConnectionProperties> connections;
    /**
     * When true, run asks the console to refresh its connections before listing paths.
     */
    private final boolean refresh;

    public GetServicePathsProgress(SystemConsoleCommand.ServiceType service, String quartusProjectDir,
            boolean refresh) {

        this.connections = new ArrayList<ConnectionProperties>();
        this.service = service;
        this.quartusProjectDir = quartusProjectDir;
        this.refresh = refresh;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<ConnectionProperties> getConnections() {
        return this.connections;
    }

    /**
     * With null it returns the internal list itself rather than a copy. Otherwise it returns a new
     * list of connections whose type name starts with the enum's lowercased name, for example
     * "jtag_uart" for JTAG_UART.
     */
    public List<ConnectionProperties> getConnections(ConnectionProperties.SLDType type) {

        List<ConnectionProperties> connections = new ArrayList<ConnectionProperties>();
        if (type == null) {
            return this.connections;
        } else {
            for (ConnectionProperties connection : this.connections) {
                String typeName = connection.getTypeName();
                if (typeName.startsWith(type.toString())) {
                    connections.add(connection);
                }
            }
            return connections;
        }
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {

        // The monitor is given 10 units of work; four fixed steps plus one per path are reported
        // against it.
        monitor.beginTask("Communicating with System Console...", 10);

        SystemConsoleClient client = new SystemConsoleClient();
        SimpleTCLInterpreter interp = new SimpleTCLInterpreter();
        SystemConsoleCommand command = new SystemConsoleCommand(client, interp);

        try {
            monitor.subTask("Connecting to JTAG Server and System Console");
            command.connect();
            monitor.worked(1);
            checkCancellation(monitor, command);

            if (refresh) {
                monitor.subTask("Refreshing connection");
                command.refreshConnections();
            }
            monitor.worked(1);
            checkCancellation(monitor, command);

            // A design load TCL error is swallowed so that paths can still be listed without a
            // loaded design.
            if (!(quartusProjectDir == null || quartusProjectDir.isEmpty() )) {
                monitor.subTask("Loading design");
                try {
                    command.designLoad(quartusProjectDir);
                } catch (SystemConsoleTCLException e) {
                    // ignore this error
                }
            }
            monitor.worked(1);
            checkCancellation(monitor, command);

            monitor.subTask("Getting service paths");
            paths = command.getServicePaths(service);
            monitor.worked(1);
            checkCancellation(monitor, command);

            String sldPath;
            String cablePath;
            String cableName;
            String deviceName;
            String deviceIndex;
            String instanceId;
            String typeName;
            String version;
            String fullHpath;

            Map<String, String> sldMarkers;
            Map<String, String> cableMarkers;
            Map<String, String> nodeMarkers;
            Map<String, String> pathMarkers;

            for (String element : paths) {

                // For an element such as "a/b/(link)/c/d", the SLD path is "a/b/(link)/c" and the
                // cable path is "a/b". Without "/(link)/", the cable path is the whole element.
                sldPath = substringBeforeLast(element, "/");
                cablePath = substringBeforeLast(element, "/(link)/");

                monitor.subTask("Getting paths information");

                // Cleared for each path so that values from the previous path never carry over;
                // anything left null becomes "(unknown)" in ConnectionProperties.
                cableName = deviceName = deviceIndex = instanceId = typeName = version = fullHpath = null;

                try {
                    // try to get sld properties as node properties
                    cableMarkers = command.markerGetInfo(cablePath);
                    deviceName = cableMarkers.get("DEVICE_NAME");
                    // Keeps the part before "@", for example "DEV@2#x" gives "DEV".
                    deviceName = substringBefore(deviceName, "@");

                    nodeMarkers = command.markerNodeInfo(element);
                    cableName = nodeMarkers.get("JTAG_CABLE_NAME");
                    deviceIndex = nodeMarkers.get("JTAG_DEVICE_INDEX");
                    instanceId = nodeMarkers.get("SLD_INSTANCE");
                    typeName = nodeMarkers.get("TYPE_NAME");
                    version = nodeMarkers.get("VERSION");
                    fullHpath = nodeMarkers.get("FULL_HPATH");

                } catch (SystemConsoleTCLException ignored) {
                    // getting node properties failed, fall back to marker info
                    try {
                        // Fallback queries the SLD and cable paths separately. Fields already set
                        // by the first attempt stay until they are overwritten here.
                        sldMarkers = command.markerGetInfo(sldPath);
                        cableMarkers = command.markerGetInfo(cablePath);
                        cableName = cableMarkers.get("JTAG_CABLE_NAME");
                        deviceName = cableMarkers.get("DEVICE_NAME");
                        // The device index sits between "@" and "#" in the device name, for
                        // example "DEV@2#x" gives "2". It must be read before the next line strips
                        // the name.
                        deviceIndex = substringBetween(deviceName, "@", "#");
                        deviceName = substringBefore(deviceName, "@");
                        instanceId = sldMarkers.get("SLD_INSTANCE");
                        typeName = sldMarkers.get("TYPE_NAME");
                        version = sldMarkers.get("VERSION");
                        pathMarkers = command.markerGetInfo(element);
                        fullHpath = pathMarkers.get("FULL_HPATH");
                    } catch (SystemConsoleTCLException e) {
                        // ignore this error
                    }
                }
                // A connection is added even when both attempts failed, so every path appears in
                // the list, possibly with all details unknown.
                connections.add(new ConnectionProperties(element, cableName,
                        deviceName, deviceIndex, instanceId, typeName,
                        version, fullHpath));
                monitor.worked(1);
                checkCancellation(monitor, command);
            }
            // On success the session is closed and the interpreter stopped, just as in the failure
            // branches below.
            command.disconnect();
            interp.stop();
        } catch (SystemConsoleAccessException e) {
            command.disconnect();
            interp.stop();
            throw new InvocationTargetException(e);
        } catch (SystemConsoleTCLException e) {
            command.disconnect();
            interp.stop();
            throw new InvocationTargetException(e);
        } catch (InterruptedException e) {
            // checkCancellation has disconnected
            interp.stop();
            throw e;
        } finally {
            monitor.done();
        }
    }

    /**
     * Cuts at the first match. An empty separator returns "", unlike substringBeforeLast, which
     * returns the input unchanged. A null or empty input, or a missing separator, returns the
     * input as is.
     */
    static String substringBefore(String str, String separator) {
        if (str == null || str.length() == 0 || separator == null) {
            return str;
        }
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Cuts at the last match; an empty or null separator, or no match, returns the input
     * unchanged.
     */
    static String substringBeforeLast(String str, String separator) {
        if (str == null || str.length() == 0 || separator == null
                || separator.length() == 0) {
            return str;
        }
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Searches for close only after the end of open. It returns null if either marker is missing,
     * for example "x@3" gives null and "x@3#y" gives "3".
     */
    static String substringBetween(String str, String open, String close) {
        if (str == null || open == null || close == null) {
            return null;
        }
        int start = str.indexOf(open);
        if (start != -1) {
            int end = str.indexOf(close, start + open.length());
            if (end != -1) {
                return str.substring(start + open.length(), end);
            }
        }
        return null;
    }

    /**
     * Disconnects before throwing; run then stops the interpreter, and the progress dialog treats
     * InterruptedException as a cancel.
     */
    private void checkCancellation(IProgressMonitor monitor,
            SystemConsoleCommand command) throws InterruptedException {
        if (monitor.isCanceled()) {
            command.disconnect();
            throw new InterruptedException();
        }
    }

}
