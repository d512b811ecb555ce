/*
 * Installs artifacts from a single zip stream (logged as artifacts.bin) into their target
 * repositories during the p2 collect phase. completePhase first pairs each mirror request with the
 * first source descriptor for its key and indexes it by the integer in that descriptor's
 * pulse.artifact.id property. It then walks the zip once, maps each entry name's leading number to
 * a request, and calls transferSingle. Transfers read straight from the shared zipIn and share one
 * buffer, so they run one at a time in entry order. Every destination descriptor written is
 * recorded per repository and handed to the undo context when the walk ends, however it ends.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.base.CopyAndGenerateMetadataIU;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.NoCloseInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.internal.provisional.p2.repository.IStateful;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class CopyBundledCollect extends Collect
{
	/**
	 * Progress weight per stored byte. A 1000-byte packed artifact adds 13000 units to the total
	 * in calculateExtraWork, and an unpacked one adds 2000; transferSingle passes the same
	 * multiplier to the stream that wraps its read.
	 */
	private static final int PACKED_COST_MULTIPLIER = 13;
	private static final int UNPACKED_COST_MULTIPLIER = 2;

	private static final String ARTIFACT_FOLDER = "artifact.folder";
	/**
	 * Optimized copying stays on unless the system property pulse.optimized.copying is exactly
	 * "false"; an unset or different value keeps it on. The property is read once, when the class
	 * loads.
	 */
	private static final boolean USE_OPTIMIZED_COPYING = !"false"
			.equals(System.getProperty("pulse.optimized.copying"));

	/**
	 * Positioned by completePhase's getNextEntry loop, so each transfer reads only the current
	 * entry's bytes. It is wrapped in NoCloseInputStream before being given to code that closes
	 * its input.
	 */
	private final ZipInputStream zipIn;
	private final IArtifactRepository sourceRepo;
	/**
	 * One buffer shared by copy and both transfer methods, so only one transfer may run at a time.
	 */
	private final byte[] bytes = new byte[32768];
	private CopyBundledArtifactsProcessor.ProgressInputStream progressStream;
	private IUndoInstallContext undo;
	/**
	 * Destination descriptors written so far, grouped by target repository; transferSingle fills
	 * it and completePhase's finally block passes it to the undo context.
	 */
	private Map<IArtifactRepository, List<IArtifactDescriptor>> descriptorsByRepo = new HashMap<IArtifactRepository, List<IArtifactDescriptor>>();

	private IInstallerDataSourceContext dataSourceContext;

	public CopyBundledCollect(ZipInputStream in, IArtifactRepository sourceRepo,
			int weight,
			CopyBundledArtifactsProcessor.ProgressInputStream progressStream,
			IUndoInstallContext undo,
			IInstallerDataSourceContext dataSourceContext)
	{
		super(weight);
		this.zipIn = in;
		this.sourceRepo = sourceRepo;
		this.progressStream = progressStream;
		this.undo = undo;
		this.dataSourceContext = dataSourceContext;
	}

	/**
	 * The artifactRequests parameter is a list of IArtifactRequest arrays; with none, the result
	 * is OK. The phase returns CANCEL if the monitor is cancelled before starting or after the
	 * walk, or if the progress monitor is cancelled between entries.
	 */
	protected IStatus completePhase(IProgressMonitor monitor,
			IProfile profile, Map parameters)
	{
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;

		long startTime = System.currentTimeMillis();

		List requests = (List) parameters.get("artifactRequests");
		if ((requests == null) || (requests.isEmpty()))
			return Status.OK_STATUS;

		// A second request whose descriptor carries the same id replaces the first.
		SortedMap<Integer, MirrorRequest> requestsByUniqueId = new TreeMap<Integer, MirrorRequest>();

		for (Object _requests : requests)
		{
			for (IArtifactRequest _request : (IArtifactRequest[]) _requests)
			{
				// If the key starts with pulse.onemeta. and its version equals Bundle-Version in
				// the bundled onemeta manifest, the metadata IU is generated and copied instead,
				// and the request takes no part in the zip walk. The manifest is read again for
				// each such request.
				if ((_request instanceof MirrorRequest)
						&& ((_request.getArtifactKey()).getId()
								.startsWith("pulse.onemeta.")))
				{
					Version iuVersion = getOnemetaIUVersion(dataSourceContext);
					if (_request.getArtifactKey().getVersion()
							.equals(iuVersion))
					{
						IStatus genStatus = CopyAndGenerateMetadataIU
								.generateAndCopyMetadataIU(
										(MirrorRequest) _request,
										dataSourceContext);
						// An error aborts the whole phase.
						if (genStatus.matches(IStatus.ERROR))
						{
							return genStatus;
						}
						continue;
					}
				}
				IArtifactKey key = _request.getArtifactKey();
				IArtifactDescriptor[] descriptorsSources = sourceRepo
						.getArtifactDescriptors(key);
				// Keys the source repository does not know are dropped without a status, so they
				// never get a transfer.
				if ((descriptorsSources == null)
						|| (descriptorsSources.length == 0))
				{
					continue;
				}

				// Only the first source descriptor is used; it is marked cache-validated before
				// being attached to the request.
				IArtifactDescriptor desc = descriptorsSources[0];
				if ((desc instanceof ArtifactDescriptor))
				{
					((ArtifactDescriptor) desc).setProperty(
							"pulse.artifact.cache.validated", "true");
				}

				// Without a numeric id no zip entry can match the request, so it is skipped.
				Integer uniqueId = readDescriptorId(desc);
				if (uniqueId == null)
				{
					continue;
				}

				MirrorRequest request = (MirrorRequest) _request;
				// Later steps read this descriptor back through
				// P2Accessor.MirrorRequest_getDescriptor.
				P2Accessor.MirrorRequest_setDescriptor(request, desc);

				requestsByUniqueId.put(uniqueId, request);
			}

		}

		// Example: one packed 1000-byte artifact and one unpacked 500-byte artifact give 13000 +
		// 1000 = 14000 units of work.
		long totalProgressWork = calculateExtraWork(requestsByUniqueId
				.values());
		progressStream.initProgress(totalProgressWork);

		try
		{
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null)
			{
				if (progressStream.getMonitor().isCanceled())
				{
					return Status.CANCEL_STATUS;
				}
				
				// Entries without a numeric prefix, or whose number has no request, are skipped
				// unread; getNextEntry moves past their data.
				Integer uniqueId = getUniqueId(entry.getName());
				if (uniqueId == null)
				{
					continue;
				}

				MirrorRequest request = requestsByUniqueId
						.get(uniqueId);
				if (request == null)
				{
					continue;
				}

				// The first failing transfer stops the walk and its status is returned; the
				// remaining entries are not installed.
				IStatus status = transferSingle(request);
				if (status.matches(IStatus.ERROR))
				{
					return status;
				}
			}
		}
		catch (IOException e)
		{
			// A read failure ends the loop, is logged and fails the phase.
			InstallLog.copy().log(Level.SEVERE,
					"Could not copy artifacts from artifacts.bin", e);
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.processor.offline",
					"Could not copy artifacts from artifacts.bin", e);
		}
		finally
		{
			// Runs on success, error and cancellation alike, so a partial install still registers
			// what was written.
			for (Map.Entry<IArtifactRepository, List<IArtifactDescriptor>> e : descriptorsByRepo
					.entrySet())
			{
				undo.addArtifactsToDelete(e.getKey(), e.getValue());
			}
		}
		if (monitor.isCanceled())
		{
			return Status.CANCEL_STATUS;
		}

		long endTime = System.currentTimeMillis();
		InstallLog.copy().log(
				Level.INFO,
				MessageFormat.format("Copying artifacts took {0}ms",
						Long.valueOf(endTime - startTime)));

		return Status.OK_STATUS;
	}

	/**
	 * Reads Bundle-Version from the main attributes of onemeta/META-INF/MANIFEST.MF in the data
	 * source and parses it as a p2 Version. A read failure returns null, and the stream is closed
	 * either way.
	 */
	private Version getOnemetaIUVersion(
			IInstallerDataSourceContext dataSourceContext)
	{
		Manifest manifestFile = new Manifest();
		InputStream is = dataSourceContext
				.getData("onemeta/META-INF/MANIFEST.MF");
		try
		{
			try
			{
				manifestFile.read(is);
			}
			catch (IOException e)
			{
				return null;
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// Do nothing
			}
		}

		Attributes mainAttrs = manifestFile.getMainAttributes();
		String versionStr = mainAttrs.getValue("Bundle-Version");
		return (Version.create(versionStr));
	}

	/**
	 * Each request adds its pulse.storage.length times its multiplier. A missing property or a
	 * length of zero or less adds nothing, and a non-numeric length throws NumberFormatException
	 * up through completePhase.
	 */
	private long calculateExtraWork(Collection<MirrorRequest> requests)
	{
		long ret = 0L;
		for (MirrorRequest request : requests)
		{
			IArtifactDescriptor desc = P2Accessor
					.MirrorRequest_getDescriptor(request);
			String length = desc.getProperty("pulse.storage.length");
			if (length == null)
			{
				continue;
			}

			long xl = Long.parseLong(length);
			if (xl <= 0L)
			{
				continue;
			}

			if (isPacked(desc))
			{
				ret += xl * PACKED_COST_MULTIPLIER;
			}
			else
			{
				ret += xl * UNPACKED_COST_MULTIPLIER;
			}
		}

		return ret;
	}

	/**
	 * True only when the format property is exactly "packed"; subclasses may override it.
	 */
	protected boolean isPacked(IArtifactDescriptor desc)
	{
		return "packed".equals(desc.getProperty("format"));
	}

	/**
	 * A repository-level artifact.folder value on a SimpleArtifactDescriptor wins even when it is
	 * false. Otherwise the descriptor's own property decides, and a missing value means false.
	 */
	private boolean isFolderBased(IArtifactDescriptor desc)
	{
		SimpleArtifactDescriptor sad = null;
		if ((desc instanceof SimpleArtifactDescriptor))
			sad = (SimpleArtifactDescriptor) desc;
		if (sad != null)
		{
			String value = sad.getRepositoryProperty("artifact.folder");
			if (value != null)
			{
				return Boolean.valueOf(value).booleanValue();
			}

		}

		return Boolean.valueOf(desc.getProperty("artifact.folder"))
				.booleanValue();
	}

	/**
	 * Installs the current zip entry as one artifact and records the destination descriptor before
	 * any write, so failed transfers are recorded too. With optimized copying and a
	 * SimpleArtifactRepository target, files are written directly at the repository location and
	 * packed data is unpacked. Otherwise the raw entry bytes go through the repository's output
	 * stream and the source descriptor's processing steps.
	 */
	@SuppressWarnings("deprecation")
	private IStatus transferSingle(MirrorRequest request)
	{
		SimpleArtifactRepository saRepo;
		ArtifactDescriptor saDesc;

		IArtifactRepository target = P2Accessor
				.MirrorRequest_getTarget(request);
		IArtifactDescriptor sourceDesc = P2Accessor
				.MirrorRequest_getDescriptor(request);
		IArtifactDescriptor destDesc = P2Accessor
				.MirrorRequest_getDestinationDescriptor(request, sourceDesc);

		if ((destDesc instanceof ArtifactDescriptor))
		{
			((ArtifactDescriptor) destDesc).setProperty(
					"pulse.artifact.cache.validated", "true");
		}

		List<IArtifactDescriptor> destDescriptors = descriptorsByRepo
				.get(target);
		if (destDescriptors == null)
		{
			destDescriptors = new ArrayList<IArtifactDescriptor>();
			descriptorsByRepo.put(target, destDescriptors);
		}
		destDescriptors.add(destDesc);

		// The descriptor is registered first so the repository can compute its location, and the
		// descriptor it stored is then read back.
		if ((USE_OPTIMIZED_COPYING)
				&& ((target instanceof SimpleArtifactRepository)))
		{
			saRepo = (SimpleArtifactRepository) target;
			saRepo.addDescriptor(destDesc);
			saDesc = (ArtifactDescriptor) saRepo
					.getArtifactDescriptors(destDesc.getArtifactKey())[0];

			// Anything already at the location is deleted; if it survives, the transfer fails
			// rather than mixing old and new content.
			File dest = new File(saRepo.createLocation(saDesc).getPath());
			PlatformServices.getInstance().deleteAll(dest,
					new NullProgressMonitor());
			if (dest.exists())
			{
				return new Status(
						IStatus.ERROR,
						"com.privavik.pulse.installer.processor.offline",
						"Could not delete existing [" + dest.getName() + "]");
			}
			dest.getParentFile().mkdirs();

			// A sibling marker named dest.in-process exists while writing. It is removed on
			// success, but after a failure only if dest was removed, so an install that could not
			// be cleaned up leaves the marker behind.
			File inProgress = new File(dest.getParentFile(), dest.getName()
					+ ".in-process");
			boolean cleanupPartialInstall = true;

			try
			{
				inProgress.createNewFile();

				boolean packed = isPacked(sourceDesc);

				InputStream realCopySrc = new NoCloseInputStream(zipIn);
				String storageSize = sourceDesc
						.getProperty("pulse.storage.length");
				// Progress is reported only when the stored length is present and positive, the
				// same rule calculateExtraWork uses, so reported work matches the total given to
				// initProgress.
				if (storageSize != null)
				{
					int progressMultiplier;
					if (packed)
					{
						progressMultiplier = PACKED_COST_MULTIPLIER;
					}
					else
					{
						progressMultiplier = UNPACKED_COST_MULTIPLIER;
					}
					if (Integer.parseInt(storageSize) > 0)
					{
						realCopySrc = new ProgressReportingInputStream(
								realCopySrc, progressStream.getMonitor(),
								progressMultiplier);
					}
				}

				if (packed)
				{
					transferPackedArtifact(destDesc, realCopySrc, dest);
				}
				else
				{
					transferUnpackedArtifact(destDesc, realCopySrc, dest);
				}
				// Reached only after a successful write; any exception leaves the flag true, so
				// the finally block unregisters the descriptor and deletes dest.
				cleanupPartialInstall = false;

				return Status.OK_STATUS;
			}
			catch (Exception ex)
			{
				return new Status(
						IStatus.ERROR,
						"com.privavik.pulse.installer.processor.offline",
						"Unable to transfer [" + sourceDesc + "] into ["
								+ target.getLocation() + "]", ex);
			}
			finally
			{
				if (cleanupPartialInstall)
				{
					saRepo.removeDescriptor(saDesc);
					PlatformServices.getInstance().deleteAll(dest,
							new NullProgressMonitor());
					if (!dest.exists())
						inProgress.delete();
				}
				else
				{
					inProgress.delete();
				}

			}

		}

		// General path, used when optimized copying is off or the target is not a
		// SimpleArtifactRepository.
		OutputStream destination = null;
		OutputStream realDestination = null;
		IStatus fail = null;
		try
		{
			destination = realDestination = target.getOutputStream(destDesc);
		}
		catch (ProvisionException e)
		{
			return e.getStatus();
		}
		try
		{
			// The repository stream may be wrapped in processing-step streams; realDestination
			// keeps the raw stream so that both get closed.
			destination = processDestination(new ProcessingStepHandler(),
					sourceDesc, destination, new NullProgressMonitor());
			fail = ProcessingStepHandler.checkStatus(destination);
			// Only OK or info continues.
			if ((!fail.isOK()) && (fail.getSeverity() != IStatus.INFO))
			{
				return fail;
			}

			// On a copy failure, a stateful destination's status becomes a MultiStatus of the copy
			// error and its previous status, carrying the root cause's exception.
			fail = copy(destination, request.getArtifactKey());
			if (((destination instanceof IStateful))
					&& (fail != null)
					&& (!fail.isOK()))
			{
				IStatus oldStatus = ((IStateful) destination).getStatus();
				IStatus oldCause = P2Accessor.MirrorRequest_extractRootCause(
						request, fail);
				Throwable eOld = oldCause != null ? oldCause.getException()
						: null;
				IStatus newStatus = new MultiStatus(
						"com.privavik.pulse.installer.processor.offline",
						fail.getCode(), new IStatus[] { fail, oldStatus },
						fail.getMessage(), eOld);
				((IStateful) destination).setStatus(newStatus);
			}

			return fail;
		}
		finally
		{
			try
			{
				// Closing the outer stream closes the processing steps; the raw stream is closed
				// separately only when it was wrapped.
				if (destination instanceof OutputStream)
					destination.close();
				else
					destination.close();
				if (realDestination != destination)
				{
					realDestination.close();
				}
			}
			catch (IOException e)
			{
				// A close failure replaces the result. After an earlier retry-coded error it is
				// wrapped in a MultiStatus with that error; otherwise a plain error is returned.
				if ((fail != null) && (fail.getSeverity() == IStatus.ERROR)
						&& (fail.getCode() == IArtifactRepository.CODE_RETRY))
				{
					return new MultiStatus(
							"com.privavik.pulse.installer.processor.offline",
							fail.getCode(), new IStatus[] { fail },
							NLS.bind(
									org.eclipse.equinox.internal.p2.artifact.repository.Messages.error_closing_stream,
									request.getArtifactKey(), target
											.getLocation()), e);
				}
				return new Status(
						IStatus.ERROR,
						"com.privavik.pulse.installer.processor.offline",
						NLS.bind(
								org.eclipse.equinox.internal.p2.artifact.repository.Messages.error_closing_stream,
								request.getArtifactKey(), target.getLocation()),
						e);
			}
			// A return from this finally block replaces the try block's result. An error whose
			// root cause is exactly FileNotFoundException, not a subclass, becomes an
			// artifact-not-found error that keeps the original code.
			if ((fail != null) && (fail.getSeverity() == IStatus.ERROR))
			{
				IStatus original_status = P2Accessor
						.MirrorRequest_extractRootCause(request, fail);
				if ((original_status != null)
						&& (FileNotFoundException.class == original_status
								.getException().getClass()))
				{
					return new Status(
							IStatus.ERROR,
							"com.privavik.pulse.installer.processor.offline",
							fail.getCode(),
							NLS.bind(
									org.eclipse.equinox.internal.p2.artifact.repository.Messages.artifact_not_found,
									request.getArtifactKey()), original_status
									.getException());
				}
			}
		}
	}

	/**
	 * A folder-based artifact is itself a zip and is expanded under dest; each entry is resolved
	 * through entryFile and gets the entry's time when it has one. Any other artifact is copied to
	 * dest as one file. The single-file path closes from.
	 */
	protected void transferUnpackedArtifact(IArtifactDescriptor desc,
			InputStream from, File dest) throws IOException,
			FileNotFoundException
	{
		if (isFolderBased(desc))
		{
			dest.mkdirs();
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					from));
			ZipEntry currentEntry;
			while ((currentEntry = zin.getNextEntry()) != null)
			{
				if (currentEntry.isDirectory())
				{
					entryFile(dest, currentEntry.getName()).mkdirs();
					// Drains any data stored under a directory entry before moving to the next
					// entry.
					while (zin.read(bytes) >= 0)
					{
						;
					}
				}
				else
				{
					File file = entryFile(dest, currentEntry.getName());
					file.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(
							new FileOutputStream(file), 65536);
					try
					{
						int c;
						while ((c = zin.read(bytes)) >= 0)
						{
							out.write(bytes, 0, c);
						}
					}
					finally
					{
						out.close();
					}
					if (currentEntry.getTime() != -1L)
					{
						file.setLastModified(currentEntry.getTime());
					}
				}
			}
			zin.close();
		}
		else
		{
			dest.getParentFile().mkdirs();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					dest));
			try
			{
				int c;
				while ((c = from.read(bytes)) >= 0)
				{
					out.write(bytes, 0, c);
				}
			}
			finally
			{
				out.close();
			}
			from.close();
		}
	}

	/**
	 * Rejects names whose canonical path is neither base nor inside it. For example, base /t with
	 * name ../x resolves to /x and throws IOException. The separator is appended before the prefix
	 * test so that /tx does not count as inside /t.
	 */
	private static File entryFile(File base, String name) throws IOException
	{
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
		{
			throw new IOException("Entry is outside of the target folder: "
					+ name);
		}
		return file;
	}

	/**
	 * Gunzips, then Pack200-unpacks into a jar stream. For folder-based artifacts this is a
	 * DirectoryOutputStream that expands the jar into dest; otherwise it writes one jar file. The
	 * jar stream is closed even on failure, and from is not closed here.
	 */
	protected void transferPackedArtifact(IArtifactDescriptor desc,
			InputStream from, File dest) throws IOException,
			FileNotFoundException
	{
		JarOutputStream toJar = null;
		if (isFolderBased(desc))
		{
			dest.mkdirs();
			toJar = new com.privavik.pulse.installer.processor.offline.copybundled.DirectoryOutputStream(
					dest);
		}
		else
		{
			dest.getParentFile().mkdirs();
			toJar = new com.privavik.pulse.installer.processor.offline.copybundled.InlineUnpackingJarOutputStream(
					new BufferedOutputStream(new FileOutputStream(dest),
							131072));
		}

		try
		{
			InputStream zippedIn = new GZIPInputStream(from, 16384);
			Pack200.newUnpacker().unpack(zippedIn, toJar);
		}
		finally
		{
			toJar.close();
		}
	}

	/**
	 * Reads zipIn until read returns zero or less, which ends the current entry; an IOException
	 * becomes an error status that names the key.
	 */
	private IStatus copy(OutputStream dest, IArtifactKey key)
	{
		try
		{
			int read;
			while ((read = zipIn.read(bytes)) > 0)
				dest.write(bytes, 0, read);
		}
		catch (IOException e)
		{
			return new Status(
					IStatus.ERROR,
					"com.privavik.pulse.installer.processor.offline",
					"Could not copy " + key, e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * The entry name up to its first hyphen is parsed as a decimal id: "42-foo" and "42" both give
	 * 42. A non-numeric prefix is logged as a warning and gives null.
	 */
	private Integer getUniqueId(String name)
	{
		int loc = name.indexOf('-');
		if (loc >= 0)
		{
			name = name.substring(0, loc);
		}
		try
		{
			return Integer.parseInt(name);
		}
		catch (NumberFormatException e)
		{
			InstallLog.copy().log(Level.WARNING, "Invalid artifacts.bin entry " + name);
		}

		return null;
	}

	/**
	 * A missing pulse.artifact.id gives null without logging; a non-numeric value logs a warning
	 * and gives null.
	 */
	private Integer readDescriptorId(IArtifactDescriptor desc)
	{
		String valueAsString = desc.getProperty("pulse.artifact.id");
		if (valueAsString == null)
		{
			return null;
		}
		try
		{
			return Integer.parseInt(valueAsString);
		}
		catch (NumberFormatException e)
		{
			InstallLog
					.copy()
					.log(Level.WARNING,
							"Invalid pulse.descriptor.id value for " + desc, e);
		}

		return null;
	}

	/**
	 * With no processing steps, destination comes back unchanged; otherwise the handler links the
	 * steps in front of it, using the agent from P2Provider.
	 */
	public OutputStream processDestination(ProcessingStepHandler handler,
			IArtifactDescriptor descriptor, OutputStream destination,
			IProgressMonitor monitor)
	{
		if ((descriptor.getProcessingSteps() == null)
				|| (descriptor.getProcessingSteps().length == 0))
		{
			return destination;
		}

		return handler.createAndLink(P2Provider.getAgent(),
				descriptor.getProcessingSteps(), descriptor, destination,
				monitor);
	}
}
