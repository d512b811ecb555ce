/*
 * Typed context holding one flag, which the another-install lock processor sets to true after its
 * lock loop and its undo runnable resets to false on release.
 */
package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

/**
 * Stores if the install lock was acquired.
 */
@ContextMeta(alwaysAvailable = true)
public interface ICheckAnotherInstallLockContext extends ITypedContext {
	boolean isLocked();
	void setLocked( boolean locked );
}
