/*
 * Builds an in-memory ZIP of the files of the requested versions of a third-party library and
 * returns it as the response stream. The result is an ERROR status when the id or the version set
 * is null or the library cannot be loaded. It is also an ERROR when any requested version is
 * absent, and then the absent versions are returned as mismatched versions. For each requested
 * version, its folder under the data directory is walked depth first, and each regular file is
 * added under its path relative to that directory. The model transaction is unlocked in finally on
 * every path.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.library.export.ExportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ExportThirdPartyLibraryResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class ExportThirdPartyLibraryService extends
		AuthenticatedAdminWebService<ExportThirdPartyLibraryRequest, ExportThirdPartyLibraryResponse> {

	/**
	 * isValidRequest fills this field. It is replaced and read back only inside
	 * synchronized(this), so concurrent requests on one instance each keep their own set.
	 */
	Set<Version> missingVersions;
    private static final long serialVersionUID = -3564570858243407064L;
	
    public ExportThirdPartyLibraryService() {
		super(ExportThirdPartyLibraryRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(
			ExportThirdPartyLibraryRequest object, AuthenticationKey key) {
		return key.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, object);
	}

	@Override
	protected ExportThirdPartyLibraryResponse invokeAuthenticated(
			ExportThirdPartyLibraryRequest request) throws Exception {

		ThirdPartyLibrary library;
		ExportThirdPartyLibraryResponse response = new ExportThirdPartyLibraryResponse();
		
		ModelTransaction transaction = new ModelTransaction();
		try {
			if ( request.getId() == null || request.getVersions() == null ) {
				response.setStatus(new Status(
                        IStatus.ERROR, Activator.PLUGIN_ID,
                        "Null value received either in library id or version." )); //$NON-NLS-1$
				return response;
			}
			library = transaction.getComposite(ThirdPartyLibrary.class, request.getId());
			final Set<Version> requestMissing;
			final boolean valid;
			synchronized (this) {
				missingVersions = new HashSet<Version>();
				// Validation is skipped when the library is null, so the missing set stays empty
				// and the "Library id not found" branch answers.
				valid = library == null || isValidRequest( request, library );
				requestMissing = missingVersions;
			}
			if ( library == null || !valid ) {
				if ( !requestMissing.isEmpty() ) {
					response.setMismatchedVersions( requestMissing );
					response.setStatus(new Status(
	                        IStatus.ERROR, Activator.PLUGIN_ID,
	                        "Can not export requested library versions" )); //$NON-NLS-1$
					return response;
				}
				if ( library == null ) {
					response.setStatus(new Status(
	                        IStatus.ERROR, Activator.PLUGIN_ID,
	                        "Library id not found" ));
					return response;
				}
			}
			// The whole archive is held in memory before it is returned.
			final ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
			final ZipOutputStream zipStream = new ZipOutputStream(
					new BufferedOutputStream(zipBuffer));

			try {
				// Walks the library's versions, not the request's. Requested versions absent from
				// the library were already rejected above.
				for (Iterator i=library.getVersions().iterator();i.hasNext();) {
					final ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion)i.next();
					
					// Library versions that were not requested are skipped and logged as a
					// warning.
					if ( shouldExport( request, version ) ) {
						final File location = getLibraryLocation(version);
						final LibraryVersionFileVisitor visitor = new LibraryVersionFileVisitor();
						PlatformServices.getInstance().depthFirstVisit(location,
								visitor, new NullProgressMonitor());

					    addFilesToZip(visitor.getFiles(), version, zipStream);
					    
					    DeliveryLog.io().log(
							Level.INFO, "Version " + version.getVersion().toString() +
							" processed for library id " + request.getId()); //$NON-NLS-1$
					} else
						DeliveryLog.io().log(
								Level.WARNING, "Version " + version.getVersion().toString() +
								" not found for library id " + request.getId()); //$NON-NLS-1$
				}
			} finally {
				// Closing writes the ZIP central directory and flushes the buffered stream. It
				// must happen before the buffer's size and bytes are read below.
				zipStream.close();
			}

			final int fileSize = zipBuffer.size();
			response.setStream(new ByteArrayInputStream(zipBuffer.toByteArray()),
					fileSize);
			
			DeliveryLog.io().log(
					Level.INFO, "Successfully exported library id " + request.getId()); //$NON-NLS-1$
			response.setStatus(Status.OK_STATUS);
		}
		catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING, "Can not export requested library versions", e); //$NON-NLS-1$
            response.setStatus(new Status(
                                IStatus.ERROR, Activator.PLUGIN_ID,
                                "Can not export requested library versions", e)); //$NON-NLS-1$
		} finally {
			transaction.unlock();
		}
		
		return response;
	}

	/**
	 * Collects every requested version that is missing instead of stopping at the first. For
	 * example, a request for {1.0, 3.0} against a library with {1.0, 2.0} adds 3.0 and returns
	 * false.
	 */
	private boolean isValidRequest(ExportThirdPartyLibraryRequest request,
			ThirdPartyLibrary library) {
		boolean valid = true;
		for ( Iterator i=request.getVersions().iterator();i.hasNext();) {
			Version version = (Version)i.next();
			
			if( !versionMatch( version, library ) ) {
				missingVersions.add( version );
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Entry names are relative to the data directory. For example, /data/third-party/lib/1.0/a.jar
	 * becomes third-party/lib/1.0/a.jar. Directory entries get a trailing slash. File bytes are
	 * copied through one 16 KB buffer until read returns -1.
	 */
	private void addFilesToZip(final Set<File> files,
			final ThirdPartyLibraryVersion version, final ZipOutputStream zipStream)
			throws IOException {
		final Path basePath = new Path(getBaseDir().getAbsolutePath());
		final byte[] readBuffer = new byte[16384];
		for (Iterator i = files.iterator(); i.hasNext();) {
			final File file = (File) i.next();
			final Path filePath = new Path(file.getAbsolutePath());
			String pathStr = filePath.makeRelativeTo(basePath).toPortableString();
			if (file.isDirectory()) {
				final ZipEntry entry = new ZipEntry(pathStr + "/"); //$NON-NLS-1$
				entry.setTime(file.lastModified());
				zipStream.putNextEntry(entry);
				zipStream.closeEntry();
			} else {
				final ZipEntry entry = new ZipEntry(pathStr);
				entry.setTime(file.lastModified());
				entry.setSize(file.length());
				zipStream.putNextEntry(entry);
				final InputStream inputStream = new BufferedInputStream(
						new FileInputStream(file));
				try {
					int count;
					while ((count = inputStream.read(readBuffer)) >= 0)
						zipStream.write(readBuffer, 0, count);
				} finally {
					inputStream.close();
				}
				zipStream.closeEntry();
			}
		}
	}

	/**
	 * Linear search that compares by Version equality against each library version.
	 */
	private boolean versionMatch( Version version, ThirdPartyLibrary library ) {
		
		for ( Iterator i=library.getVersions().iterator(); i.hasNext(); ) {
			ThirdPartyLibraryVersion tlVersion = (ThirdPartyLibraryVersion)i.next();
			
			if ( version.equals(tlVersion.getVersion()) )
				return true;
		}
		return false;
	}
	
	/**
	 * True only when the library version equals one of the requested versions.
	 */
	private boolean shouldExport(final ExportThirdPartyLibraryRequest request,
			final ThirdPartyLibraryVersion version) {
		for (Iterator i=request.getVersions().iterator();i.hasNext();) {
			Version requestVer = (Version)i.next();
			
			if ( requestVer.equals(version.getVersion()) )
				return true;
		}
		return false;
	}

	/**
	 * Same third-party/<id>/<version> layout as the delete service, but rooted at the model's data
	 * directory. A null directory is logged and gives null.
	 */
	private File getLibraryLocation(ThirdPartyLibraryVersion version) {
		final File baseDir = getBaseDir();
		if (baseDir == null) {
			Logger.getLogger(AdminLoginService.class.getName()).log(
					Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir must be correctly configured."); //$NON-NLS-1$
			return null;
		}
		return new File(baseDir, "third-party/" + version.getId() + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ version.getVersion());
	}

	private File getBaseDir() {
		return ModelTransaction.getDataDirectory();
	}
	
	/**
	 * Records only regular files. Directories reached by the walk are not kept, and the set gives
	 * no particular order.
	 */
	private static final class LibraryVersionFileVisitor implements
			IPlatformServices.FileVisitor {

		private Set<File> files;

		public LibraryVersionFileVisitor() {
			this.files = new HashSet<File>();
		}

		public void handle(File file, IProgressMonitor monitor)
				throws InterruptedException {
			if (file.isFile()) {
				files.add(file);
			}
		}

		public Set<File> getFiles() {
			return files;
		}
	}

}
