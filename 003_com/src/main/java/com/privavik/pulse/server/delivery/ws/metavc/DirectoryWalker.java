/*
 * Compares the files actually on disk with the files a Directory model declares and reports each
 * difference to the context's handler. Subclasses decide how to collect the on-disk files in walk
 * and then pass both maps, keyed by relative path, to detectChanges. Equality is judged from the
 * length, the modification time, the forceOverwrite flag and, when the context asks for it, a
 * binary signature.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * This is a strategy class used to find the differences between a local
 * directory and a {@link com.privavik.pulse.common.delivery.model.metavc.Directory}
 * model using a callback mechanism.
 */
public abstract class DirectoryWalker {
	
	/**
	 * The context of the walk.
	 */
	protected final DirectoryWalkerContext context;

	public DirectoryWalker(DirectoryWalkerContext context) {
		this.context = context;
	}
	
	public abstract void walk(File startingPoint) throws Exception;
	
	/**
	 * Splits the keys with set arithmetic. For declared {a, b} and actual {b, c}, c is new, a is
	 * removed and b is common. The handler gets all new entries first, then all removals, then the
	 * changed common entries; common entries that match are not reported.
	 */
	protected void detectChanges(Map<String, File> actualMeta, Map<String, VCFile> declaredMeta, boolean forceOverwrite) throws Exception {
		Set<String> vRemoved = new HashSet<String>(declaredMeta.keySet());
		vRemoved.removeAll(actualMeta.keySet());

		Set<String> vNew = new HashSet<String>(actualMeta.keySet());
		vNew.removeAll(declaredMeta.keySet());

		Set<String> vCommon = new HashSet<String>(declaredMeta.keySet());
		vCommon.retainAll(actualMeta.keySet());

		for (String name : vNew)
			context.handler.foundNew(name, actualMeta.get(name),
					forceOverwrite);
		for (String name : vRemoved)
			context.handler.foundRemoval(name, declaredMeta.get(name), forceOverwrite);
		for (String name : vCommon) {
			if (!isEquivalent(actualMeta.get(name), declaredMeta.get(name), forceOverwrite))
				context.handler.foundChange(name, declaredMeta.get(name),
						actualMeta.get(name), forceOverwrite);
		}
	}
	
	/**
	 * With a null baseDirectory every declared file is returned. Otherwise only paths under
	 * "baseDirectory/" match, so "lib" matches "lib/x.jar" but not "library/y.jar" or "lib"
	 * itself. A missing model or file set gives an empty map.
	 */
	public Map<String, VCFile> getAllFilesAt(String baseDirectory) {
		Map<String, VCFile> result = new HashMap<String, VCFile>();
		if (context.directory == null || context.directory.getFiles() == null)
			return result;
		for (VCFile vcf : (SortedSet<VCFile>) (SortedSet) context.directory.getFiles()) {
			if (baseDirectory == null
					|| vcf.getVirtualPath().startsWith(baseDirectory + "/"))
				result.put(vcf.getVirtualPath(), vcf);
		}
		return result;
	}
	
	/**
	 * Checks run from cheapest to costliest and stop at the first mismatch. The checksum, which
	 * reads the whole file, is computed only when the flag, length and timestamp already agree.
	 */
	protected boolean isEquivalent(File actual, VCFile vcfile, boolean forceOverwrite) throws Exception {
		if (vcfile.isForceOverwrite() != forceOverwrite)
			return false;
		if (actual.length() != vcfile.getLength())
			return false;
		if (actual.lastModified() != vcfile.getLastModified())
			return false;
		if (context.validateChecksums) {
			if (!vcfile.getCheckSum().equals(
					BinarySignatureService.calculateBinarySignature(actual)))
				return false;
		}
		return true;
	}
	
}
