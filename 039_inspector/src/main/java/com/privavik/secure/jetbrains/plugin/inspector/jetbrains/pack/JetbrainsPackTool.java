/*
 * Builds an update site for a software pack and then records the pack's plugin ids in its
 * parameters. One constructor loads the SoftwarePackVersion from a pack file. The other takes a
 * version already in memory and an explicit site directory. doBuild runs
 * JetbrainsPackUpdateSiteBuildWorker first and hands that worker's graph to
 * JetbrainsPackUpdateWorker only if the site build succeeded.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.internal.JetbrainsPackUpdateSiteBuildWorker;
import com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.internal.JetbrainsPackUpdateWorker;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class JetbrainsPackTool {

	private File packFile;
	
	private JetbrainsPackBuilder builder;
	private SoftwarePackVersion packVersion;
	private File updateSiteDir;

	public JetbrainsPackTool(final File packFile, final JetbrainsPackBuilder builder) throws DeliverySerializationException {
		this.packFile = packFile;
		this.builder = builder;
		
		// Any unmarshalling failure surfaces as DeliverySerializationException, so no tool is
		// constructed from an unreadable pack.
		packVersion = DeliveryMarshaller.getInstance().unmarshalFromFile(SoftwarePackVersion.class, packFile, false);
	}
	
	/**
	 * packFile stays null here, so updateSiteDir must be non-null, or doBuild would dereference
	 * packFile when it defaults the site directory.
	 */
	public JetbrainsPackTool(final File updateSiteDir, final SoftwarePackVersion packVersion, final JetbrainsPackBuilder builder) throws DeliverySerializationException {
		this.updateSiteDir = updateSiteDir;
		this.builder = builder;
		this.packVersion = packVersion;
	}
	
	public IStatus doBuild(IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		// Progress is split into 100 units: 5 for setup, then a child of 90, split into 70 for the
		// site build and 20 for the update.
		SubMonitor mon = SubMonitor.convert(monitor, 100);
		
		//Default the update site next to the pack file
		if (updateSiteDir == null) {
			// For a pack at /work/pack.xml, the site defaults to /work/updatesite.
			updateSiteDir = new File(packFile.getParentFile(), "updatesite");
		}
		
		mon.worked(5);
		mon = mon.newChild(90, SubMonitor.SUPPRESS_NONE);
		JetbrainsPackUpdateSiteBuildWorker worker = new JetbrainsPackUpdateSiteBuildWorker(updateSiteDir, builder, packVersion);
		status = worker.doBuild(mon.newChild(70));
		
		// The update runs only after a successful site build. Its status then becomes the
		// result.
		if (status.isOK()) {
			JetbrainsPackUpdateWorker ub = new JetbrainsPackUpdateWorker(worker.getGraph(), packVersion);
			status = ub.doBuild(mon.newChild(20));
		}
		
		return status;
	}
	
}
