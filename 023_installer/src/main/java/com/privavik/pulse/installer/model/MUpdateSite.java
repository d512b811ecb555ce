/*
 * Describes an update site that is either a local directory or a remote URL, and orders sites so
 * they fit in sorted sets. Directory sites sort before remote ones.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MUpdateSite implements Comparable<MUpdateSite>, Serializable
{
    private static final long serialVersionUID = -8685995083389466117L;
    private String            url;
    private String            directory;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDirectory()
    {
        return directory;
    }

    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

    /**
     * Two directory sites compare by directory text, and two remote sites compare by URL text. A
     * mixed pair gives -1 when this one is a directory: for example, a directory site against a
     * URL-only site yields -1. A site with both fields set is handled as a directory in the first
     * check.
     */
    public int compareTo(MUpdateSite that)
    {
        if (this == that)
        {
            return 0;
        }
        if (this.isDirectory() && that.isDirectory())
        {
            return this.getDirectory().compareTo(that.getDirectory());
        }
        if (this.isRemote() && that.isRemote())
        {
            return this.getUrl().compareTo(that.getUrl());
        }
        return this.isDirectory() ? -1 : 1;
    }

    public boolean isDirectory()
    {
        return directory != null;
    }

    public boolean isRemote()
    {
        return url != null;
    }
}
