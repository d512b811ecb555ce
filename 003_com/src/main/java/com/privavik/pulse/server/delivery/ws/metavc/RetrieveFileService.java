/*
 * Serves one file from a versioned delivery directory under the server data directory to an
 * authenticated client. The version directory is the one named in the request, the first version
 * directory found when the latest is requested, or the versioned root itself. A file that is
 * missing may be resolved through the version's vc.meta commit record to the version it was
 * carried over from. The response and the file are packed as two zip entries into a temporary
 * file, whose stream becomes the response body. A missing file, or one outside the data directory,
 * gives an ERROR status instead.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.CVSFilesFilter;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Web service used to provide a file
 */
public class RetrieveFileService extends
		AuthenticatedAdminWebService<RetrieveFileRequest, RetrieveFileResponse> {

	private static final long serialVersionUID = 6312431556953241384L;

	/**
	 * The initialization will be done by the framework.
	 */
	public RetrieveFileService() {
		super(RetrieveFileRequest.class);
	}

	@Override
	protected RetrieveFileResponse invokeAuthenticated(RetrieveFileRequest request) throws Exception {
		RetrieveFileResponse response = new RetrieveFileResponse();
		IPath deliveryRoot = new Path(getDataDirectory().getAbsolutePath());
		IPath vcDirPath = new Path(request.getVersionedRootPath());
		IPath meta = new Path(request.getFilePath());
		IPath versionRoot = deliveryRoot.append(vcDirPath);
		String version = request.getVersion();
		// When the latest is not requested and no version is given, versionRoot stays at the
		// versioned root and the returned version stays null.
		if (!request.getLatestFromServer() && request.getVersion() != null) {
			versionRoot = versionRoot.append(request.getVersion());
		} else if (request.getLatestFromServer()) {
			File vcDir = versionRoot.toFile();
			File[] versions = vcDir.listFiles(new CVSFilesFilter());
			if (versions != null) { 
				// The TreeSet orders the entries by path. The loop then takes the first remaining
				// entry that is a directory and passes isVersionDirectory. If none qualifies,
				// versionRoot and version are left unchanged.
				SortedSet<File> resultSet = new TreeSet<File>();
				resultSet.addAll(Arrays.asList(versions));
				// remove deprecated delivery directories
				DirectoryStructureServices.removeOldVersionDirectories(resultSet);
				
				File latestVersionDir = null;
				Iterator<File> latestVersionIterator = resultSet.iterator();
				while (latestVersionDir == null && !resultSet.isEmpty() && latestVersionIterator.hasNext()) {
					File actualLatestVersionDir = latestVersionIterator.next();
					if (actualLatestVersionDir.isDirectory()
							&& DirectoryStructureServices
									.isVersionDirectory(actualLatestVersionDir)) {
						latestVersionDir = actualLatestVersionDir;
					}
				}
				
				if (latestVersionDir != null) {
					version = latestVersionDir.getName();
					versionRoot = new Path(latestVersionDir.getAbsolutePath());
				}
			}
		} 
		File responseFile = versionRoot.append(meta).toFile();
		// A request for vc.meta is answered with vcroot.meta two directory levels up.
		if (responseFile.getName().equals("vc.meta")) {
			responseFile = new File(responseFile.getParentFile().getParentFile(), "vcroot.meta");
		}
		// Only the current version's vc.meta is consulted. The file name must equal the requested
		// path exactly, and the replacement path is built from the entry's fromVersion.
		if (!responseFile.exists()) {
			// maybe this is just an unchanged file?
			File vcMetaFile = new File(versionRoot.toFile(),
					"vc.meta");
			if (vcMetaFile.exists()) {
				// an unchanged file
				Commit commitMetaFile = DeliveryMarshaller
						.getInstance().unmarshalFromFile(Commit.class,
								vcMetaFile, false);
				if (commitMetaFile.getUnchangedData() != null
						&& commitMetaFile.getUnchangedData()
								.getUnchangedFiles() != null
						&& !commitMetaFile.getUnchangedData()
								.getUnchangedFiles().isEmpty()) {
					for (UnchangedFile unchangedFile : commitMetaFile.getUnchangedData().getUnchangedFiles()) {
						if (unchangedFile.getFileName().equals(meta.toString())) {
							// this is the file belonging to the version from which we are copying
							responseFile = deliveryRoot.append(vcDirPath).append(unchangedFile.getFromVersion())
										.append(unchangedFile.getFileName()).toFile();
							break;
						}
					}
				}
			}
		}
		// This check runs after the unchanged-file redirect, so a path built from request or
		// commit data that resolves outside the data directory is rejected like a missing file.
		if (!responseFile.exists() || !isWithin(deliveryRoot.toFile(), responseFile)) {
			 Logger.getLogger(getClass().getName()).log(Level.WARNING, MessageFormat.format("File {0} not found", request.getFilePath()));
			 response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, MessageFormat.format("File {0} not found", request.getFilePath())));
		} else {
			response.setVersion(version);
			response.setStatus(Status.OK_STATUS);
			// we need to package for delivery the response and the file
			File tempFile = File.createTempFile("retrieveFile", "action");
			ZipOutputStream zipOut = new ZipOutputStream(
					new FileOutputStream(tempFile));
			// written becomes true only after both entries are complete, so an exception in
			// marshalling or copying deletes the partial temp file once the zip stream is closed.
			boolean written = false;
			try {
				zipOut.putNextEntry(new ZipEntry("responseData"));
				DeliveryMarshaller.getInstance().marshalToOutputStream(
						response, zipOut);
				zipOut.putNextEntry(new ZipEntry("responseFile"));
				byte[] buffer = new byte[65536];
				InputStream in = new FileInputStream(responseFile);
				try {
					int len;
					while ((len = in.read(buffer)) != -1)
						zipOut.write(buffer, 0, len);
				} finally {
					in.close();
				}
				written = true;
			} finally {
				try {
					zipOut.close();
				} finally {
					if (!written) {
						tempFile.delete();
					}
				}
			}
			// The temporary file is handed to DeleteFileOnCloseInputStream. This method deletes it
			// itself only when writing the zip fails.
			response.setStream(new DeleteFileOnCloseInputStream(tempFile),
					tempFile.length());
			response.setStatus(Status.OK_STATUS);
		}
		return response;
	}

	/**
	 * @return the location where any resources we need are located
	 */
	private File getDataDirectory() {
		// Returns a File built from this system property. It is not checked for existence.
		return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before
	 * comparison. The separator is appended so that base "/data" does not match "/data2/x". The
	 * base directory itself does not count as within.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * Uses the same AUTHORIZE_RECEIVE_METADIR restriction as the meta area service.
	 */
	@Override
	protected ClientAuthorization getAuthorization(RetrieveFileRequest request,
			AuthenticationKey key) {
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR,
						(DeliveryWebServiceRequest) request);
	}
}
