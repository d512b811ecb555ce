/*
 * Names an uninstaller and holds its shortcuts in a sorted set. Unlike the serializable models
 * beside it, it is not Serializable, and neither field has a has-check.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MInstallUninstaller {

	private String name;
	private SortedSet<MShortcut> shortcuts;

	public String getName() {
		return name;
	}
    
	public void setName(String name) {
		this.name = name;
	}

	public SortedSet<MShortcut> getShortcuts() {
		return shortcuts;
	}

	public void setShortcuts(SortedSet<MShortcut> shortcuts) {
		this.shortcuts = shortcuts;
	}
}
