/*
 * Describes one addition or removal in a JetBrains patch, either of exposed software or of
 * third-party plugin software, together with a version. The constructor used fixes which kind it
 * is and which fields are filled. Instances are collected in a Set passed to patch creation, so
 * equals and hashCode decide which operations count as duplicates.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import org.osgi.framework.Version;

public class JetBrainsSoftwarePatchOperation {
    
    private final JetBrainsPatchSoftwareOperationKind kind;
    /**
     * Set only by the exposed-software constructor; null for third-party operations.
     */
    private ExposedSoftware exposedSoftware;
    private final Version version;
    /**
     * Set only by the third-party constructor; null otherwise.
     */
    private ThirdPartyLibrarySoftware thirdPartySoftware;
    private boolean isThirdParty;
	/**
	 * Carried alongside the third-party software but not part of equality or hashing.
	 */
	private PluginNode node;

    /**
     * Leaves thirdPartySoftware and node null.
     */
    public JetBrainsSoftwarePatchOperation(
            JetBrainsPatchSoftwareOperationKind kind, ExposedSoftware exposedSoftware, Version version) {
        this.kind = kind;
        this.exposedSoftware = exposedSoftware;
        this.version = version;
        this.isThirdParty = false;
    }

    /**
     * Leaves exposedSoftware null and marks the operation as third-party.
     */
    public JetBrainsSoftwarePatchOperation(
            JetBrainsPatchSoftwareOperationKind kind,
			ThirdPartyLibrarySoftware thirdPartySoftware, PluginNode node, Version version) {
        this.kind = kind;
        this.thirdPartySoftware = thirdPartySoftware;
        this.node = node;
        this.version = version;
        this.isThirdParty = true;
    }
    
    


    public PluginNode getPluginNode() {
		return node;
	}


    /**
     * Fixed by the constructor used, not derived from which fields are null.
     */
    public boolean isThirdPartySoftware() {
        return isThirdParty;
    }

    /**
     * @return the kind
     */
    public JetBrainsPatchSoftwareOperationKind getKind() {
        return kind;
    }

    /**
     * @return the exposedSoftware
     */
    public ExposedSoftware getExposedSoftware() {
        return exposedSoftware;
    }

    public ThirdPartyLibrarySoftware getThirdPartySoftware() {
        return thirdPartySoftware;
    }
    
    

    /**
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal operations get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());
        result = prime
                * result
                + ((exposedSoftware == null) ? 0 : exposedSoftware
                        .hashCode());
        result = prime
                * result
                + ((thirdPartySoftware == null) ? 0 : thirdPartySoftware
                        .hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JetBrainsSoftwarePatchOperation other = (JetBrainsSoftwarePatchOperation) obj;
        // Enum constants are singletons, so identity comparison is enough.
        if (kind != other.kind)
            return false;
        if (exposedSoftware == null) {
            if (other.exposedSoftware != null)
                return false;
        } else if (!exposedSoftware.equals(other.exposedSoftware))
            return false;
        if (thirdPartySoftware == null) {
            if (other.thirdPartySoftware != null)
                return false;
        } else if (!thirdPartySoftware.equals(other.thirdPartySoftware))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        // Operations that differ only in plugin node or third-party flag compare equal.
        return true;
    }

    
}
