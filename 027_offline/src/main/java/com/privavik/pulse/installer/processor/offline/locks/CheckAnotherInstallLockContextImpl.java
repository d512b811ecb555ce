/*
 * Keeps the install-lock flag as a string under the SET key of the shared data, and reads it back
 * as a boolean.
 */
package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;

/**
 * Stores if the install lock was acquired.
 */
public class CheckAnotherInstallLockContextImpl extends TypedContext implements ICheckAnotherInstallLockContext {

	public static final String SET = "set";

	@Override
	public IStatus validate() {
		return null;
	}

	@Override
	public boolean isLocked() {
		// Only the exact string "true" counts, so an absent or other value reads as unlocked.
		return "true".equals(data.getData(SET));
	}

	@Override
	public void setLocked(boolean locked) {
		data.setData(SET, String.valueOf(locked));
	}
}
