/*
 * Post-processes a p2 artifact repository kept in a local directory. The optimize path runs
 * jar-delta optimization and then prunes descriptors that cost more to download than a kept
 * alternative. The pack200 path hands the repository to Pack200Optimizer. The signing and
 * conditioning paths walk a sorted snapshot of descriptors and write each bundle or feature jar to
 * a temporary file. They repack or resign that file through chained processing steps, verify the
 * signature, and replace the descriptor with a plain canonical one that carries the new size.
 * Failures that should not stop the run go into the inherited errors collection, and
 * wantsTimestampBasedSigning makes the signature check stricter.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.tools.site.internal.JarSignerTools;
import com.privavik.pulse2.tools.site.internal.Pack200Optimizer;
import com.privavik.pulse2.tools.site.internal.RemoveSigningStep;
import com.privavik.pulse2.tools.site.internal.Repack200Step;
import com.privavik.pulse2.tools.site.internal.SignStep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.optimizers.jardelta.Optimizer;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStep;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IProcessingStepDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentEntry;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.signedcontent.SignerInfo;

/**
 * Suppresses restriction warnings because the tool builds on internal and provisional p2 classes
 * such as the jar-delta Optimizer, SimpleArtifactRepository and ProcessingStepHandler.
 */
@SuppressWarnings("restriction")
public class OptimizeSiteTool extends AbstractSiteTool {

	/**
	 * FORMAT property value that marks a pack200 descriptor; OptimizationContainer keeps at most
	 * one descriptor with this format.
	 */
	private static final String PACKED_FORMAT = "packed";

	private static final Logger logger = Logger.getLogger(OptimizeSiteTool.class.getName());

	/**
	 * When true, isCorrectlySigned also rejects a signature whose signer has no signing time, so
	 * such jars count as unsigned and get resigned.
	 */
	private boolean wantsTimestampBasedSigning;

	public OptimizeSiteTool() {
		// The no-argument form accepts signatures that have no signing time.
		this(false);
	}

	public OptimizeSiteTool(boolean wantsTimestampBasedSigning) {
		this.wantsTimestampBasedSigning = wantsTimestampBasedSigning;
	}

	public void optimize(final File repositoryDir, IProgressMonitor monitor, final int deltaChains, int threshold) throws ProvisionException,
			MalformedURLException, IllegalArgumentException {
		// Ten units of work in total: one goes to loading the repository and three to the delta
		// optimizer.
		SubMonitor progress = SubMonitor.convert(monitor, "Optimizing Repository", 10);

		setupLogging();

		if (!repositoryDir.exists()) {
			// The monitor is ended before throwing, so the caller's progress is not left open.
			progress.done();

			throw new IllegalArgumentException("There is no repository availiable at the target file: "
					+ repositoryDir.getAbsolutePath());
		}

		IArtifactRepositoryManager manager = P2Provider.service(IArtifactRepositoryManager.class);
		final IArtifactRepository repository = manager.loadRepository(repositoryDir.toURI(), progress.newChild(1));
		optimizeJarDelta(repository, progress.newChild(3), deltaChains, threshold);
		// Pruning runs after the delta optimizer so that the deltas it just added are compared
		// against the canonical and packed descriptors.
		deleteUselessEntries(repository);
	}

	/**
	 * Optimize the jars using jar delta.
	 */
	private void optimizeJarDelta(IArtifactRepository repository, SubMonitor monitor, int deltaChains, int threshold) {
		
		Optimizer optimizer = new Optimizer(repository, deltaChains, threshold);
		
		optimizer.run();
	}

