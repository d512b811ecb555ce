// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An archive that the new version changes, read from a patch; here replaced whole, as an update.
 */
public class UpdateZipAction extends UpdateAction {

	public UpdateZipAction(DataInputStream in) throws IOException {
		super(in);
	}
}
