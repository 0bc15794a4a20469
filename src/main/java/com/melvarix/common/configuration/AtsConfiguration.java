/*
 * Read-only lookup of string settings by key, plus the property keys that callers look up through
 * it. The two-argument getProperty takes a fallback value. AtsConfigurationUtils reads
 * MULTICAST_INTERFACE and SERIAL_PROPERTY through this interface.
 */
package com.melvarix.common.configuration;

public interface AtsConfiguration {

    public static final String LOG_FILE_QUOTA = "ats.log.file.quota";
    public static final String LOG_FILE_PAGESIZE = "ats.log.file.pagesize";
    public static final String LOG_FILE_PREFIX = "ats.log.file.prefix";
    public static final String LOG_FILE_PATH = "ats.log.file.path";
    public static final String LOG_SEVERITY = "ats.log.severity";
    public static final String LOG_SEVERITY_CATEGORY_SET_PREFIX = "ats.log.severity.";
    public static final String MULTICAST_INTERFACE = "ats.net.multicast.interface";
    public static final String SERIAL_PROPERTY = "ats.serial";

    String getProperty(String key);
    String getProperty(String key, String def);

    Iterable<String> getPropertyNames();

}
