package com.privavik.pulse.server.delivery.ws.optimizer;

import org.osgi.framework.Version;

/**
 * 
 * Wrapper class for pack ID, Version (typically) needed by postOptimization
 * 
 */
public class PostOptimizePack {

    /**
     * Either field may be null; equals and hashCode treat two nulls as equal.
     */
    private final String packID;
    private final Version packVersion;

    /**
     * Construct a post optimize pack
     * 
     * @param packID
     *            the pack id string
     * @param packVersion
     *            the pack version
     */
    public PostOptimizePack(String packID, Version packVersion) {
        this.packID = packID;
        this.packVersion = packVersion;
    }

    /**
     * Get instance's pack ID
     * 
     * @return the pack ID
     */
    public String getPackID() {
        return packID;
    }

    /**
     * Get instance's pack version
     * 
     * @return the pack version
     */
    public Version getPackVersion() {
        return packVersion;
    }

    /**
     * Hash built from the same two fields equals compares, so instances work as set members and
     * map keys.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packID == null) ? 0 : packID.hashCode());
        result = prime * result
                + ((packVersion == null) ? 0 : packVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison: a subclass instance never equals a base instance with the same
        // values.
        if (getClass() != obj.getClass())
            return false;
        PostOptimizePack other = (PostOptimizePack) obj;
        if (packID == null) {
            if (other.packID != null)
                return false;
        } else if (!packID.equals(other.packID))
            return false;
        if (packVersion == null) {
            if (other.packVersion != null)
                return false;
        } else if (!packVersion.equals(other.packVersion))
            return false;
        return true;
    }

}
