/*
 * Callback for file changes: a batch found by a rescan, one modified file, or a set of inbound
 * modifications.
 */
package com.privavik.pulse.client.metavc;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

public interface IFileModificationListener {

	void rescannedFilesModified(IPath[] paths);

	void individualFileModified(IPath path);

	void receivedInboundModifications(Set<InboundFileModification> modifications);

}
