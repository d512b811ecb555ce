/*
 * Stores the name of the primary sequence for an unattended uninstall, as a bare serializable
 * holder.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MUninstallerUnattended implements Serializable
{
    private static final long serialVersionUID = -8685995083389466117L;
    private String            primarySequence;

    public String getPrimarySequence()
    {
        return primarySequence;
    }

    public void setPrimarySequence(String primary)
    {
        primarySequence = primary;
    }
}
