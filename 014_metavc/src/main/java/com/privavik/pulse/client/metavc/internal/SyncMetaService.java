/*
 * Compares a folder's files with the directory structure recorded in its dir.sync.meta file and
 * reports the relative paths that differ. getModifiedFiles reads the recorded structure and walks
 * each recorded directory on disk. It builds a map of local files keyed by forward-slash paths
 * relative to the folder, then compares that map with the recorded files. In directories whose
 * policy is not VC, local files missing from the record are deleted, along with any parent folders
 * left empty. In VC directories, extra, missing and changed files are collected.
 * getFilteredModifiedFiles narrows a set of paths to those under a base directory.
 */
package com.privavik.pulse.client.metavc.internal;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.metavc.DeliveryDataException;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.SyncPolicyType;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class SyncMetaService {
	public static final String DIR_SYNC_META = "dir.sync.meta"; //$NON-NLS-1$

	/**
	 * Keeps a path only when every segment of baseDir matches its leading segments; with base a/b,
	 * a/b/c.txt is kept (2 of 2 match) and a/c.txt is dropped (1 of 2). A base with no segments
	 * keeps every path.
	 */
	public static Set<IPath> getFilteredModifiedFiles(Set<IPath> allModifications, IPath baseDir) throws IOException, JAXBException, InterruptedException {
		Set<IPath> filteredModifications = new HashSet<IPath>();
		int baseDirLength = baseDir.segmentCount();
		for(IPath proposal: allModifications) {
			int matchingSegments = baseDir.matchingFirstSegments(proposal);
			if(matchingSegments == baseDirLength) {
				filteredModifications.add(proposal);
			}
		}
		return filteredModifications;
	}

	public static Set<IPath> getModifiedFiles(File folder) throws DeliveryException {
		Set<IPath> result = new HashSet<IPath>();
		{
			DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
			DirectoryStructure localDirectoryStructure = marshaller.unmarshalFromFile(DirectoryStructure.class, new File(folder, DIR_SYNC_META), false);
			
			// The +1 skips the separator after the folder path; for folder /data (length 5),
			// substring(6) of /data/lib/a.jar gives lib/a.jar.
			int remoteBasePath = folder.getAbsolutePath().length() + 1;
			for(Iterator<Directory> iterator = localDirectoryStructure.getDirectories().iterator(); iterator.hasNext();) {
				Directory dir = iterator.next();
				Map<String, VCFile> remoteMap = dir.toFilesMap();
				
				Map<String, File> localMap = new HashMap<String, File>();
				// Both names refer to the same map, so files the visitor adds are seen through
				// localMap after the walk.
				final Map<String, File> localMapFinal = localMap;
				try {
                    PlatformServices.getInstance().depthFirstVisit(new File(folder, dir.getPath()), new IPlatformServices.FileVisitor() {
                    	public void handle(File f, IProgressMonitor monitor) throws InterruptedException {
                    		// Directories are visited as well, but only regular files enter the
                    		// map.
                    		if(!f.isFile()) return;
                    		
                    		String path = f.getAbsolutePath();
                    		String portablePath = path.substring(remoteBasePath); // relative to base folder path
                    		// Backslashes become '/' so the key does not depend on the platform
                    		// separator.
                    		portablePath = portablePath.replace('\\', '/');
                    		localMapFinal.put(portablePath, f);
                    	}
    				
                    }, new NullProgressMonitor());
                } catch (InterruptedException e) {
					throw new DeliveryDataException(e);
                }
	
				// Local files that have no recorded entry.
				Set<String> unnotified = new HashSet<String>(localMap.keySet());
				unnotified.removeAll(remoteMap.keySet());
				
				// Directories that are not under VC are mirrored: extra files are deleted and
				// never reported, and continue skips the change detection below.
				if(dir.getPolicy() != SyncPolicyType.VC) {
					if(!unnotified.isEmpty()) {
						// clean unnotified files under managed directory
						DeliveryLog.io().log(Level.WARNING, "Detected {0} local file(s) to clean up under [{1}]", new Object[] { unnotified.size(), dir.getPath() }); //$NON-NLS-1$
						// The TreeSet sorts by path, and the reversed list puts x/y/z before x/y.
						// A deeper folder is therefore removed first, and its parent can then be
						// found empty. Only folders that directly held a deleted file are
						// considered.
						SortedSet<File> parents = new TreeSet<File>();
						for(Iterator<String> iter = unnotified.iterator(); iter.hasNext();) {
							String key = iter.next();
							File toDelete = localMap.get(key);
							// A key without '/' lies at the folder root, whose parent is the
							// folder itself, so the folder is never a removal candidate.
							if(key.contains("/")) { //$NON-NLS-1$
								parents.add(toDelete.getParentFile());
							}
							toDelete.delete();
						}
						List<File> fileList = new ArrayList<File>(parents);
						Collections.reverse(fileList);
						for(Iterator<File> iter = fileList.iterator(); iter.hasNext();) {
							File parent = iter.next();
							File[] children = parent.listFiles();
							// listFiles returns null when the path is no longer a directory or
							// cannot be read; both null and an empty listing lead to removal.
							if(children == null || children.length == 0) {
								parent.delete();
							}
						}
					}
					continue;
				}
				
				// Recorded files that are absent locally.
				Set<String> missingOrUpdated = new HashSet<String>(remoteMap.keySet());
				missingOrUpdated.removeAll(localMap.keySet()); // missing files
				
				// Files present on both sides; entries that pass the checks below are removed, so
				// the set ends up holding only modified files.
				Set<String> mustVerify = new HashSet<String>(remoteMap.keySet());
				mustVerify.retainAll(localMap.keySet());
				for(Iterator<String> iter = mustVerify.iterator(); iter.hasNext();) {
					String key = iter.next();
					File localFile = localMap.get(key);
					VCFile remoteFile = remoteMap.get(key);
					boolean isModif = false;

					// first compare the file size locally
					if(localFile.length() != remoteFile.getLength()) {
						isModif = true;
					}
					
					// the file date for local file has lower precision than the date for remote file
					// therefore add 1.5 second to avoid rounding problem
					if(!isModif && Math.abs(localFile.lastModified() - remoteFile.getLastModified()) > 1500) {
						
						
						// the remote file  has been modified or it is different from the local file
						// get the signature to be sure
						try {
							String md5 = BinarySignatureService.calculateBinarySignature(localFile);
							// When the checksum matches, the local timestamp is set to the
							// recorded one so the next scan skips hashing this file.
							if(md5.equals(remoteFile.getCheckSum())) {
								localFile.setLastModified(remoteFile.getLastModified());
							} else {
								isModif = true;
							}
						} catch(IOException e) {
							throw new DeliveryDataException(e);
						}
					}
					
					if(!isModif) {
						iter.remove();
					}
				}
				// The reported changes are the union of extra, missing and modified files, each
				// turned into a relative Path.
				Set<String> changes = new HashSet<String>(unnotified);
				changes.addAll(missingOrUpdated);
				changes.addAll(mustVerify);
				for(Iterator<String> iter = changes.iterator(); iter.hasNext();) {
					String name = iter.next();
					result.add(new Path(name));
				}
			}
		}
		return result;
	}
}
