/*
 * Holds the agent's startup arguments as strings. Each setter carries an @Option key matching its
 * field, and SnifferConfigInitializer has the CLI inject parsed options into the shared instance
 * in ArgumentsConfig. Fields not supplied stay null.
 */
package com.lanvonix.core.config;

import com.lanvonix.commons.utils.cli.annotations.Option;

@SuppressWarnings("unused")
public class Arguments {

    /**
     * Every argument is stored as the raw string; only debug is converted, and only when read.
     */
    private String scan;
    private String remote;
    private String serviceName;
    private String runMode;
    private String engineMode;
    private String path;
    private String fuzzingId;
    private String projectId;
    private String debug;

    @Option(key = "scan")
    public void setScan(final String scan) {
        this.scan = scan;
    }

    @Option(key = "remote")
    public void setRemote(final String remote) {
        this.remote = remote;
    }

    @Option(key = "serviceName")
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Option(key = "runMode")
    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    @Option(key = "engineMode")
    public void setEngineMode(String engineMode) {
        this.engineMode = engineMode;
    }

    @Option(key = "path")
    public void setPath(String path) {
        this.path = path;
    }

    @Option(key = "fuzzingId")
    public void setFuzzingId(String fuzzingId) {
        this.fuzzingId = fuzzingId;
    }

    @Option(key = "projectId")
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Option(key = "debug")
    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getScan() {
        return scan;
    }

    public String getRemote() {
        return remote;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRunMode() {
        return runMode;
    }

    public String getEngineMode() {
        return engineMode;
    }

    public String getPath() {
        return path;
    }

    public String getFuzzingId() {
        return fuzzingId;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so null, "1" or "yes" give
     * false, and the result is never null.
     */
    public Boolean getDebug() {
        return Boolean.valueOf(debug);
    }
}
