package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Path;

/**
 * Any Directory that has a vcroot.meta we consider it versioned and need to
 * update accordingly.
 * 
 */
public class VersionedDirectoryWalker extends DirectoryWalker {

	private static final boolean DISABLE_USER_ASSISTANCE_SYNC = 
		"true".equals(System.getProperty("com.privavik.secure.server.disable.userassistance.sync"));

	public VersionedDirectoryWalker(final DirectoryWalkerContext context) {
		super(context);
	}

	@Override
	public void walk(final File initialFile) throws Exception {
		//Gather all the files that are inside version control at this stage and remove the ones we visit from it
		final Set<String> notVisitedSet = new HashSet<String>();
		// Seeds the set with the folder of every known vc.meta, e.g. "a/b/vc.meta" gives "a/b".
		// Folders seen during the walk are removed, so leftovers had no vcroot.meta this time.
		for (Iterator it = context.directory.getFiles().iterator(); it.hasNext(); ) {
			final VCFile vFile = (VCFile) it.next();
			if (vFile.getVirtualPath().endsWith("/vc.meta")) {
				notVisitedSet.add(new Path(vFile.getVirtualPath()).removeLastSegments(1).toPortableString());
			}
		}
		walkInternal(initialFile, notVisitedSet);
		
		if (!notVisitedSet.isEmpty()) {
			// we didn't see a vcroot.meta at some location, need to remove all files under that location
			for (VCFile vFile : new HashSet<VCFile>(context.directory.getFiles())) {
				boolean found = false;
				for (Iterator<String> it = notVisitedSet.iterator(); it.hasNext(); ) {
					if (vFile.getVirtualPath().startsWith(it.next() + "/")) {
						found = true;
						break;
					}
				}
				if (found) {
					// A match is a path under the folder: its prefix ends at a separator.
					context.handler.foundRemoval(vFile.getVirtualPath(), vFile, true);
				}
			}
		}
	}
	
	private void walkInternal(final File currentFile, final Set<String> notVisitedSet) throws Exception {
		if (!currentFile.isDirectory()) return;

		// Only active when the system property is exactly "true". It is read once when the class
		// loads.
		if (DISABLE_USER_ASSISTANCE_SYNC && "support".equals(currentFile.getName()) && "metavc".equals(currentFile.getParentFile().getName())) {
			//if disabled, ignore the whole tree under metavc/support
			return;
		}
		
		//not a versioned folder, keep walking into its children
		if (!isVersionedFolder(currentFile)) {
			final File[] filesToWalk = currentFile.listFiles();
			if (filesToWalk == null) return;
			for (int i = 0, n = filesToWalk.length; i < n; i++) {
				walkInternal(filesToWalk[i], notVisitedSet);
			}	
			return;
		}
		
		// A versioned folder is not walked further here. detectChanges covers its full depth.
		processVersionedFolder(currentFile, notVisitedSet);
	}
	
	private void processVersionedFolder(File file, Set<String> notVisitedSet) throws Exception {

		// collect the version controlled contents of the folder.
		Map<String, File> vcFiles = ModelTransaction.getVCedContents(file, false);
		if (vcFiles == null)
			return;

		// Keys become context-relative, e.g. "x/y/" + "f.txt". Directory entries are dropped.
		vcFiles = addRelativePrefix(context.makeRelative(file) + "/", vcFiles);

		File vcRootMeta = new File(file, "vcroot.meta");
		// vcroot.meta is rewritten only when it is missing or its hash differs from the freshly
		// computed history. An unchanged file is left untouched.
		if (context.validateChecksums) {
			String existingHash = null;

			if (vcRootMeta.exists()) {
				existingHash = BinarySignatureService.calculateBinarySignature(vcRootMeta);
			}

			byte[] history = AdminConsoleDirectoryService.getInstance().calculateHistory(file);
			String newHash = BinarySignatureService.calculateBinarySignature(history);

			if (existingHash == null || !(existingHash.equals(newHash))) {
				FileOutputStream fOut = new FileOutputStream(vcRootMeta);
				try {
					fOut.write(history);
				} finally {
					fOut.close();
				}
			}
		}

		// deletion flag?
		boolean vcHiddenFolder = new File(file, "delete.flag").isFile();

		// compare versioned files with in cache entries
		final String relPath = context.makeRelative(file);
		
		// The removed key has the same form as the folder keys seeded from "/vc.meta" paths in
		// walk().
		notVisitedSet.remove(relPath);

		// we send the vcroot.meta as vc.meta
		vcFiles.put(relPath + "/vc.meta", vcRootMeta);

		// This will recurse on the full depth of the versioned folder.
		detectChanges(vcFiles, getAllFilesAt(relPath), vcHiddenFolder);
	}

	private Map<String, File> addRelativePrefix(String prefix, Map<String, File> vcFiles) {
		final Map<String, File> result = new HashMap<String, File>();
		for (final Map.Entry<String, File> entry : vcFiles.entrySet()) {
			if (entry.getValue().isDirectory()) {
				continue;
			}
			result.put(prefix + entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	private boolean isVersionedFolder(File file) {
		return new File(file, "vcroot.meta").isFile();
	}
}
