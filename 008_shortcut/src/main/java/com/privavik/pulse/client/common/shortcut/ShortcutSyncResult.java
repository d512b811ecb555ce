package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * The shortcut file (or application bundle) that a synchronisation produced, and what it did to it.
 */
public class ShortcutSyncResult {

	public final File link;

	public final ShortcutSyncResultAction action;

	public ShortcutSyncResult(File link, ShortcutSyncResultAction action) {
		this.link = link;
		this.action = action;
	}
}
