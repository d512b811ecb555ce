/*
 * Collects IStatus warnings: addWarning takes one status at a time, getWarnings returns them as a
 * list, and hasWarnings answers yes or no; the annotation marks the context as always available.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

@ContextMeta(alwaysAvailable=true)
public interface IInstallerWarningContext extends ITypedContext {
	void addWarning(IStatus status);
	List<IStatus> getWarnings();
	boolean hasWarnings();
}
