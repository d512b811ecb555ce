package com.privavik.pulse2.common.support;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds what it knows to a support bundle.
 */
public interface ISupportBundleContributor {

	public void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException;
}
