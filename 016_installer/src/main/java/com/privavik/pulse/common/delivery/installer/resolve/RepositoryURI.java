/*
 * Pairs two repository locations, one for online installs and upgrades and one for resolution and
 * build, with a mode that says whether the repository serves metadata, artifacts, or both. equals
 * and compareTo compare both URIs and then the mode. toString shows only the online URI and the
 * mode.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import java.net.URI;

public class RepositoryURI implements Comparable<RepositoryURI> {
    private URI uriForOnlineInstallsAndUpgrades;
    private URI uriForResolutionAndBuild;
    /**
     * Defaults to METADATA_AND_ARTIFACT, so an instance counts as both kinds until setMode changes
     * it.
     */
    private RepositoryMode mode = RepositoryMode.METADATA_AND_ARTIFACT;

    public static enum RepositoryMode {
        /**
         * Declaration order sets compareTo's final tie-break: METADATA_ONLY sorts before
         * ARTIFACT_ONLY, which sorts before METADATA_AND_ARTIFACT.
         */
        METADATA_ONLY, ARTIFACT_ONLY, METADATA_AND_ARTIFACT
    }  

    /**
     * Leaves both URIs null. equals reads the resolution URI and compareTo reads both URIs, so set
     * them before comparing.
     */
    public RepositoryURI() {        
    }

    public RepositoryURI(URI uriForOnlineInstallsAndUpgrades,
            URI uriForResolutionAndBuild, RepositoryMode mode) {        
        this.uriForOnlineInstallsAndUpgrades = uriForOnlineInstallsAndUpgrades;
        this.uriForResolutionAndBuild = uriForResolutionAndBuild;
        this.mode = mode;
    }   
    
    public URI getUriForOnlineInstallsAndUpgrades() {
        return uriForOnlineInstallsAndUpgrades;
    }

    public void setUriForOnlineInstallsAndUpgrades(URI uriForOnlineInstallsAndUpgrades) {
        this.uriForOnlineInstallsAndUpgrades = uriForOnlineInstallsAndUpgrades;
    }

    public URI getUriForResolutionAndBuild() {
        return uriForResolutionAndBuild;
    }

    public void setUriForResolutionAndBuild(URI uriForResolutionAndBuild) {
        this.uriForResolutionAndBuild = uriForResolutionAndBuild;
    }

    public RepositoryMode getMode() {
        return mode;
    }

    public void setMode(RepositoryMode mode) {
        this.mode = mode;
    }

    public boolean isArtifact() {
        // METADATA_AND_ARTIFACT makes both isArtifact and isMetadata true. A null mode makes both
        // false.
        if (mode == RepositoryMode.METADATA_AND_ARTIFACT || mode == RepositoryMode.ARTIFACT_ONLY) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMetadata() {
        if (mode == RepositoryMode.METADATA_AND_ARTIFACT || mode == RepositoryMode.METADATA_ONLY) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (uriForOnlineInstallsAndUpgrades != null) {
            result = uriForOnlineInstallsAndUpgrades.hashCode();
        }
        if (uriForResolutionAndBuild != null) {
            // When the resolution URI is set, its hash replaces the online URI's hash instead of
            // being combined with it. The online URI therefore affects the hash only when the
            // resolution URI is null.
            result = uriForResolutionAndBuild.hashCode();
        }
        // Mode must be non-null here.
        result += mode.hashCode() * 13;
        return result;         
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RepositoryURI))
            return false;
        
        RepositoryURI other = (RepositoryURI) obj;
        
        // Online URIs that are null on both sides count as equal; a null on only one side does
        // not.
        if (uriForOnlineInstallsAndUpgrades == null && other.uriForOnlineInstallsAndUpgrades != null) {
            return false;
        }
        
        if (uriForOnlineInstallsAndUpgrades != null && !uriForOnlineInstallsAndUpgrades.equals(other.uriForOnlineInstallsAndUpgrades)) {
            return false;
        }
        
        if (!uriForResolutionAndBuild.equals(other.uriForResolutionAndBuild)) {
            return false;
        }
        
        return mode.equals(other.mode);        
    }

    @Override
    public int compareTo(RepositoryURI other) {
        if (this == other)
            return 0;
        int result = uriForOnlineInstallsAndUpgrades.compareTo(other.uriForOnlineInstallsAndUpgrades);
        if (result != 0) {
            return result;
        }
        result = uriForResolutionAndBuild.compareTo(other.uriForResolutionAndBuild);
        if (result != 0) {
            return result;
        }
        return mode.compareTo(other.mode);
    }   

    @Override
    public String toString() {
        // For example, a no-arg instance prints "[null:metadata_and_artifact]".
        return "[" + uriForOnlineInstallsAndUpgrades + ":" + mode.name().toLowerCase() + "]";
    } 
}
