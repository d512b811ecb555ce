/*
 * Groups runtime settings: a locator, an install directory, shortcut groups, a primary and a
 * fallback server URL, and content control. Each one is optional and null until set. isDefined
 * tells whether any of the core settings were given.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MRuntimeSettings implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private MLocator locator;
    private MValued installDirectory;
    private MValued shortcutGroup;
    private MURL pulseServer;
    private MURL pulseServerFallback; 
    private MValued uninstallShortcutGroup;
    private MContentControl contentControl;

    public MLocator getLocator() {
        return this.locator;
    }

    public void setLocator( MLocator locator ) {
        this.locator = locator;
    }

    public MValued getInstallDirectory() {
        return this.installDirectory;
    }

    public void setInstallDirectory( MValued installDirectory ) {
        this.installDirectory = installDirectory;
    }
    
    public MValued getShortcutGroup() {
		return shortcutGroup;
	}

	public void setShortcutGroup(MValued shortcutGroup) {
		this.shortcutGroup = shortcutGroup;
	}

    public MURL getPulseServer() {
        return pulseServer;
    }

    public void setPulseServer( MURL pulseServer ) {
        this.pulseServer = pulseServer;
    }
    
    public MURL getPulseServerFallback() {
        return this.pulseServerFallback;
    }
    
    public void setPulseServerFallback(MURL pulseServerFallback) {
        this.pulseServerFallback = pulseServerFallback;
    }

    /**
     * True if at least one of install directory, locator, server or shortcut group is set. The
     * fallback server, the uninstall shortcut group and content control are not counted.
     */
    public boolean isDefined() {
        return this.installDirectory == null && this.locator == null 
                && this.pulseServer == null && this.shortcutGroup == null ? false : true;
    }

	public MValued getUninstallShortcutGroup() {
		return uninstallShortcutGroup;
	}

	public void setUninstallShortcutGroup(MValued uninstallShortcutGroup) {
		this.uninstallShortcutGroup = uninstallShortcutGroup;
	}

    public MContentControl getContentControl() {
        return contentControl;
    }

    public void setContentControl(MContentControl contentControl) {
        this.contentControl = contentControl;
    }
}
