// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A file that the new version adds.
 */
public class CreateAction extends PatchAction {

	public CreateAction(String path) {
		super(path, 0);
	}

	public CreateAction(DataInputStream in) throws IOException {
		super(in);
	}

	@Override
	public void buildPatchFile(File olderDir, File newerDir, ZipOutputStream patchOutput) throws IOException {
		zipNewFile(newerDir, patchOutput);
	}

	@Override
	public ValidationResult validate(File toDir) {
		return new File(toDir, path).exists()
				? new ValidationResult(path, "Already exists", ValidationResult.Option.REPLACE, ValidationResult.Option.IGNORE)
				: null;
	}

	@Override
	public void apply(ZipFile patchFile, File toDir) throws IOException {
		extractNewFile(patchFile, toDir);
	}
}
