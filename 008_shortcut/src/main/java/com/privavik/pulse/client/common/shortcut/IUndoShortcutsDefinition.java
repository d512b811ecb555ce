package com.privavik.pulse.client.common.shortcut;

/**
 * The shortcuts of one blueprint as they were before an install changed them; handed back to
 * {@link IShortcutServices#restoreShortcutDefinitions} to put them back.
 */
public interface IUndoShortcutsDefinition {

	public String getBlueprintId();
}
