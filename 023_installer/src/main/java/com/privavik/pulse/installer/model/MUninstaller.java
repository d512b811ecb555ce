package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * The uninstaller to install with a profile: its name, the sequence it runs, its shortcut and its
 * unattended settings.
 */
public class MUninstaller implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String name;
	private String sequence;
	private MShortcut shortcut;
	private MUninstallerUnattended unattended;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public MShortcut getShortcut() {
		return shortcut;
	}

	public void setShortcut(MShortcut shortcut) {
		this.shortcut = shortcut;
	}

	public MUninstallerUnattended getUnattended() {
		return unattended;
	}

	public void setUnattended(MUninstallerUnattended unattended) {
		this.unattended = unattended;
	}
}
