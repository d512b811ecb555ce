/*
 * Holds the target partition together with the available and needed disk space as long values, so
 * callers can compare the two.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface IRequiredDiskspaceContext extends ITypedContext {

	public File getTargetPartition();

	public void setTargetPartition(File partition);

	public long getAvailableDiskspace();

	public void setAvailableDiskspace(long availableSpace);

	public long getNeededDiskspace();

	public void setNeededDiskspace(long neededSpace);

}
