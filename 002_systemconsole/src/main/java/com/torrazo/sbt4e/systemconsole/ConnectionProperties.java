/*
 * Holds one service path together with its cable, device and instance details. Null constructor
 * arguments become "(unknown)", so no getter ever returns null. getProperty maps table column
 * indices 0 to 4 onto five of the fields. SLDType values filter connections by matching their
 * lowercased name against the start of the type name.
 */
package com.torrazo.sbt4e.systemconsole;

public class ConnectionProperties {
    
    /**
     * Placeholder for any detail that could not be read. Since it does not start with an SLDType
     * name, a connection with an unknown type is dropped by type filtering.
     */
    static final String UNKNOWN = "(unknown)";
    
    private final String path;
    private final String cableName;
    private final String deviceName;
    private final String deviceIndex;
    private final String instanceId;
    private final String typeName;
    private final String version;
    private final String instanceName;
    
    public enum SLDType {
        
        NIOS2_OCI, JTAG_UART;
        
        @Override
        public String toString() {
            // For example NIOS2_OCI gives "nios2_oci", which
            // GetServicePathsProgress.getConnections tests with startsWith against each type name.
            return name().toLowerCase();
        }
        
    }
    
    public ConnectionProperties(String path, String cableName, String deviceName,
            String deviceIndex, String instanceId, String typeName, String version, String instanceName) {
        
        this.path   =   path == null ? UNKNOWN : path;
        this.cableName  =   cableName == null ? UNKNOWN : cableName;
        this.deviceName = deviceName == null ? UNKNOWN : deviceName;
        this.deviceIndex = deviceIndex == null ? UNKNOWN : deviceIndex;
        this.instanceId = instanceId == null ? UNKNOWN : instanceId;
        this.typeName = typeName == null ? UNKNOWN : typeName;
        this.version = version == null ? UNKNOWN : version;
        this.instanceName = instanceName == null ? UNKNOWN : instanceName;
    }
    
    /**
     * Indices follow the dialog's column order. Type name, version and path have no column, and
     * any other index returns null, which leaves that cell without text.
     */
    public String getProperty(int index) {
        switch(index) {
        case 0:
            return getCableName();
        case 1:
            return getDeviceName();
        case 2:
            return getDeviceIndex();
        case 3:
            return getInstanceId();
        case 4:
            return getInstanceName();
        default:
            return null;
        }
    }

    public String getCableName() {
        return cableName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIndex() {
        return deviceIndex;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getVersion() {
        return version;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getPath() {
        return path;
    }
    
}
