// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * One step of a patch on the file at a path relative to the installation. A required action that
 * cannot be validated stops the patch; a critical one is always applied.
 */
public abstract class PatchAction {

	protected final String path;
	protected final long checksum;
	private boolean required;
	private boolean critical;

	protected PatchAction(String path, long checksum) {
		this.path = path;
		this.checksum = checksum;
	}

	protected PatchAction(DataInputStream in) throws IOException {
		path = in.readUTF();
		checksum = in.readLong();
		required = in.readBoolean();
		critical = in.readBoolean();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(path);
		out.writeLong(checksum);
		out.writeBoolean(required);
		out.writeBoolean(critical);
	}

	public String getPath() {
		return path;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * Writes what applying needs into the patch: the new file, taken from newerDir.
	 */
	public void buildPatchFile(File olderDir, File newerDir, ZipOutputStream patchOutput) throws IOException {
	}

	/**
	 * Null when the installation is as the patch expects, else what differs.
	 */
	public abstract ValidationResult validate(File toDir) throws IOException;

	public boolean shouldApply(File toDir, Map<String, ValidationResult.Option> options) {
		return critical || options.get(path) != ValidationResult.Option.IGNORE;
	}

	public void backup(File toDir, File backupDir) throws IOException {
		File file = new File(toDir, path);
		if (file.isFile()) {
			File backup = new File(backupDir, path);
			backup.getParentFile().mkdirs();
			Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public abstract void apply(ZipFile patchFile, File toDir) throws IOException;

	/**
	 * Puts back the file as backup() found it, or removes it when there was none.
	 */
	public void revert(File toDir, File backupDir) throws IOException {
		File file = new File(toDir, path);
		File backup = new File(backupDir, path);
		if (backup.isFile()) {
			file.getParentFile().mkdirs();
			Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.deleteIfExists(file.toPath());
		}
	}

	protected void zipNewFile(File newerDir, ZipOutputStream patchOutput) throws IOException {
		patchOutput.putNextEntry(new ZipEntry(path));
		try (InputStream in = new FileInputStream(new File(newerDir, path))) {
			in.transferTo(patchOutput);
		}
		patchOutput.closeEntry();
	}

	protected void extractNewFile(ZipFile patchFile, File toDir) throws IOException {
		ZipEntry entry = patchFile.getEntry(path);
		if (entry == null) {
			throw new IOException("The patch holds no " + path);
		}
		File file = new File(toDir, path);
		file.getParentFile().mkdirs();
		try (InputStream in = patchFile.getInputStream(entry)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + path + ")";
	}
}
