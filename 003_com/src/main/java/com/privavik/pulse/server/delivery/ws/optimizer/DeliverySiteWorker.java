/*
 * Runs as a job that walks a set of p2 artifact repository directories and, for each descriptor
 * that DeliverySiteServices.isCanonical rejects, writes a copy in the format that check accepts
 * back into the same repository. doRun gives each site a share of the progress monitor by its
 * weight, calls optimizeSite, and clears both repository managers' in-memory caches after every
 * site. optimizeSite loads the repository (restoring index backups if loading fails), orders the
 * descriptors, and skips those before a saved resume key. It then feeds one shared iterator to
 * OptimizeFor3MinutesRunnable batches, each of which ends after three minutes or on low disk
 * space. Each batch writes an index backup and the last artifact key to a progress file, so an
 * interrupted site resumes where it stopped.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.repository.IRunnableWithProgress;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.common.util.FileUtils;

public class DeliverySiteWorker extends EventReportingJob {

	private static final String BACKUP_FILE_EXTENSION = ".backup";
	/**
	 * Each entry maps a site directory to an integer weight, which becomes that site's number of
	 * progress ticks in doRun.
	 */
	private Set<Map.Entry<File, Integer>> sites;
	/**
	 * Handed to DiskspaceMonitor when space runs low; running it asks DeliverySiteOptimizer for a
	 * full scan, which is how a paused site gets picked up again.
	 */
	private Runnable restartOptimizationRunnable;
	private boolean verifyOptimizeIntegrity = "true".equals(System
			.getProperty("verify.optimize.artifacts"));
	public static final boolean detailedLogging = "true".equals(System
			.getProperty("log.optimize.artifacts"));
	/**
	 * A 1 MiB buffer reused by every MD5 calculation this worker makes, instead of allocating one
	 * per artifact.
	 */
	private byte[] transferBuffer = new byte[1048576];

	public DeliverySiteWorker(Set<Map.Entry<File, Integer>> sites) {
		super("Optimizing sites");
		this.sites = sites;
		this.restartOptimizationRunnable = new RescheduleOnDiskspaceAvailable();
	}

	private static final class RescheduleOnDiskspaceAvailable implements
			Runnable {
		@Override
		public void run() {
			DeliverySiteOptimizer.getInstance().scheduleFullScan();
		}
	}

	@Override
	public IStatus doRun(IProgressMonitor monitor) {
		DeliveryLog.io().log(Level.INFO,
				"Optimizing artifacts for {0} site(s)", sites.size());
		// Total ticks are the sum of the site weights; for weights 10 and 30 the monitor gets 40
		// ticks, and the first site's child monitor gets 10 of them.
		int totalWork = 0;
		for (Map.Entry<File, Integer> entry : sites) {
			totalWork += entry.getValue();
		}
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Optimizing artifacts for usage", totalWork);
		int failedCount = 0;
		for (Map.Entry<File, Integer> entry : sites) {
			try {
				optimizeSite(entry.getKey(),
						subMonitor.newChild(entry.getValue()));
			} catch (Exception e) {
				failedCount++;
				DeliveryLog.io().log(
						Level.SEVERE,
						"Unable to optimize site " + entry.getKey()
								+ " for usage", e);
			} finally {
				/*
				 * Reset the in-memory repository caches
				 */
				P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager) P2Provider
						.service(IArtifactRepositoryManager.class));
				P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager) P2Provider
						.service(IMetadataRepositoryManager.class));
			}
		}
		// Any failed site makes the whole job an ERROR status; for example, 1 failure out of 3
		// gives "Failed optimized artifacts on 1 of 3 sites for usage", and a single site uses the
		// singular wording.
		if (failedCount > 0) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Failed optimized artifacts on " + failedCount + " of "
							+ sites.size()
							+ (sites.size() > 1 ? " sites for usage"
									: " site for usage"));
		} else {
			return new Status(IStatus.INFO, Activator.PLUGIN_ID,
					"Optimized artifacts on " + sites.size()
							+ (sites.size() > 1 ? " sites for usage"
									: " site for usage"));
		}
	}

	@Override
	protected void setupInitialAlert(Alert alert) {
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
				"Optimizing artifacts for usage"));
	}

	@SuppressWarnings("restriction")
	private void
			optimizeSite(final File file, SubMonitor monitor) throws Exception {
		// Marker file presence is only recorded here and passed to each batch.
		boolean alreadyV1Optimized = new File(file, "artifacts.optimized")
				.isFile();

		SimpleArtifactRepository repository = null;
		try {
			repository = (SimpleArtifactRepository) P2Provider.service(IArtifactRepositoryManager.class)
					.loadRepository(file.toURI(), monitor.newChild(1));
		} catch (Exception e) {
			// the repository index could not be loaded; restore it from any backup left behind
			File compressedFile = URIUtil.toFile(SimpleArtifactRepository.getActualLocation(file.toURI(), true));
			// A backup sits beside its index file with ".backup" appended to the name, matching
			// what saveBackup writes.
			File compressedBackup = new File(compressedFile.getParentFile(), compressedFile.getName() + BACKUP_FILE_EXTENSION);
			// Both backups are checked in turn: compressed, then uncompressed. Each one found
			// replaces its index file and triggers a refresh, so when both exist the last refresh
			// wins.
			if (compressedBackup.exists()) {
				compressedFile.delete();
				compressedBackup.renameTo(compressedFile);
				repository = (SimpleArtifactRepository) P2Provider.service(IArtifactRepositoryManager.class)
						.refreshRepository(file.toURI(), monitor.newChild(1));
			}
			File uncompressedFile = URIUtil.toFile(SimpleArtifactRepository.getActualLocation(file.toURI(), false));
			File uncompressedBackup = new File(uncompressedFile.getParentFile(), uncompressedFile.getName() + BACKUP_FILE_EXTENSION);
			if (uncompressedBackup.exists()) {
				uncompressedFile.delete();
				uncompressedBackup.renameTo(uncompressedFile);
				repository = (SimpleArtifactRepository) P2Provider.service(IArtifactRepositoryManager.class)
						.refreshRepository(file.toURI(), monitor.newChild(1));
			}
			// If neither backup existed, nothing was reloaded and the original load failure is
			// rethrown to doRun.
			if (repository == null) {
				throw e;
			}
		}

		monitor.beginTask("Optimizing artifacts", 50);
		// Shared with every batch so totals run across the whole site: index 0 counts descriptors
		// reviewed, and index 1 counts those converted or given a new MD5.
		final int[] counts = new int[] { 0, 0 }; // total, canonicalized

		// sort the entries by their id so we're strictly ordered
		Set<IArtifactDescriptor> artifacts = new TreeSet<IArtifactDescriptor>(
				new Comparator<IArtifactDescriptor>() {
					public int compare(IArtifactDescriptor o1,
							IArtifactDescriptor o2) {
						int result = o1.getArtifactKey().toString()
								.compareTo(o2.getArtifactKey().toString());
						if (result != 0)
							return result;
						return o1.toString().compareTo(o2.toString());
					}
				});
		// Holds the artifact key string of the last descriptor a batch took; it is empty or absent
		// before the first batch.
		File progressFile = new File(file, "artifacts.v2.optimizing");
		String resumeFrom = FileUtils.readFile(progressFile);

		artifacts.addAll(repository.descriptorQueryable().query(
				ArtifactDescriptorQuery.ALL_DESCRIPTORS, monitor.newChild(1))
				.toSet());
		// Keys that sort strictly before the saved key are dropped; equal keys are kept, so the
		// last descriptor of the previous batch is reviewed again. With a saved key "b" and keys
		// "a", "b", "c", only "a" is removed.
		if (resumeFrom != null && resumeFrom.length() > 0) {
			Iterator<IArtifactDescriptor> iterator = artifacts.iterator();
			while (iterator.hasNext()) {
				IArtifactDescriptor descriptor = iterator.next();
				if (descriptor.getArtifactKey().toString()
						.compareTo(resumeFrom) < 0) {
					iterator.remove();
				}
			}
		}
		monitor.setWorkRemaining(artifacts.size());

		// The for loop only checks hasNext; batches advance the shared iterator, so the loop ends
		// once a batch drains it.
		for (Iterator<IArtifactDescriptor> iterator = artifacts.iterator(); iterator
				.hasNext();) {
			OptimizeFor3MinutesRunnable optRun = new OptimizeFor3MinutesRunnable(
					counts, file, iterator, repository,
					progressFile, alreadyV1Optimized);
			repository.executeBatch(optRun, monitor);
			// The backup of the index is deleted only after executeBatch has returned for this
			// batch.
			if(optRun.backupFile != null) {
			    //now that we've been optimized, get rid of the backup
			    optRun.backupFile.delete();
			}
			// A low-disk stop returns without the completion marker and leaves the progress file
			// in place, so the rescheduled scan resumes from the saved key.
			if (optRun.stopped) {
				return;
			}
		}
		// The completion marker is written only after every descriptor was reviewed; the progress
		// file is then removed so a later run starts from the beginning.
		new File(file, "artifacts.v2.optimized").createNewFile();
		progressFile.delete();
		DeliveryLog.io().log(
				Level.INFO,
				"For site " + file + ", successfully reviewed optimization of "
						+ counts[0] + " artifacts; found " + counts[1]
						+ " to canonicalize");
	}

	/**
	 * Non-static so it can reach the worker's transferBuffer, restartOptimizationRunnable and
	 * optimizeArtifactIfNeeded.
	 */
	private final class OptimizeFor3MinutesRunnable implements
			IRunnableWithProgress {

		private final int[] counts;
		private final File site;
		private final Iterator<IArtifactDescriptor> artifacts;
		private final SimpleArtifactRepository repository;
		private final File progressFile;
		/**
		 * Set only on low disk space; optimizeSite reads it after the batch to stop the site.
		 */
		protected boolean stopped;
		private boolean alreadyV1Optimized;
        /**
         * Points at whichever backup file saveBackup last chose, so optimizeSite can delete it
         * after the batch.
         */
        protected File backupFile = null;

		private OptimizeFor3MinutesRunnable(final int[] counts,
				final File site,
				final Iterator<IArtifactDescriptor> artifacts,
				final SimpleArtifactRepository repository,
				final File progressFile, boolean alreadyV1Optimized) {
			this.counts = counts;
			this.site = site;
			this.artifacts = artifacts;
			this.repository = repository;
			this.progressFile = progressFile;
			this.alreadyV1Optimized = alreadyV1Optimized;
		}

		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, OperationCanceledException {
			long started = System.currentTimeMillis();
			// The deadline is 3 * 60 * 1000 = 180000 ms after the batch starts.
			long checkpoint = started + 3 * 60 * 1000;
			int count = 0;
			IArtifactDescriptor last = null;
			Set<IArtifactDescriptor> toRemove = new HashSet<IArtifactDescriptor>();
			while (artifacts.hasNext()) {
				last = artifacts.next();
				count++;
				counts[0]++;
				// Descriptors already in the accepted format only get an MD5 check, which counts
				// when calculateMD5IfNeeded reports a change. They skip the disk and deadline
				// checks entirely.
				if (DeliverySiteServices.isCanonical(last)) {
				    if(DeliverySiteServices.calculateMD5IfNeeded(repository, last, transferBuffer)) {
	                    counts[1]++;
				    }
					continue;
				}
				// Disk space is checked before each conversion. On a stop, last still holds this
				// unprocessed descriptor, and the resume rule keeps equal keys, so it is retried.
				if (DiskspaceMonitor.getInstance().isLowOnDiskspace(
						restartOptimizationRunnable)) {
					DeliveryLog.io().log(
							Level.INFO,
							"For site "
									+ site
									+ ", pausing optimization after "
									+ counts[0]
									+ " artifacts; diskspace is too low to proceed");
					stopped = true;
					break;
				}
				if (detailedLogging) {
					DeliveryLog.io().log(
							Level.INFO,
							"For site " + site
									+ ", reviewing optimization of " + last);
				}
				// The cast requires the monitor handed to run to be a SubMonitor.
				if (optimizeArtifactIfNeeded(repository, last, toRemove,
						((SubMonitor) monitor).newChild(1)))
					counts[1]++;
				if (detailedLogging) {
					DeliveryLog.io().log(
							Level.INFO,
							"For site " + site
									+ ", finished optimization of " + last);
				}
				long time = System.currentTimeMillis();
				// The deadline is checked only after a descriptor finishes, so a long conversion
				// can run the batch past three minutes.
				if (time > checkpoint) {
					DeliveryLog.io().log(
							Level.INFO,
							"For site " + site
									+ ", check pointing work after "
									+ (time - started) + "ms; processed "
									+ count + " in this batch");
					break;
				}
			}
			// Removals are held back until the loop ends. The backup written before them holds the
			// pre-removal index, and the second backup overwrites it with the index after removal.
			saveBackup(repository);
			for(IArtifactDescriptor r : toRemove) {
				repository.removeDescriptor(r);
			}
			saveBackup(repository);		    
			if (last != null)
				FileUtils.writeFile(progressFile.getAbsolutePath(), last
						.getArtifactKey().toString());
		}

		private void saveBackup(SimpleArtifactRepository repository) {
		    // The repository's p2.compressed property decides which backup form is written, and
		    // the other form is deleted so only one backup remains.
		    boolean zipped = "true".equalsIgnoreCase(repository.getProperty("p2.compressed"));
			try {
			    
			    File uncompressedFile = URIUtil.toFile(SimpleArtifactRepository.getActualLocation(repository.getLocation(), false));
			    File uncompressedBackup = new File(uncompressedFile.getParentFile(), uncompressedFile.getName() + BACKUP_FILE_EXTENSION);
			    File compressedFile = URIUtil.toFile(SimpleArtifactRepository.getActualLocation(repository.getLocation(), true));
                File compressedBackup = new File(compressedFile.getParentFile(), compressedFile.getName() + BACKUP_FILE_EXTENSION);
                OutputStream out = null;
                try {
                    if(!zipped) {
                        //get rid of any zip files because we're now unzipped
                        if(compressedBackup.exists()) {
                            compressedBackup.delete();
                        }
                        if (!uncompressedBackup.exists()) {
                            mkdirs(uncompressedBackup.getParentFile());
                        }
                        backupFile = uncompressedBackup;
                        out = new FileOutputStream(uncompressedBackup);
                    } else {
                        //get rid of any uncompressed files because we're now zipped
                        if(uncompressedBackup.exists()) {
                            uncompressedBackup.delete();
                        }
	                    if (!compressedBackup.exists()) {
	                        mkdirs(compressedBackup.getParentFile());
	                        compressedBackup.createNewFile();
	                    }
	                    // The jar has a single entry named after the uncompressed index file,
	                    // holding the serialized repository.
	                    JarOutputStream jos = new JarOutputStream(
	                            new FileOutputStream(compressedBackup));
	                    // The single jar entry is named after the uncompressed index file.
	                    jos.putNextEntry(new JarEntry(new Path(uncompressedFile.getAbsolutePath()).lastSegment()));
	                    out = jos;
	                    backupFile = compressedBackup;
                    }
                    SimpleArtifactRepositoryIO io = new SimpleArtifactRepositoryIO(repository.getProvisioningAgent());
                    io.write(repository, out);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * Tries mkdir first; if that fails, creates the parent chain recursively and retries once.
		 * Null or existing folders return immediately.
		 */
		private void mkdirs(File folder) {
			if (folder == null || folder.exists()) {
				return;
			}
			if (!folder.mkdir()) {
				mkdirs(folder.getParentFile());
				folder.mkdir();
			}

		}
	}

	private boolean optimizeArtifactIfNeeded(SimpleArtifactRepository repository,
			IArtifactDescriptor descriptor, Set<IArtifactDescriptor> toRemove,
			IProgressMonitor monitor) {
		// A descriptor removed earlier in the run is skipped and reported as unchanged.
		if (!repository.contains(descriptor))
			return false; // descriptor doesn't exist anymore
		SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
		boolean isCanonical = false;
		// A key counts as already converted if any of its descriptors passes isCanonical, not only
		// the one being reviewed.
		for (IArtifactDescriptor descriptor2 : repository
				.getArtifactDescriptors(descriptor.getArtifactKey())) {
			if (DeliverySiteServices.isCanonical(descriptor2)) {
				isCanonical = true;
				break;
			}
		}
		// Records whether unpacking met nested packed data; either branch below uses it to mark
		// the original descriptor for removal.
		UnpackRecursionFlag recurseProtector = new UnpackRecursionFlag();
		if (isCanonical) {
			try {
				// Unpacks into a discarding stream only to prove the packed contents are readable;
				// any failure logs a warning and skips the descriptor.
				NullOutputStream output = new NullOutputStream();
				DeliverySiteServices.getUnpackedArtifact(repository, descriptor, output,
						recurseProtector, subMonitor.newChild(10));
			} catch (Exception e) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Descriptor " + descriptor
								+ " does not appear to have valid packed contents; it will not be processed",
						e);
				return false;
			}
			if(recurseProtector.hasRecursed()) {
				//found nested data that we just re-optimized; the old version needs to be nuked
              DeliveryLog.io().log(Level.INFO, "During optimization, removing pack200 nested: "
                        + descriptor);
				toRemove.add(descriptor);
				return false;
				
			}
			// Returns true only if an MD5 was calculated, which the batch counts as a change.
			return DeliverySiteServices.calculateMD5IfNeeded(repository, descriptor, transferBuffer);
		}
		DeliverySiteServices.ComparableFile file;
		try {
			file = DeliverySiteServices.prepareFileForDescriptor(repository, descriptor,
					recurseProtector, subMonitor.newChild(10));
		} catch (Exception e) {
			// The warning lists the exception and each of its causes, one per line.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("Descriptor "
					+ descriptor
					+ " does not appear to have valid packed contents; it will not be processed");
			Throwable current = e;
			while (current != null) {
				pw.println(current.toString());
				current = current.getCause();
			}
			pw.flush();
			DeliveryLog.io().log(Level.WARNING, sw.toString());
			return false;
		}
		// A null file means there is nothing to write for this descriptor.
		if (file == null)
			return false;
		try {
			// prepare the canonical descriptor
			ArtifactDescriptor canonical = new ArtifactDescriptor(descriptor);
			canonical.setProperty(
					IArtifactDescriptor.DOWNLOAD_SIZE,
					String.valueOf(file.file.length()));
			canonical.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
			canonical.setProperty(IArtifactDescriptor.ARTIFACT_MD5, null);
			canonical.setProperty("format", null);
			canonical.setProcessingSteps(null);

			try {
				// The prepared file is copied into the repository under the new descriptor. The
				// input closes before the repository stream, even when the copy fails.
				OutputStream canonicalOutput = repository
						.getOutputStream(canonical);
				try {
					FileInputStream input = new FileInputStream(file.file);
					try {
						StreamServices.copy(input, canonicalOutput);
					} finally {
						input.close();
					}
				} finally {
					canonicalOutput.close();
				}

				// When enabled, the new descriptor is found again and read in full. A failed read
				// removes it and throws, which the catch below treats as a write failure.
				if (verifyOptimizeIntegrity) {
					IArtifactDescriptor descriptorAfter = null;
					for (IArtifactDescriptor d : repository
							.getArtifactDescriptors(canonical.getArtifactKey())) {
						if (DeliverySiteServices.isCanonical(d))
							descriptorAfter = d;
					}
					if (descriptorAfter == null)
						throw new IOException(
								"Unable to find packed descriptor just added to repo for "
										+ canonical.getArtifactKey());
					IStatus status = repository.getArtifact(descriptorAfter,
							new NullOutputStream(), new NullProgressMonitor());
					if (!status.isOK()) {
						repository.removeDescriptor(descriptorAfter);
						throw new CoreException(status);
					}
				}

				if(recurseProtector.hasRecursed()) {
                    // found nested data that we just re-optimized;
					// the old version needs to be nuked
                    DeliveryLog.io().log(Level.INFO, "During optimization, removing pack200 nested: "
                                    + descriptor);
					toRemove.add(descriptor);
				}

				// The last descriptor for the key without a "format" property gets its MD5
				// computed; a missing one is simply skipped.
				IArtifactDescriptor[] descriptors = repository
						.getArtifactDescriptors(canonical.getArtifactKey());
				IArtifactDescriptor last = null;
				for (IArtifactDescriptor d : descriptors) {
					if (d.getProperty("format") == null) {
						last = d;
					}
				}
				if(last != null) {
                    DeliverySiteServices.calculateMD5IfNeeded(repository, last, transferBuffer);
				}

		        return true;
			} catch (Exception e) {
				DeliveryLog
						.io()
						.log(Level.INFO,
								"During optimization, unable to correctly write out canonical: "
										+ canonical, e);
				// Any failure after the write starts removes the new descriptor and reports no
				// change.
				repository.removeDescriptor(canonical);
			}
			return false;
		} finally {
			// The prepared temporary file is cleaned up on every exit path once it exists.
			file.cleanup();
		}
	}

	/**
	 * Discards every byte; it is used where an artifact only needs to be read through to check
	 * that reading succeeds.
	 */
	public static class NullOutputStream extends OutputStream {
		public void write(int b) throws IOException {
		}

		public void write(byte[] b) throws IOException {
		}

		public void write(byte[] b, int off, int len) throws IOException {
		}
	}

}
