package com.privavik.pulse.client.common.shortcut;

/**
 * Whether a shortcut starts the package's product (the primary one) or is one of its other
 * shortcuts.
 */
public enum ShortcutType {
	PRIMARY,
	SECONDARY
}
