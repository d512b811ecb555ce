/*
 * run collects the candidates first, then for each one lacking a packed sibling copies its
 * descriptor, packs the jar in memory, writes the result and may drop the plain form; the
 * repository is saved once at the end. getArtifact reverses this, unpacking a packed form back
 * into a jar. isOptimized is the shared test that both hasPacked and getArtifact rely on.
 */
package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IProcessingStepDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ProcessingStepDescriptor;

/**
 * Adds a pack200 form (format "packed", a .pack.gz unpacked by p2's Pack200Unpacker step) beside
 * each plain bundle jar of a repository that has none, for the bundles of the scope (ids; null:
 * all).
 */
@SuppressWarnings("restriction")
public class Pack200Optimizer {

	public static final String PACKED_FORMAT = "packed";
	static final String UNPACKER_STEP = "org.eclipse.equinox.p2.processing.Pack200Unpacker";

	private final boolean dataBlobExists;
	private final SimpleArtifactRepository repository;
	private final Collection<String> scope;

	public Pack200Optimizer(boolean dataBlobExists, SimpleArtifactRepository repository, Collection<String> scope) {
		this.dataBlobExists = dataBlobExists;
		this.repository = repository;
		this.scope = scope;
	}

	/**
	 * True only for format "packed"; calling equals on the constant makes a missing format return
	 * false instead of throwing.
	 */
	public static boolean isOptimized(IArtifactDescriptor descriptor) {
		return PACKED_FORMAT.equals(descriptor.getProperty(IArtifactDescriptor.FORMAT));
	}

	/**
	 * Packs the bundles that lack a packed form; with keepOnlyPacked the plain jar of a bundle
	 * packed here is removed. A bundle that fails is reported in errors and left as it was.
	 */
	public void run(List<String> errors, boolean keepOnlyPacked) {
		// The property is written only when it isn't already "true", so an already marked
		// repository is left unchanged.
		if (dataBlobExists && !"true".equals(repository.getProperties().get("p2.compressed")))
			repository.setProperty("p2.compressed", "true");
		// Candidates are fixed in a list before any descriptor is added or removed below.
		List<IArtifactDescriptor> canonicals = new ArrayList<IArtifactDescriptor>();
		for (IArtifactDescriptor descriptor : repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, null)) {
			// Example: with scope ["a"], bundle "b" is skipped, and a bundle descriptor carrying
			// format "packed" or any processing step never counts as plain.
			if ("osgi.bundle".equals(descriptor.getArtifactKey().getClassifier()) && descriptor.getProperty(IArtifactDescriptor.FORMAT) == null
					&& descriptor.getProcessingSteps().length == 0 && (scope == null || scope.contains(descriptor.getArtifactKey().getId())))
				canonicals.add(descriptor);
		}
		for (IArtifactDescriptor canonical : canonicals) {
			// Skipping bundles with a packed sibling makes a second run add nothing for them.
			if (hasPacked(canonical))
				continue;
			try {
				ArtifactDescriptor packed = new ArtifactDescriptor(canonical);
				packed.setProperty(IArtifactDescriptor.FORMAT, PACKED_FORMAT);
				// The copied checksums describe the plain jar's bytes, not the pack.gz, so they
				// are set to null here.
				packed.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
				packed.setProperty("download.checksum.md5", null);
				packed.setProperty("download.checksum.sha-256", null);
				packed.setProcessingSteps(new IProcessingStepDescriptor[] { new ProcessingStepDescriptor(UNPACKER_STEP, null, true) });
				File jar = repository.getArtifactFile(canonical);
				// Packing goes to memory so the size is known before the output stream opens; the
				// try block closes the gzip stream first, so bytes.size() includes its trailer.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (JarFile in = new JarFile(jar); OutputStream gzip = new GZIPOutputStream(bytes)) {
					PulsePacker.getPackProcessor(null).pack(in, gzip);
				}
				packed.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(bytes.size()));
				try (OutputStream out = repository.getOutputStream(packed)) {
					bytes.writeTo(out);
				}
				// Reached only after the packed bytes were written, so a failure above leaves the
				// plain jar in place.
				if (keepOnlyPacked)
					repository.removeDescriptor(canonical, null);
			} catch (Exception e) {
				errors.add("Could not pack " + canonical.getArtifactKey() + ": " + e.getMessage());
			}
		}
		// Saved once after all bundles, including when some failed.
		repository.save();
	}

	private boolean hasPacked(IArtifactDescriptor canonical) {
		for (IArtifactDescriptor sibling : repository.getArtifactDescriptors(canonical.getArtifactKey())) {
			if (isOptimized(sibling))
				return true;
		}
		return false;
	}

	/**
	 * Writes the bundle jar of a descriptor to out: a packed one unpacked, any other as stored.
	 */
	public static void getArtifact(SimpleArtifactRepository repository, IArtifactDescriptor descriptor, OutputStream out, IProgressMonitor monitor)
			throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		IStatus status = repository.getRawArtifact(descriptor, raw, monitor);
		if (!status.isOK())
			throw new IOException("Could not read " + descriptor + ": " + status.getMessage(), status.getException());
		if (!isOptimized(descriptor)) {
			raw.writeTo(out);
			return;
		}
		// The jar stream wrapping out is finished and flushed but not closed, so out stays open
		// for the caller to close.
		JarOutputStream jar = new JarOutputStream(new BufferedOutputStream(out));
		Pack200.newUnpacker().unpack(new GZIPInputStream(new ByteArrayInputStream(raw.toByteArray())), jar);
		jar.finish();
		jar.flush();
	}
}
