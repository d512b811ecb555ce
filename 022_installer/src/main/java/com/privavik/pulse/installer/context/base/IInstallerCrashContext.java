/*
 * Describes installer work in progress as one of the InstallAction kinds, together with a
 * blueprint ID, target and repair profile IDs and the target profile location. Nearly every
 * accessor declares IOException, so callers must handle an I/O failure on each read and write.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;
import java.io.IOException;

/**
 * The annotation names IBaseDirectoryContext as a context that this one consumes.
 */
@ContextConsumer(IBaseDirectoryContext.class)
public interface IInstallerCrashContext extends ITypedContext {

	public enum InstallAction {
		NO_CRASH,
		INSTALL_BASE,
		INSTALL_PROFILE,
		UPGRADE_PROFILE,
		REPAIR_PROFILE
	}

	/**
	 * Unlike the other getters here, this one declares no IOException.
	 */
	InstallAction getInstallAction();
	void setInstallActionIfNotSet(InstallAction action) throws IOException;

	String getBlueprintID() throws IOException;
	void setBlueprintID(String blueprintID) throws IOException;

	String getTargetProfileID() throws IOException;
	void setTargetProfileID(String profileID) throws IOException;
	String getRepairProfileID() throws IOException;
	void setRepairProfileID(String repairProfileID) throws IOException;
	File getTargetProfileLocation() throws IOException;
	void setTargetProfileLocation(File targetProfileLocation) throws IOException;

	void cleanupCrashFile() throws IOException;
	void releaseExclusivity() throws IOException;
		
}
