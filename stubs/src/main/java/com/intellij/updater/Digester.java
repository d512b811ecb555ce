// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Checksums of files: the CRC-32 of their content.
 */
public class Digester {

	public static long digestFile(File file) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(file)) {
			for (int read; (read = in.read(buffer)) > 0;) {
				crc.update(buffer, 0, read);
			}
		}
		return crc.getValue();
	}

	/**
	 * The checksum of every file under dir by its relative path ("/"-separated), less the paths
	 * listed in ignored.
	 */
	public static Map<String, Long> digestFiles(File dir, List<String> ignored, UpdaterUI ui) throws IOException, OperationCancelledException {
		Map<String, Long> result = new HashMap<String, Long>();
		for (String path : Utils.collectRelativePaths(dir)) {
			if (ignored.contains(path)) {
				continue;
			}
			ui.checkCancelled();
			result.put(path, digestFile(new File(dir, path)));
		}
		return result;
	}
}
