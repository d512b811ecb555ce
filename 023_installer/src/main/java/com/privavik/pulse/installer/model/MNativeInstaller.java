/*
 * Holds one native installer entry: its name, optional bundle artifacts and optional per-platform
 * settings, all set and read through plain accessors.
 */
package com.privavik.pulse.installer.model;

public class MNativeInstaller {
    
    private String name;
    private MBundleArtifacts bundleArtifacts;
    private MPlatforms platforms;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public MBundleArtifacts getBundleArtifacts() {
        return this.bundleArtifacts;
    }

    public void setBundleArtifacts( MBundleArtifacts manifestArtifacts ) {
        this.bundleArtifacts = manifestArtifacts;
    }

    public MPlatforms getPlatforms() {
        return this.platforms;
    }

    public void setPlatforms( MPlatforms platforms ) {
        this.platforms = platforms;
    }
    
    /**
     * True once bundle artifacts were set, so callers can test this before reading
     * getBundleArtifacts, which otherwise returns null.
     */
    public boolean hasBundleArtifacts() {
        return this.bundleArtifacts == null ? false : true;
    }
}
