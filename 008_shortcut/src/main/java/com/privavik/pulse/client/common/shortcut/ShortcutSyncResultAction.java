package com.privavik.pulse.client.common.shortcut;

/**
 * What synchronising one shortcut did to it on disk.
 */
public enum ShortcutSyncResultAction {
	CREATED,
	CHANGED,
	UP_TO_DATE
}