	/**
	 * Returns true if the first descriptor has a greater cost than the second.
	 */
	private boolean hasGreaterCost(IArtifactDescriptor desc, IArtifactDescriptor otherDesc) {
		// Sizes come from getDownloadSize, which yields -1 when the property is missing or
		// unreadable, so such a descriptor never counts as costlier than one with a real size.
		// Equal sizes return false, e.g. 100 against 100.
		if (getDownloadSize(desc) > getDownloadSize(otherDesc)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the download.size from the specified descriptor.
	 */
	private long getDownloadSize(IArtifactDescriptor desc) {
		try {
			// A missing property passes null to parseLong, which throws NumberFormatException. The
			// catch logs the processor ids of the descriptor's steps to identify it, then falls
			// through to -1.
			return Long.parseLong(desc.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE));
		} catch (Throwable t) {
			String msg = "Unable to get download.sizefrom ArtifactDescriptor ";
			if (desc.getProcessingSteps() != null) {
				for (IProcessingStepDescriptor step : desc.getProcessingSteps()) {
					msg += " - processorId: " + step.getProcessorId();
				}
			}
			logger.log(Level.WARNING, msg, t);
		}
		return -1;
	}

	private void deleteUselessEntries(IArtifactRepository repository) {
		// One container per artifact key collects the descriptors worth keeping for that key.
		Set<OptimizationContainer> containers = new HashSet<OptimizationContainer>();

		// getArtifactKeys returns one key per descriptor, so a key with several descriptors yields
		// several identical containers. The outcome is unchanged, because a descriptor is kept if
		// any container accepts it.
		for (IArtifactKey key : getArtifactKeys(repository)) {
			OptimizationContainer container = new OptimizationContainer(key);
			for (IArtifactDescriptor desc : repository.getArtifactDescriptors(key)) {
				container.addDescriptor(desc);
			}
			containers.add(container);
		}

		// Deletions are collected first and applied only after both scans, so nothing is removed
		// while the repository is still being read.
		Set<IArtifactDescriptor> deleteDescs = new HashSet<IArtifactDescriptor>();
		for (IArtifactKey key : getArtifactKeys(repository)) {
			for (IArtifactDescriptor desc : repository.getArtifactDescriptors(key)) {
				// A descriptor is deleted when no container accepts it, for example a delta whose
				// download size exceeds that of the canonical jar.
				if (!existsInContainers(containers, desc)) {
					deleteDescs.add(desc);
				}
			}
		}
		for (IArtifactDescriptor desc : deleteDescs) {

			// Key and step data are printed before removal so that each dropped descriptor can be
			// traced afterwards.
			System.out.println("Pulse removing inferior delta: " + desc.getArtifactKey());
			for (IProcessingStepDescriptor step : desc.getProcessingSteps()) {
				System.out.println("	id:" + step.getProcessorId());
				System.out.println("	data:" + step.getData());
			}

			repository.removeDescriptor(desc);
		}
	}

	/**
	 * Get the list of artifact keys for the repository.
	 */
	private List<IArtifactKey> getArtifactKeys(final IArtifactRepository repo) {
		List<IArtifactKey> keys = new ArrayList<IArtifactKey>();
		// The match keeps every descriptor whose key the repository contains; the keys are then
		// read off those descriptors.
		IQueryResult<IArtifactDescriptor> all = repo.descriptorQueryable().query(new MatchQuery<IArtifactDescriptor>() {
			@Override
			public boolean isMatch(IArtifactDescriptor candidate) {
				return repo.contains(candidate.getArtifactKey());
			}
		}, new NullProgressMonitor());
		// toSet removes duplicate descriptors but not duplicate keys.
		for (IArtifactDescriptor desc : all.toSet()) {
			keys.add(desc.getArtifactKey());
		}
		return keys;
	}

	/**
	 * Returns true if a descriptor exists in the set of containers.
	 */
	private boolean existsInContainers(Set<OptimizationContainer> containers, IArtifactDescriptor desc) {
		// Linear scan that stops at the first container accepting the descriptor.
		for (OptimizationContainer container : containers) {
			if (container.contains(desc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the from key for IArtifactDescriptor if any.
	 */
	private IArtifactKey getFromKey(IArtifactDescriptor desc) {
		// Only the first step whose data parses as an artifact key counts. Data that fails to
		// parse is ignored and the next step is tried. With no such step the result is null, and
		// the descriptor lands in otherDescriptors.
		for (IProcessingStepDescriptor step : desc.getProcessingSteps()) {
			if (step.getData() != null) {
				try {
					return ArtifactKey.parse(step.getData());
				} catch (Throwable t) {
				}
			}
		}
		return null;
	}

	public void pack200(File repositoryDir, boolean force, IProgressMonitor monitor) throws Exception {
		// The null scope is passed to Pack200Optimizer unchanged.
		pack200(repositoryDir, force, null, monitor);
	}

	public void pack200(File repositoryDir, boolean force, Collection<String> scope, IProgressMonitor monitor)
			throws Exception {
		if (!repositoryDir.exists()) {
			throw new IllegalArgumentException("There is no repository availiable at the target file: "
					+ repositoryDir.getAbsolutePath());
		}

		// The presence of artifacts.jar tells the optimizer that the repository index is stored
		// compressed.
		boolean dataBlobExists = new File(repositoryDir, "artifacts.jar").exists();

		SimpleArtifactRepository repository = loadSimpleArtifactRepository(repositoryDir, monitor);

		// The inherited errors collection is handed to the optimizer, which reports its problems
		// there.
		new Pack200Optimizer(dataBlobExists, repository, scope).run(errors, force);
	}

	public void signUnsignedBundles(File repositoryDir, File keystore, String storepass, String keypass,
			File certificate, String alias, Set<String> signedBundlesCache, IProgressMonitor monitor) throws Exception {
		if (!repositoryDir.exists()) {
			throw new IllegalArgumentException("There is no repository availiable at the target file: "
					+ repositoryDir.getAbsolutePath());
		}

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		boolean dataBlobExists = new File(repositoryDir, "artifacts.jar").exists();

		SimpleArtifactRepository repository = loadSimpleArtifactRepository(repositoryDir, progress.newChild(1));
		// When the index is artifacts.jar but the repository lacks the p2.compressed flag, the
		// flag is set and saved so that later saves keep writing the compressed index.
		if (dataBlobExists && !"true".equals(repository.getProperties().get("p2.compressed"))) {
			repository.setProperty("p2.compressed", "true");
			repository.save();
		}

		JarSignerTools signing = new JarSignerTools();
		signing.initialize(keystore, storepass, keypass, alias, certificate);

		// Sorts by artifact key string, then by descriptor string. This gives a stable order
		// grouped by key. Two descriptors with the same key and the same string collapse into one
		// entry.
		Set<IArtifactDescriptor> descs = new TreeSet<IArtifactDescriptor>(new Comparator<IArtifactDescriptor>() {
			public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
				int idc = o1.getArtifactKey().toString().compareTo(o2.getArtifactKey().toString());
				if (idc != 0)
					return idc;
				return o1.toString().compareTo(o2.toString());
			}
		});
		// The sorted set is a snapshot, so descriptors can be removed from or added to the
		// repository inside the loop without disturbing the iteration.
		descs.addAll(repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS,
				progress.newChild(1)).toSet());
		// From here each descriptor consumes exactly one unit, whether it is skipped or processed.
		progress.setWorkRemaining(descs.size());

		for (IArtifactDescriptor desc : descs) {
			// Only osgi.bundle artifacts are signed; every other classifier is just counted.
			if (!desc.getArtifactKey().getClassifier().equals("osgi.bundle")) {
				progress.worked(1);
				continue;
			}

			signBundleIfNeeded(repository, desc, signing, signedBundlesCache, progress.newChild(1));
		}
	}

	private void signBundleIfNeeded(SimpleArtifactRepository repository, IArtifactDescriptor desc,
			JarSignerTools signing, Set<String> signedBundlesCache, IProgressMonitor monitor) throws Exception {
		// An optimized descriptor whose key also has a canonical descriptor is dropped rather than
		// signed. The canonical one is handled in its own iteration.
		if (Pack200Optimizer.isOptimized(desc)) {
			for (IArtifactDescriptor desc_ : repository.getArtifactDescriptors(desc.getArtifactKey())) {
				if (isCanonical(desc_)) {
					repository.removeDescriptor(desc);
					return;
				}
			}
		}

		System.out.println();
		System.out.println("+++ Verifying signing of "+desc.getArtifactKey());

		SubMonitor progress = SubMonitor.convert(monitor, 10);

		IncrementalSiteTool.ComparableFile bundle = IncrementalSiteTool.prepareFileForDescriptor(repository, desc,
				progress.newChild(1));
		// A null result means the descriptor is neither packed nor canonical, so no jar can be
		// built from it.
		if (bundle == null) {
			System.out.println("Not packed or canonical, unable to condition");
			return;
		}
		// Cache entries are the artifact key string, a colon and the jar length in bytes. A bundle
		// whose length has changed therefore misses the cache and is verified again.
		if (signedBundlesCache != null && signedBundlesCache.contains(desc.getArtifactKey() + ":" + bundle.file.length())) {
			System.out.println("Already verified integrity; skipping bundle");
			return;
		}
		
		try {
			File input = bundle.file;

			File output = null;
			// output stays null for a bundle that already verifies, and the method then returns
			// just below without touching the repository.
			if (!isCorrectlySigned(input)) {
				output = resign(input, signing);
				progress.worked(5);

				System.out.println("Needs to condition -- bundle is not currently signed");
			}
			
			if (output == null) {
				System.out.println("Already correctly signed -- bundle does not need to be resigned");
				return;
			}
			
			// Trace: --n gives 2, 1 and 0 across up to three checks. A failing check at 2 or 1
			// deletes the output and resigns. A failure at 0 records an error, so a bundle is
			// resigned at most three times in total.
			int n = 3;
			while (--n >= 0 && signing != null && !isCorrectlySigned(output)) {
				if (n <= 0) {
					System.out.println("Failed to resign as the resultant signing was invalid");

					errors.add("Failed to resign " + desc.getArtifactKey()
							+ " since signing broke the integrity of the bundle");

					return;
				}

				output.delete();

				output = resign(input, signing);
			}

			try {
				// The old entry is removed before the replacement, built from a copy of it, is
				// written; the temporary jar in output is the only source of the new content.
				repository.removeDescriptor(desc);

				ArtifactDescriptor replacement = new ArtifactDescriptor(desc);
				// An existing conditioned marker is put on the replacement; signing alone never
				// adds one.
				String conditioned = desc.getProperty("pulse.conditioned");
				if (conditioned != null) {
					replacement.setProperty("pulse.conditioned", conditioned);
				}

				// The replacement describes the plain signed jar. Its size is the output length,
				// the checksums are cleared because they no longer match, and format and
				// processing steps are removed so the descriptor becomes canonical.
				replacement.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(output.length()));
				replacement.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
				replacement.setProperty(IArtifactDescriptor.ARTIFACT_MD5, null);
				replacement.setProperty(IArtifactDescriptor.FORMAT, null);
				replacement.setProcessingSteps(null);

				// The new bytes are stored through this stream, and out is closed even if the copy
				// fails.
				OutputStream out = repository.getOutputStream(replacement);
				try {
					InputStream in = new FileInputStream(output);
					try {
						StreamServices.copy(in, out);
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
				System.out.println("Successfully reconditioned bundle");
			} finally {
				// The signed temporary jar is deleted whether or not storing it succeeded;
				// bundle.cleanup below then releases the prepared input.
				output.delete();
			}
		} finally {
			bundle.cleanup();
		}
	}


	/**
	 * Repacks and signs every bundle, and signs every feature, not yet marked conditioned, or all
	 * of them when recondition is true. An exception on one artifact aborts the run with a
	 * RuntimeException that names its key. A resign that fails verification is only added to
	 * errors.
	 */
	public void condition(File repositoryDir, File keystore, String storepass, String keypass, File certificate,
			String alias, boolean recondition, IProgressMonitor monitor) throws Exception {
		if (!repositoryDir.exists()) {
			throw new IllegalArgumentException("There is no repository availiable at the target file: "
					+ repositoryDir.getAbsolutePath());
		}

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		boolean dataBlobExists = new File(repositoryDir, "artifacts.jar").exists();

		SimpleArtifactRepository repository = loadSimpleArtifactRepository(repositoryDir, progress.newChild(1));
		if (dataBlobExists && !"true".equals(repository.getProperties().get("p2.compressed"))) {
			repository.setProperty("p2.compressed", "true");
			repository.save();
		}

		JarSignerTools signing = new JarSignerTools();
		signing.initialize(keystore, storepass, keypass, alias, certificate);


		Set<IArtifactDescriptor> descs = new TreeSet<IArtifactDescriptor>(new Comparator<IArtifactDescriptor>() {
			public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
				int idc = o1.getArtifactKey().toString().compareTo(o2.getArtifactKey().toString());
				if (idc != 0)
					return idc;
				return o1.toString().compareTo(o2.toString());
			}
		});
		descs.addAll(repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS,
				progress.newChild(1)).toSet());
		progress.setWorkRemaining(descs.size());

		for (IArtifactDescriptor desc : descs) {
			// Already conditioned descriptors are skipped unless recondition is set;
			// conditionBundle and conditionFeature repeat this check for direct calls.
			if ("true".equals(desc.getProperty("pulse.conditioned")) && !recondition) {
				progress.worked(1);
				continue;
			}
			
			if (desc.getArtifactKey().getClassifier().equals("osgi.bundle")) {
				try {
					conditionBundle(repository, desc, signing, recondition, progress.newChild(1));
				} catch (Exception e) {
					throw new RuntimeException("Unable to condition bundle: " + desc.getArtifactKey(), e);
				}
			}
			else if (signing != null && desc.getArtifactKey().getClassifier().equals("org.eclipse.update.feature")) {
				try {
					conditionFeature(repository, desc, signing, recondition, progress.newChild(1));
				} catch (Exception e) {
					throw new RuntimeException("Unable to condition feature: " + desc.getArtifactKey(), e);
				}
			}
			else {
				progress.worked(1);
			}
		}
	}
	

	
	/**
	 * Same walk as condition, but with no keystore: bundles are only repacked, features and other
	 * artifacts are counted and skipped, and exceptions propagate unwrapped.
	 */
	public void conditionWithoutSigning(File repositoryDir, boolean recondition, IProgressMonitor monitor) throws Exception {
		if (!repositoryDir.exists()) {
			throw new IllegalArgumentException("There is no repository availiable at the target file: "
					+ repositoryDir.getAbsolutePath());
		}

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		boolean dataBlobExists = new File(repositoryDir, "artifacts.jar").exists();

		SimpleArtifactRepository repository = loadSimpleArtifactRepository(repositoryDir, progress.newChild(1));
		if (dataBlobExists && !"true".equals(repository.getProperties().get("p2.compressed"))) {
			repository.setProperty("p2.compressed", "true");
			repository.save();
		}

		Set<IArtifactDescriptor> descs = new TreeSet<IArtifactDescriptor>(new Comparator<IArtifactDescriptor>() {
			public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
				int idc = o1.getArtifactKey().toString().compareTo(o2.getArtifactKey().toString());
				if (idc != 0)
					return idc;
				return o1.toString().compareTo(o2.toString());
			}
		});
		descs.addAll(repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS,
				progress.newChild(1)).toSet());
		progress.setWorkRemaining(descs.size());

		for (IArtifactDescriptor desc : descs) {
			if ("true".equals(desc.getProperty("pulse.conditioned")) && !recondition) {
				progress.worked(1);
				continue;
			}

			if (desc.getArtifactKey().getClassifier().equals("osgi.bundle")) {
				// A null signing means a changed repacked jar is stored unsigned and nothing is
				// ever resigned.
				conditionBundle(repository, desc, null, recondition, progress.newChild(1));
			}
			else {
				progress.worked(1);
			}
		}
	}

