/*
 * Serializable holder for a raw architecture mode string, translated on demand into
 * MArchitecturePreferenceMode. Equality and hashing use the raw string, so two preferences with
 * different unrecognized strings are unequal even though both map to null.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MArchitecturePreference implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private String mode; //"require-32", "prefer-64", "same-as-installer"

    /**
     * @return the mode
     * @deprecated
     */
    @Deprecated
    public String getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * @return architecture preference usage mode
     */
    public MArchitecturePreferenceMode getUsageMode() {
        // Matches the three known strings case-sensitively; example: "prefer-64" gives PREFER_64,
        // while "Prefer-64" or null gives null.
        if ("require-32".equals(mode)) {
            return MArchitecturePreferenceMode.REQUIRE_32;
        }
        if ("prefer-64".equals(mode)) {
            return MArchitecturePreferenceMode.PREFER_64;
        }
        if ("same-as-installer".equals(mode)) {
            return MArchitecturePreferenceMode.SAME_AS_INSTALLER;
        }
        //Otherwise the mode is missing or has an unknown value
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null mode hashes to 31 (31 times 1); any other mode to 31 times its string hash,
        // consistent with equals comparing only mode.
        int result = prime * ((mode == null) ? 1 : mode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass check means a subclass instance never equals a base instance, even with the
        // same mode.
        if (getClass() != obj.getClass())
            return false;
        MArchitecturePreference other = (MArchitecturePreference) obj;
        if (mode == null) {
            if (other.mode != null)
                return false;
        } else if (!mode.equals(other.mode))
            return false;
        return true;
    }

}
