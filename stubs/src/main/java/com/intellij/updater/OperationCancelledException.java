// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

public class OperationCancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