	/**
	 * Decides per bundle whether repacking changes its contents and whether its signature must be
	 * redone. The cases, in order: changed contents resign the repacked jar, or keep it unsigned
	 * when signing is null; an unchanged but badly signed jar is resigned from the original;
	 * otherwise the bundle is marked conditioned when there is no signing or it is signed by the
	 * keystore certificate; --recondition forces a resign; in every other case it is marked
	 * conditioned as signed by another party.
	 */
	private void conditionBundle(SimpleArtifactRepository repository, IArtifactDescriptor desc,
			JarSignerTools signing, boolean recondition, IProgressMonitor monitor) throws Exception {
		
		if ("true".equals(desc.getProperty("pulse.conditioned")) && !recondition) {
			return;
		}

		if (Pack200Optimizer.isOptimized(desc)) {
			for (IArtifactDescriptor desc_ : repository.getArtifactDescriptors(desc.getArtifactKey())) {
				if (isCanonical(desc_)) {
					repository.removeDescriptor(desc);
					return;
				}
			}
		}

		System.out.println();
		System.out.println("+++ Conditioned "+desc.getArtifactKey());

		SubMonitor progress = SubMonitor.convert(monitor, 10);

		IncrementalSiteTool.ComparableFile bundle = IncrementalSiteTool.prepareFileForDescriptor(repository, desc,
				progress.newChild(1));
		if (bundle == null) {
			return;
		}
		try {
			// The repack strips the signature and writes a repacked copy to a temporary file,
			// which is compared with the original to see whether repacking alters the contents.
			File repacked = repack(bundle.file);
			try {
				boolean differentPreSign = false;

				ZipFile original = new ZipFile(bundle.file);
				try {
					ZipFile updated = new ZipFile(repacked);
					try {
						// A non-null result from areEquivalent marks the jars as different, so the
						// repacked version must replace the original.
						if (IncrementalSiteTool.areEquivalent(original, updated, progress.newChild(3)) != null) {
							differentPreSign = true;
						}
					} finally {
						updated.close();
					}
				} finally {
					original.close();
				}

				File input = bundle.file;
				if (differentPreSign) {
					input = repacked;
				}
				else {
					// When repacking changed nothing, the repacked file is deleted at once and the
					// original jar is carried forward.
					repacked.delete();
					repacked = null;
				}

				File output = null;
				if (differentPreSign) {
					if (signing != null) {
						output = resign(input, signing);
					} else {
						// Without signing, output and repacked name the same file, which the
						// finally blocks delete after it has been stored.
						output = input;
					}
					progress.worked(5);

					System.out.println("Needs to condition -- repacking changed contents of bundle");
				}

				if (output == null && signing != null && !isCorrectlySigned(input)) {
					output = resign(input, signing);
					progress.worked(5);

					System.out.println("Needs to condition -- bundle is not currently signed");
				}

				try {
					if (output == null && signing == null) {
						markConditioned(repository, desc);

						System.out.println("Already conditioned -- bundle repacking did not change contents");

						return;
					}
					
					// signing is non-null here, because the branch above already returned for the
					// case of null signing with no output.
					if (output == null && signing.isSignedBy(input)) {
						markConditioned(repository, desc);

						System.out.println("Already conditioned -- bundle is signed by certificate in keystore");

						return;
					}

					// Only --recondition forces a resign of a jar that is validly signed by
					// someone else.
					if (output == null && recondition) {
						output = resign(input, signing);
						progress.worked(5);

						System.out.println("Needs to recondition -- not signed by keystore and running with --recondition");
					}

					if (output == null) {
						markConditioned(repository, desc);

						System.out.println("Already conditioned -- bundle is already conditioned and signed by another party");

						return;
					}

					// A resign that does not verify leaves the original descriptor in place and
					// records an error instead of throwing, so the run moves on to the next
					// artifact.
					if (signing != null && !isCorrectlySigned(output)) {
						System.out.println("Failed to recondition as the resultant signing was invalid");
						
						errors.add("Failed to recondition " +
								desc.getArtifactKey()+" since reconditioning breaks the signing of the bundle");

						return;
					}

					repository.removeDescriptor(desc);

					ArtifactDescriptor replacement = new ArtifactDescriptor(desc);
					// Unlike signBundleIfNeeded, the replacement is always marked conditioned, so
					// later runs skip it.
					replacement.setProperty("pulse.conditioned", "true");

					replacement.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(output.length()));
					replacement.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
					replacement.setProperty(IArtifactDescriptor.ARTIFACT_MD5, null);
					replacement.setProperty(IArtifactDescriptor.FORMAT, null);
					replacement.setProcessingSteps(null);

					OutputStream out = repository.getOutputStream(replacement);
					try {
						InputStream in = new FileInputStream(output);
						try {
							StreamServices.copy(in, out);
						} finally {
							in.close();
						}
					} finally {
						out.close();
					}
					System.out.println("Successfully reconditioned bundle");
				} finally {
					// output is null on the early-return paths; otherwise it is a temporary file
					// that is deleted once stored.
					if (output != null) {
						output.delete();
					}
				}
			} finally {
				if (repacked != null) {
					repacked.delete();
				}
			}
		} finally {
			bundle.cleanup();
		}
	}
	
	/**
	 * Feature jars are never repacked. The flow matches conditionBundle from the signature check
	 * onward, with the same decision order and the same error handling.
	 */
	private void conditionFeature(SimpleArtifactRepository repository,
			IArtifactDescriptor desc, JarSignerTools signing,
			boolean recondition, IProgressMonitor monitor) throws Exception {
		
		if ("true".equals(desc.getProperty("pulse.conditioned")) && !recondition) {
			return;
		}
		
		System.out.println();
		System.out.println("+++ Conditioned "+desc.getArtifactKey());
		
		SubMonitor progress = SubMonitor.convert(monitor, 10);

		IncrementalSiteTool.ComparableFile feature = IncrementalSiteTool.prepareFileForDescriptor(repository, desc,
				progress.newChild(1));
		if (feature == null) {
			return;
		}
		try {
			File input = feature.file;
			File output = null;
			
			if (signing != null && !isCorrectlySigned(input)) {
				output = resign(input, signing);
				progress.worked(5);

				System.out.println("Needs to condition -- feature is not currently signed");
			}
			
			if (output == null && signing == null) {
				markConditioned(repository, desc);

				System.out.println("Already conditioned -- feature does not need to be signed");
				
				return;
			}
			
			// Reached only with non-null signing, since the previous branch returns when output
			// and signing are both null.
			if (output == null && signing.isSignedBy(input)) {
				markConditioned(repository, desc);

				System.out.println("Already conditioned -- feature is signed by certificate in keystore");
				
				return;
			}
			
			if (output == null && recondition) {
				output = resign(input, signing);
				progress.worked(5);

				System.out.println("Needs to recondition -- not signed by keystore and running with --recondition");
			}
			
			if (output == null) {
				markConditioned(repository, desc);

				System.out.println("Already conditioned -- feature is already conditioned and signed by another party");
				
				return;
			}
			
			if (signing != null && !isCorrectlySigned(output)) {
				System.out.println("Failed to recondition as the resultant signing was invalid");
				
				errors.add("Failed to recondition " +
						desc.getArtifactKey() + " since reconditioning breaks the signing of the feature");

				return;
			}
			
			repository.removeDescriptor(desc);

			ArtifactDescriptor replacement = new ArtifactDescriptor(desc);
			replacement.setProperty("pulse.conditioned", "true");

			replacement.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(output.length()));
			replacement.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
			replacement.setProperty(IArtifactDescriptor.ARTIFACT_MD5, null);
			replacement.setProperty(IArtifactDescriptor.FORMAT, null);
			replacement.setProcessingSteps(null);

			OutputStream out = repository.getOutputStream(replacement);
			try {
				InputStream in = new FileInputStream(output);
				try {
					StreamServices.copy(in, out);
				} finally {
					in.close();
				}
			} finally {
				out.close();
			}
			System.out.println("Successfully reconditioned bundle");
		} finally {
			feature.cleanup();
		}
	}

	/**
	 * Marks the descriptor in place without rewriting the artifact, so it must be a
	 * SimpleArtifactDescriptor. The repository is saved only when the property was absent, so any
	 * existing value of pulse.conditioned is left as it is.
	 */
	private void markConditioned(SimpleArtifactRepository repository, IArtifactDescriptor desc) {
		if (desc.getProperty("pulse.conditioned") == null) {
			((SimpleArtifactDescriptor)desc).setProperty("pulse.conditioned", "true");
			repository.save();
		}
	}

	/**
	 * Canonical means no FORMAT property and no processing steps, so the stored bytes are the jar
	 * itself.
	 */
	private boolean isCanonical(IArtifactDescriptor desc_) {
		if (desc_.getProperty(IArtifactDescriptor.FORMAT) == null &&
				(desc_.getProcessingSteps() == null || desc_.getProcessingSteps().length == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when all of these hold: the jar is signed, it has at least one signer,
	 * every signer passes checkValidity, every signer has a signing time when
	 * wantsTimestampBasedSigning is set, and every signed entry verifies. An unsigned jar or any
	 * exception, such as an invalid certificate or a changed entry, yields false.
	 */
	public boolean isCorrectlySigned(File file) {
		try {
			SignedContentFactory factory = SafeSignedContentFactory.getInstance();
			SignedContent result = factory.getSignedContent(file);
			try {
				if (result.isSigned()) {
					SignerInfo[] info = result.getSignerInfos();
					if (info == null || info.length == 0) {
						return false;
					}
					for (SignerInfo info_ : info) {
						result.checkValidity(info_);

						if (wantsTimestampBasedSigning) {
							Date timestamp = result.getSigningTime(info_);
							if (timestamp == null) {
								return false;
							}
						}
					}
					SignedContentEntry[] entries = result.getSignedEntries();
					for (SignedContentEntry entry : entries) {
						entry.verify();
					}
					return true;
				}
			}
			finally {
				// Closes the content only when it is the closable SafeSignedContentFile, on both
				// the success and the failure paths.
				if (result instanceof SafeSignedContentFactory.SafeSignedContentFile) {
					((SafeSignedContentFactory.SafeSignedContentFile)result).close();
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Existing signatures are stripped before repacking so the result can be compared with the
	 * original and signed afresh.
	 */
	private File repack(File input) throws Exception {
		return executeSteps(input, new ProcessingStep[] {
				new RemoveSigningStep(),
				new Repack200Step(),
		}, "pulse.repacked.");
	}

	/**
	 * Removing the old signatures first leaves only the signature made with the given keystore.
	 */
	private File resign(File input, JarSignerTools signing) throws Exception {
		return executeSteps(input, new ProcessingStep[] {
				new RemoveSigningStep(),
				new SignStep(signing),
		}, "pulse.repacked.");
	}

	/**
	 * Bytes written to the linked stream pass through the steps in array order before they reach
	 * the temporary file. The caller owns the returned file and must delete it.
	 */
	private File executeSteps(File input, ProcessingStep[] steps, String prefix) throws Exception {
		File output = File.createTempFile(prefix, ".jar");

		// Backstop so that a temporary file still present at JVM exit is removed.
		output.deleteOnExit();

		boolean keepFile = false;
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
			try {
				ProcessingStepHandler handler = new ProcessingStepHandler();

				OutputStream linked = handler.link(steps,  out, null);
				try {
					InputStream in = new BufferedInputStream(new FileInputStream(input));
					try {
						StreamServices.copy(in, linked);
					} finally {
						in.close();
					}
				} finally {
					// Closing the linked stream first lets the steps flush their final output into
					// out before out itself is closed.
					linked.close();
				}
				// Set only after the whole copy and the closing of the step chain succeed;
				// otherwise the partial file is deleted and the exception propagates.
				keepFile = true;
			} finally {
				out.close();
			}
		} finally {
			if (!keepFile) {
				output.delete();
			}
		}
		return output;
	}

	/**
	 * Container class to organize optimizations based on from keys and to keys going to the canonical.
	 */
	private class OptimizationContainer {
		/**
		 * Descriptor with no FORMAT property; if there are several, the last one added wins.
		 */
		private IArtifactDescriptor canonicalDesc;
		/**
		 * Cheapest delta for each from key; on a tie the later descriptor replaces the earlier
		 * one.
		 */
		private Map<IArtifactKey, IArtifactDescriptor> bestOptimizationDescFromKey;
		/**
		 * Cheapest pack200 descriptor, with ties going to the later one.
		 */
		private IArtifactDescriptor packedOptimization;
		/**
		 * Descriptors that have a format but no parsable from key; they are always kept.
		 */
		private Set<IArtifactDescriptor> otherDescriptors;

		public OptimizationContainer(IArtifactKey key) {
			bestOptimizationDescFromKey = new HashMap<IArtifactKey, IArtifactDescriptor>();
			otherDescriptors = new HashSet<IArtifactDescriptor>();
		}

		/**
		 * Returns true if the specified IArtifactDescriptor is optimized correctly.
		 */
		public boolean contains(IArtifactDescriptor desc) {
			// Order matters: a descriptor costlier than the canonical or the packed one is
			// rejected before the delta checks. Example: canonical 100 bytes, packed 40, a best
			// delta of 60. The delta passes the canonical check because 60 is not above 100, but
			// 60 is above 40, so it is rejected.
			if (canonicalDesc != null && canonicalDesc.equals(desc)) {
				return true;
			} else if (canonicalDesc != null && hasGreaterCost(desc, canonicalDesc)) {
				return false;
			}
			if (packedOptimization != null && packedOptimization.equals(desc)) {
				return true;
			} else if (packedOptimization != null && hasGreaterCost(desc, packedOptimization)) {
				return false;
			}
			if (bestOptimizationDescFromKey.values().contains(desc)) {
				return true;
			}
			if (otherDescriptors.contains(desc)) {
				return true;
			}

			return false;
		}

		/**
		 * Adds an IArtifactDescriptor if it is optimized the best way for this record.
		 */
		public void addDescriptor(IArtifactDescriptor desc) {
			if (desc.getProperty(IArtifactDescriptor.FORMAT) == null) {
				canonicalDesc = desc;
			} else if (PACKED_FORMAT.equals(desc.getProperty(IArtifactDescriptor.FORMAT))) {
				// A descriptor that is not costlier replaces the current one, so a tie favours the
				// descriptor added later.
				if (packedOptimization == null || !hasGreaterCost(desc, packedOptimization)) {
					packedOptimization = desc;
				}
			} else {
				// Any other format is treated as a delta, grouped by the artifact it starts from.
				IArtifactKey fromKey = getFromKey(desc);
				if (fromKey != null) {
					IArtifactDescriptor bestDescriptor = bestOptimizationDescFromKey.get(fromKey);
					if (bestDescriptor == null || !hasGreaterCost(desc, bestDescriptor)) {
						bestOptimizationDescFromKey.put(fromKey, desc);
					}
				} else {
					otherDescriptors.add(desc);
				}
			}
		}
	}
}
