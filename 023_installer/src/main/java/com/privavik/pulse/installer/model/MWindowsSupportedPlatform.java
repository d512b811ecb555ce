/*
 * Describes a Windows platform entry whose OS and windowing-system codes are both the fixed value
 * win32.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MWindowsSupportedPlatform extends AbstractSupportedPlatform
        implements Serializable
{
    private static final long serialVersionUID = -8685995083389466117L;

    /**
     * The OS code and the windowing-system code return the same string.
     */
    public String getOs()
    {
        return "win32"; //$NON-NLS-1$
    }

    public String getWs()
    {
        return "win32"; //$NON-NLS-1$
    }
    
    public boolean isWindows()
    {
        return true;
    }
}
