/*
 * Builds a compressed JetBrains updater patch archive on disk. An SDCJetBrainsPatch is made from
 * the target, delivery package, operations and the old and new directory trees. Its serialized
 * description goes into a fixed first zip entry, and then each of its PatchActions appends its own
 * payload to the same stream. PreparationResult only groups a patch with its file, target
 * directory and validation results, and create never fills it.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;
import com.intellij.updater.Patch;
import com.intellij.updater.PatchAction;
import com.intellij.updater.ValidationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("restriction")
public class SDCJetBrainsPatchFileCreator {

	/**
	 * Plain holder whose four fields are public and mutable and are set only through the
	 * constructor.
	 */
	public static class PreparationResult {

		public Patch patch;
		public File patchFile;
		public File toDir;
		public List<ValidationResult> validationResults;

		public PreparationResult(Patch patch, File patchFile, File toDir, List<ValidationResult> validationResults) {
			this.patch = patch;
			this.patchFile = patchFile;
			this.toDir = toDir;
			this.validationResults = validationResults;
		}
	
	}

	/**
	 * Name of the zip entry that holds the patch's own serialized description, written before any
	 * action payload.
	 */
	private static final String PATCH_INFO_FILE_NAME = ".patch-info";

	public static void create(JetBrainsTarget target, DeliveryPackage dp, Set<JetBrainsSoftwarePatchOperation> operations, File baseDir, final SoftwarePack softwarePack, File fromDir, File toDir, String fromVersion, String toVersion, File patchFile) throws Exception {
		SDCJetBrainsPatch patch = new SDCJetBrainsPatch(target, dp, operations, baseDir, softwarePack, fromDir, toDir, fromVersion, toVersion);

		// The stream is opened outside the try, so a failed open leaves nothing to close, while
		// the finally block closes it even when a write throws, which can leave a partial archive
		// behind.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(patchFile));
		try {
			// Level 9 is the strongest Deflater compression, trading build time for a smaller
			// patch.
			out.setLevel(9);
			out.putNextEntry(new ZipEntry(PATCH_INFO_FILE_NAME));
			patch.write(out);
			out.closeEntry();

			for (PatchAction eachAction : patch.getActions()) {
				// Each action gets the new tree first and the old tree second, the reverse of the
				// constructor's argument order.
				eachAction.buildPatchFile(toDir, fromDir, out);
			}
		} finally {
			out.close();
		}
	}
}
