/*
 * Collects every regular file below the starting point, keyed by its path relative to the context
 * root with '/' separators, and compares the whole declared model against it. CVS bookkeeping
 * files and .DS_Store are left out of the scan.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ReadOnlyDirectoryWalker extends DirectoryWalker {

	public ReadOnlyDirectoryWalker(DirectoryWalkerContext context) {
		super(context);
	}

	@Override
	public void walk(File startingPoint) throws Exception {
		final Map<String, File> actualMeta = new HashMap<String, File>();
		PlatformServices.getInstance().depthFirstVisit(startingPoint, new IPlatformServices.FileVisitor() {
							public void handle(File derivedFile,
									IProgressMonitor monitor)
									throws InterruptedException {
								String fileName = derivedFile.getName();
								// A file is skipped if it is inside a directory named CVS, or if
								// it is named .cvsignore or .DS_Store. Directories themselves are
								// never added.
								if (derivedFile.isFile()
										&& !(derivedFile.getParentFile()
												.getName().equals("CVS"))
										&& !fileName
												.equals(".cvsignore")
										&& !fileName
												.equals(".DS_Store"))
									actualMeta.put(context
											.makeRelative(derivedFile),
											derivedFile);
							}
			
						}, new NullProgressMonitor());
		Map<String, VCFile> declaredMeta = getAllFilesAt(null);
		// Because forceOverwrite is false here, any declared entry flagged forceOverwrite is
		// reported as changed.
		detectChanges(actualMeta, declaredMeta, false);
	}

}
