package com.privavik.pulse.client.delivery.platform.shortcut;

/**
 * Where a Windows shortcut goes: on the desktop, or in a group of the Start menu's programs.
 */
public enum ShortcutLocation {
	DESKTOP,
	PROGRAM_MENU
}
