/*
 * Base for a platform identified by os, window system and arch, where subclasses supply os and ws
 * and this class holds arch plus an optional executable override. Platforms order by os, then
 * arch, then ws, and equals and hashCode rest on the same three values, so instances of different
 * subclasses with matching values are equal. The triple is rendered as an OSGi property string
 * that toString wraps in the class's simple name.
 */
package com.privavik.pulse.installer.model;

/**
 * Platform as it is idendified by the eclipse runtime.
 */
public abstract class AbstractSupportedPlatform implements Comparable<AbstractSupportedPlatform> {

    private String arch;
    private String overrideExecutable;

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getOverrideExecutable() {
        return overrideExecutable;
    }

    public void setOverrideExecutable(String overrideExecutable) {
        this.overrideExecutable = overrideExecutable;
    }

    public abstract String getOs();

    public abstract String getWs();

    /**
     * @return the platform as triple os-ws-arch
     */
    public String toOSGi(boolean extended) {
        // Example: os linux, ws gtk and arch x86_64 give
        // osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64.
        StringBuilder sb = new StringBuilder();
        sb.append("osgi.os=").append(getOs());
        sb.append(",osgi.ws=").append(getWs());
        sb.append(",osgi.arch=").append(arch);
        return sb.toString();
    }

    public boolean is32Bit() {
        // Only the exact strings "x86" and "x86_64" are recognized; any other arch, or null, makes
        // both is32Bit and is64Bit false.
        return "x86".equals(arch);
    }

    public boolean is64Bit() {
        return "x86_64".equals(arch);
    }

    public boolean isLinux() {
        // Default answer for each OS check here; a subclass must override to report true.
        return false;
    }

    public boolean isMac() {
        return false;
    }

    public boolean isWindows() {
        return false;
    }

    @Override
    public int compareTo(AbstractSupportedPlatform o) {
        if (this == o) {
            return 0;
        }
        // Compares os first, then arch, then ws; arch must be non-null on both sides or this
        // throws NullPointerException.
        int res = getOs().compareTo(o.getOs());
        if (res != 0) {
            return res;
        }
        res = arch.compareTo(o.arch);
        if (res != 0) {
            return res;
        }
        return getWs().compareTo(o.getWs());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractSupportedPlatform)) {
            return false;
        }
        // Equality is defined by compareTo, so it agrees with the ordering that sorted sets and
        // maps use.
        return (compareTo((AbstractSupportedPlatform) o) == 0);
    }

    @Override
    public int hashCode() {
        // Weights os, arch and ws by 7, 11 and 13 over the same fields equals compares, keeping
        // equal platforms in the same hash bucket.
        return 7 * getOs().hashCode() + 11 * arch.hashCode() + 13 * getWs().hashCode();
    }

    @Override
    public String toString() {
        // Example: a subclass named X with os linux, ws gtk and arch x86_64 prints
        // X[osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64].
        return getClass().getSimpleName() + "[" + toOSGi(false) + "]";
    }

}
