/*
 * Base holder for four optional MFlag switches: bundle artifacts, include definition, include
 * resolution and include uninstaller. Each is a plain getter and setter pair with no default, so
 * an unset flag stays null and readers must treat null as absent.
 */
package com.privavik.pulse.installer.model;

public abstract class AbstractTargetInstallType {

    private MFlag bundleArtifacts;
    private MFlag includeDefinition;
    private MFlag includeResolution;
    private MFlag includeUninstaller;

    public MFlag getBundleArtifacts() {
        return bundleArtifacts;
    }

    public void setBundleArtifacts(MFlag bundleArtifacts) {
        this.bundleArtifacts = bundleArtifacts;
    }

    public MFlag getIncludeDefinition() {
        return includeDefinition;
    }

    public void setIncludeDefinition(MFlag includeDefinition) {
        this.includeDefinition = includeDefinition;
    }

    public MFlag getIncludeResolution() {
        return includeResolution;
    }

    public void setIncludeResolution(MFlag includeResolution) {
        this.includeResolution = includeResolution;
    }

    public MFlag getIncludeUninstaller() {
        return includeUninstaller;
    }

    public void setIncludeUninstaller(MFlag includeUninstaller) {
        this.includeUninstaller = includeUninstaller;
    }

}
