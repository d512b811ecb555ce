// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * A file that the new version drops; checksum is the old file's.
 */
public class DeleteAction extends PatchAction {

	public DeleteAction(String path, long checksum) {
		super(path, checksum);
	}

	public DeleteAction(DataInputStream in) throws IOException {
		super(in);
	}

	@Override
	public ValidationResult validate(File toDir) throws IOException {
		File file = new File(toDir, path);
		return file.isFile() && Digester.digestFile(file) != checksum
				? new ValidationResult(path, "Modified", ValidationResult.Option.DELETE, ValidationResult.Option.IGNORE)
				: null;
	}

	@Override
	public void apply(ZipFile patchFile, File toDir) throws IOException {
		Files.deleteIfExists(new File(toDir, path).toPath());
	}
}
