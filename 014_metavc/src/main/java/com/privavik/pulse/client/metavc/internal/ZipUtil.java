/*
 * Extracts a zip stream into a directory, then applies deletions and timestamp fixes listed in a
 * dir.sync.meta file. Unless an entry is forced, local files that are missing or differ from the
 * recorded state are kept rather than overwritten. unzipOnDir drives the pass and reports each
 * add, update and removal into an optional set. unzipToFile copies one entry's bytes and stamps
 * its time, and isInsideDir keeps written and deleted targets under the output folder. The meta
 * file is read from remoteBaseLoc only after every entry is extracted.
 */
package com.privavik.pulse.client.metavc.internal;

import com.privavik.pulse.client.metavc.DeliveryDataException;
import com.privavik.pulse.client.metavc.InboundFileModification;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.Path;

public class ZipUtil {
	private static final String DIR_SYNC_META = "dir.sync.meta"; //$NON-NLS-1$
	
	public static void unzipOnDir(File outputLocation, InputStream unzipFile, 
			File remoteBaseLoc, Map<String, VCFile> localPathsMap, 
			Set<InboundFileModification> changesToBeMerged) 
	  throws DeliveryException  {
		File localSyncMeta = new File(remoteBaseLoc, DIR_SYNC_META);
		// 1 MiB (0x100000 bytes) is used for the input buffer, the shared copy buffer and each
		// output buffer.
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(unzipFile, 0x100000));
		final byte[] buffer = new byte[0x100000];
		// Names actually written; only these get their timestamps adjusted at the end.
		Set<String> processedNames = new HashSet<String>();
		ZipEntry entry = null;
		try {
			while ((entry = zipInputStream.getNextEntry()) != null) {
				boolean forceInstall = false;
				String entryName = entry.getName();
				// A name such as lib/a.jar#FORCE becomes lib/a.jar and bypasses the local-change
				// check below.
				if (entryName.endsWith("#FORCE")) { //$NON-NLS-1$
					forceInstall = true;
					entryName = entryName.substring(0,
							entryName.length() - "#FORCE".length()); //$NON-NLS-1$
				}
				Logger.getLogger(ZipUtil.class.getName()).log(Level.INFO,
						"Extracting: " + entryName); //$NON-NLS-1$
				final File outFile = new File(outputLocation, entryName);
				// Canonical paths resolve "..", so an entry like ../x fails here, and the whole
				// extraction stops with a DeliveryDataException.
				if(!isInsideDir(outputLocation, outFile)) {
					throw new IOException("Entry is outside of the target directory: " + entryName); //$NON-NLS-1$
				}
				// Directory entries only create folders and are not reported as changes.
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				if(!forceInstall && localPathsMap != null) {
					// unzip job processing: keep local files that are missing or differ from the recorded state
					VCFile remoteFile = localPathsMap.get(entryName);
					// Skips a recorded file that is missing locally or has a different length. It
					// also skips one whose timestamp differs and whose checksum differs too.
					// Because && binds tighter than ||, the checksum is computed only when the
					// lengths match and the timestamps differ. Entries with no record are always
					// written.
					if(remoteFile != null && (!outFile.exists() || remoteFile.getLength() != outFile.length()
							|| remoteFile.getLastModified() != outFile.lastModified()
							&& !BinarySignatureService.calculateBinarySignature(outFile).equals(remoteFile.getCheckSum()))) {
						continue;
					}
				}
				// A new file is reported as ADD, and its parent folders are created before
				// writing.
				if (!outFile.exists()) {
					if(changesToBeMerged != null) {
						changesToBeMerged.add(new InboundFileModification(new Path(entryName), InboundFileModification.ModificationType.ADD));
					}
					final File dstParent = outFile.getParentFile();
					if (!dstParent.exists()) {
						dstParent.mkdirs();
					}
				} else { // replacing existing file
					if(changesToBeMerged != null) {
						changesToBeMerged.add(new InboundFileModification(new Path(entryName), InboundFileModification.ModificationType.UPDATE));
					}
					// An existing file is reported as UPDATE and deleted before being rewritten.
					outFile.delete(); // force
				}
				unzipToFile(entry, zipInputStream, buffer, outFile);
				processedNames.add(entryName);
			}
		} catch (IOException e) {
			throw new DeliveryDataException(e);
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown.
			try {
				zipInputStream.close();
			} catch (java.io.IOException ex) {
			}
		}

		if(!localSyncMeta.exists()) {
			// ZIP file without the ZIP VC meta-data
			// nothing to process
			return;
		}
		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		DirectoryStructure localDirectoryStructure = marshaller.unmarshalFromFile(DirectoryStructure.class, localSyncMeta, false);
		// remove deleted files
		Directory specialFolder = localDirectoryStructure.getDirectory("toDelete"); //$NON-NLS-1$
		if(specialFolder != null) {
			for(Iterator<VCFile> iter = specialFolder.getFiles().iterator(); iter.hasNext();) {
				VCFile deletedFile = iter.next();
				File toDelete = new File(outputLocation, deletedFile.getVirtualPath());
				try {
					// Deletion targets outside the output folder are skipped rather than aborting.
					if(!isInsideDir(outputLocation, toDelete)) {
						continue;
					}
				} catch (IOException e) {
					throw new DeliveryDataException(e);
				}
				toDelete.delete();
				if(changesToBeMerged != null) {
					changesToBeMerged.add(new InboundFileModification(new Path(deletedFile.getVirtualPath()), InboundFileModification.ModificationType.REMOVE));
				}
			}
			localDirectoryStructure.removeDirectory(specialFolder);
			marshaller.marshalToFile(localDirectoryStructure, localSyncMeta); // replace sync meta file
		}

		// everything is merged, adjust the timestamps to avoid collisions on the next upate
		for(String changedFilePath: processedNames) {
			VCFile vcFile = localDirectoryStructure.getVCFile(changedFilePath);
			if(vcFile != null) {
				File changedFile = new File(outputLocation, changedFilePath);
				
				if(changedFile.exists() && changedFile.length() == vcFile.getLength()) {
		            // check to avoid rounding discrepancy
					// the remote file is more precisely rounded than the local file
					// local can be truncated or rounded up
					// we tolerate the difference up to 2.5 seconds to avoid repeated manipulations while 
					// minimizing risk of false positive
					long timestampDelta = Math.abs(vcFile.getLastModified() - changedFile.lastModified());
					// With a recorded time of 10:00:03.000 and a local time of 10:00:00.000, the
					// delta is 3000 ms, which is at least 2500, so the time is reset; a 2000 ms
					// delta is left alone.
					if(timestampDelta >= 2500) {
						changedFile.setLastModified(vcFile.getLastModified());
					}
				}
			}
		}
	}

	/**
	 * The appended separator stops a sibling such as /out2 from matching base /out; the base
	 * itself counts as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, so only this entry's bytes
	 * are copied; the caller's buffer is reused across entries.
	 */
	public static void unzipToFile(ZipEntry zipEntry, ZipInputStream in, byte[] buffer, 
		File dstFile) 
	  throws FileNotFoundException,	  IOException {
		OutputStream dst;
		int count;
		dst = new BufferedOutputStream(new FileOutputStream(dstFile), 0x100000);
		try {
			while ((count = in.read(buffer)) != -1) {
				dst.write(buffer, 0, count);
			}
		} finally {
			try {
				// Flush sits in a nested finally so close still runs if flush throws.
				dst.flush();
			} finally {
				dst.close();
			}
		}
		// The entry time is set after the stream is closed, because writing the file changes its
		// modification time.
		dstFile.setLastModified(zipEntry.getTime());
	}
}
