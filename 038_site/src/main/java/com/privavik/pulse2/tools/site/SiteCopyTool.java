package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.internal.repository.tools.MirrorApplication;
import org.eclipse.equinox.p2.internal.repository.tools.RepositoryDescriptor;

/**
 * Copies update sites (metadata and artifacts) into a local repository with p2's mirror
 * application. A shared cache is added to (other copies into it stay); another target is
 * replaced. Raw copying keeps each artifact's stored forms as they are (packed ones too).
 */
@SuppressWarnings("restriction")
public class SiteCopyTool extends AbstractSiteTool {

	public void copy(List<URI> sources, File target, boolean sharedCache, boolean raw, IProgressMonitor monitor) throws Exception {
		setupLogging();
		MirrorApplication mirror = new MirrorApplication(P2Provider.getAgent());
		for (URI source : sources) {
			RepositoryDescriptor descriptor = new RepositoryDescriptor();
			descriptor.setLocation(source);
			mirror.addSource(descriptor);
		}
		RepositoryDescriptor destination = new RepositoryDescriptor();
		destination.setLocation(target.toURI());
		destination.setAppend(sharedCache);
		destination.setName(target.getName());
		mirror.addDestination(destination);
		mirror.setRaw(raw);
		mirror.setIgnoreErrors(true);
		IStatus status = mirror.run(monitor);
		collect(status);
	}

	private void collect(IStatus status) {
		if (status.isMultiStatus()) {
			for (IStatus child : status.getChildren())
				collect(child);
		} else if (status.getSeverity() >= IStatus.WARNING) {
			errors.add(status.getMessage() + (status.getException() == null ? "" : ": " + status.getException()));
		}
	}
}
