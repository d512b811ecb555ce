// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

/**
 * What an installation holds other than a patch expects at a path, and what may be done about it.
 */
public class ValidationResult {

	public enum Option {
		REPLACE, DELETE, IGNORE
	}

	private final String path;
	private final String message;
	private final Option[] options;

	public ValidationResult(String path, String message, Option... options) {
		this.path = path;
		this.message = message;
		this.options = options;
	}

	@Override
	public String toString() {
		return path + ": " + message + " " + java.util.Arrays.toString(options);
	}
}
