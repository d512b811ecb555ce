/*
 * Groups the supported Linux, Mac and Windows platforms as three separate sorted sets. Any of the
 * sets may be unset. getAllPlatforms merges the sets that are present into one sorted view. Each
 * call builds a fresh set, so changing the returned set does not touch the fields.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

public class MSupportedPlatforms implements Serializable
{
    private static final long                   serialVersionUID = -8685995083389466117L;
    private SortedSet<MLinuxSupportedPlatform>  linuxPlatforms;
    private SortedSet<MMacSupportedPlatform>    macPlatforms;
    private SortedSet<MWindowsSupportedPlatform> windowsPlatforms;

    public SortedSet<MLinuxSupportedPlatform> getLinuxPlatforms()
    {
        return this.linuxPlatforms;
    }

    public void setLinuxPlatforms(
            final SortedSet<MLinuxSupportedPlatform> linuxPlatforms)
    {
        this.linuxPlatforms = linuxPlatforms;
    }

    public SortedSet<MMacSupportedPlatform> getMacPlatforms()
    {
        return this.macPlatforms;
    }

    public void setMacPlatforms(final SortedSet<MMacSupportedPlatform> macPlatforms)
    {
        this.macPlatforms = macPlatforms;
    }

    public SortedSet<MWindowsSupportedPlatform> getWindowsPlatforms()
    {
        return this.windowsPlatforms;
    }

    public void setWindowsPlatforms(
            final SortedSet<MWindowsSupportedPlatform> windowsPlatforms)
    {
        this.windowsPlatforms = windowsPlatforms;
    }

    /**
     * Null sets are skipped, and with all three null the result is an empty set. The order of the
     * result, and which entries count as duplicates, follow the natural ordering of
     * AbstractSupportedPlatform, because the TreeSet is built without a comparator.
     */
    public SortedSet<AbstractSupportedPlatform> getAllPlatforms()
    {
        SortedSet<AbstractSupportedPlatform> platforms = new TreeSet<AbstractSupportedPlatform>();
        if (this.linuxPlatforms != null)
        {
            platforms.addAll(this.linuxPlatforms);
        }
        if (this.macPlatforms != null)
        {
            platforms.addAll(this.macPlatforms);
        }
        if (this.windowsPlatforms != null)
        {
            platforms.addAll(this.windowsPlatforms);
        }
        return platforms;
    }
}
