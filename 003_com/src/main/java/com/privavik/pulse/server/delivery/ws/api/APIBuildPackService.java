/*
 * Accepts an authenticated admin request to build a software pack from a previously uploaded zip,
 * checks it, and hands the build to a background job. invokeAuthenticated confirms the upload is
 * finalized and on disk, checks the caller's licenses cover the pack ID, prepares fresh source and
 * build directories, and extracts the zip. It then reads pack.build.xml and pack.xml and
 * reconciles the version data of the request, the build definition and the pack descriptor.
 * Failures become an error status through prepareError rather than an exception. On success the
 * work areas pass to an APIBuildPackJob; otherwise the finally block deletes them.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.pack.PackBuildDefinition;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class APIBuildPackService extends AuthenticatedAdminWebService<APIBuildPackRequest, APIBuildPackResponse> {

	private static final long serialVersionUID = -8397577356773574787L;

	public APIBuildPackService() {
		super(APIBuildPackRequest.class);
	}

	/**
	 * Access follows the key's pack-build restriction as evaluated against this particular
	 * request.
	 */
	protected ClientAuthorization getAuthorization(APIBuildPackRequest request, AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, request);
	}

	protected APIBuildPackResponse invokeAuthenticated(APIBuildPackRequest request) throws Exception {
		APIBuildPackResponse response = new APIBuildPackResponse();
		UploadedFileIdentifier uploadedAt = request.getUploadedAt();
		// These two early checks return before the try block, so the uploaded file is left in
		// place when they fail.
		if (!uploadedAt.isFinalized()) {
			IllegalStateException e = new IllegalStateException("Uploaded file has not been finalized");
			e.fillInStackTrace();
			return prepareError(
					response, "Pack build failed due to unfinalized file identifier of " + uploadedAt, e);
		}
		File locationFor = FileUploadRegistry.getLocationFor(uploadedAt);
		if (!locationFor.exists()) {
			FileNotFoundException e = new FileNotFoundException("Could not find " + locationFor.getAbsolutePath());
			e.fillInStackTrace();
			return prepareError(
					response, "Pack build failed due to missing uploaded file for " + uploadedAt, e);
		}

		// A non-null area at the finally block means it is still owned here and must be deleted.
		File sourceArea = null;
		File buildArea = null;
		try {
			// A sorted set removes duplicate IDs across licenses and gives a stable order for the
			// error message.
			Set<String> authorizedPackIds = new TreeSet<>();
			if (!validateAuthorizationForPackBuild(request.getPackID(), authorizedPackIds)) {
				return prepareError(response, "Pack build for "
						+ request.getPackID()
						+ " not authorized; you are only authorized to build "
						+ authorizedPackIds, null);
			}

			// Directory names come from pack ID and internal version, so a later request for the
			// same pack and version wipes these directories.
			sourceArea = setupWorkArea(request, ".source");
			buildArea = setupWorkArea(request, ".build");

			try {
				DeliveryLog.io().log(Level.INFO, "Extracting uploaded pack contents for " + request.getPackID() + " version " + request.getVersionInternal());
				unzipArchive(sourceArea, locationFor);
			} catch (Exception e) {
				return prepareError(response, "Pack build failed due to error extracting uploaded zip file for " + request.getPackID(), e);
			}

			File buildXml = new File(sourceArea, "pack.build.xml");
			if (!buildXml.isFile()) {
				return prepareError(response, "Pack build of " + request.getPackID() + " can not be completed as the pack contents does not contain a pack.build.xml", null);
			}

			PackBuildDefinition definition;
			try {
				definition = DeliveryMarshaller.getInstance().unmarshalFromFile(PackBuildDefinition.class, buildXml, true);
				// Request values are written into the definition first so that the following sync
				// pushes them on into pack.xml's model.
				synchronizeVersions(request, definition);
			} catch (Exception e) {
				return prepareError(response, "Pack build of " + request.getPackID() + " can not be completed as the pack contents contains an invalid pack.build.xml", e);
			}

			File packXml = new File(sourceArea, "pack.xml");
			if (!packXml.isFile()) {
				return prepareError(response, "Pack build of " + request.getPackID() + " can not be completed as the pack contents does not contain a pack.xml", null);
			}

			SoftwarePackVersion version;
			try {
				version = DeliveryMarshaller.getInstance().unmarshalFromFile(SoftwarePackVersion.class, packXml, true);
				// A malformed internal version fails inside the Version constructor here and is
				// reported as an invalid pack.xml.
				synchronizeVersions(definition, version);
			} catch (Exception e) {
				return prepareError(response, "Pack build of " + request.getPackID() + " can not be completed as the pack contents contains an invalid pack.xml", e);
			}

			// The ID is compared only after parsing, so an archive built for another pack is
			// rejected even if the license covers the requested one.
			if (!request.getPackID().equals(version.getId())) {
				return prepareError(response, "Pack build of " + request.getPackID() + " can not be completed as the pack.xml references a different pack ID of " + version.getId(), null);
			}

			// OK only means the build was queued; the job's own outcome is not part of this
			// response.
			response.setStatus(Status.OK_STATUS);
			new APIBuildPackJob(request.getRequestID(), sourceArea, definition, version, buildArea).schedule(1000);
			
			// the scheduled job now owns the work areas, so keep them from being cleaned up below
			sourceArea = null;
			buildArea = null;
		} finally {
			cleanup(sourceArea);
			cleanup(buildArea);
			// Runs on success and on failure, so an upload cannot be retried after it reaches this
			// point.
			locationFor.delete();
		}
		
		return response;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean validateAuthorizationForPackBuild(String packId, Set<String> authorizedPackIds) {
		LicensesServices services = LicensesServices.getInstance();
		for (License license: (Set<License>) (Set) services.getFilteredLicenses("pack.build", "true")) {
			if (license.isExpired())
				continue;
			String packs = license.getParameter("authorized.pack.ids");
			if (packs != null) {
				for (String pack: packs.split(",")) {
					if (pack.equals(packId))
						return true;
					authorizedPackIds.add(pack);
				}
			}
		}
		return false;
	}

	/**
	 * Throws IllegalArgumentException when the name escapes or equals the base, e.g. pack ID
	 * "../x" normalizes outside work/pack-build; that exception is not caught in
	 * invokeAuthenticated and propagates after its finally block runs. Any previous contents are
	 * removed before the directory is recreated.
	 */
	protected File setupWorkArea(APIBuildPackRequest request, String suffix) {
		File workBase = new File(ModelTransaction.getDataDirectory(), "work/pack-build");
		File toReturn = new File(workBase, request.getPackID() + "_" + request.getVersionInternal() + suffix);
		Path basePath = workBase.getAbsoluteFile().toPath().normalize();
		Path targetPath = toReturn.getAbsoluteFile().toPath().normalize();
		if (!targetPath.startsWith(basePath) || targetPath.equals(basePath))
			throw new IllegalArgumentException("Invalid work area name for pack " + request.getPackID() + " version " + request.getVersionInternal());
		PlatformServices.getInstance().deleteAll(toReturn, new NullProgressMonitor());
		toReturn.mkdirs();
		return toReturn;
	}

	protected void cleanup(File sourceArea) {
		if (sourceArea != null)
			PlatformServices.getInstance().deleteAll(sourceArea, new NullProgressMonitor());
	}

	/**
	 * Extracts every entry beneath targetDir and deletes the zip afterwards, including when
	 * extraction fails.
	 */
	private void unzipArchive(File targetDir, File zip) throws FileNotFoundException, IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			// The trailing separator stops a sibling such as "x.source2" from passing the prefix
			// test for "x.source".
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			ZipEntry z;
			while ((z = in.getNextEntry()) != null) {
				File toFile = new File(targetDir, z.getName());
				// refuse entries that would be written outside the target directory
				if (!toFile.getCanonicalPath().startsWith(targetPath))
					throw new IOException("Zip entry outside of target directory: " + z.getName());
				if (z.isDirectory()) {
					toFile.mkdirs();
				} else {
					// Parent directories are created because file entries may arrive without a
					// preceding directory entry.
					toFile.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
					try {
						// Only out is closed for each entry; in stays open so the loop can move on
						// to the next entry.
						StreamServices.copy(in, out);
	                } finally {
	                	out.close();
					}
					// Keeps the entry's recorded timestamp instead of the extraction time.
					toFile.setLastModified(z.getTime());
	            }
            }
		} finally {
			in.close();
			zip.delete();
		}
    }

	/**
	 * Returns the same response so callers can return it directly; e may be null, in which case
	 * the status and log carry only the message.
	 */
	protected APIBuildPackResponse prepareError(APIBuildPackResponse response, String message, Exception e) {
		response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e));
		DeliveryLog.io().log(Level.WARNING, message, e);
		return response;
	}

	/**
	 * The internal version is always overwritten from the request, even with null, while qualifier
	 * and public version change only when the request supplies them.
	 */
	protected void synchronizeVersions(APIBuildPackRequest request, PackBuildDefinition definition) {
	    definition.setInternalVersion(request.getVersionInternal());
	    if (request.getVersionQualifier() != null)
	    	definition.setVersionQualifier(request.getVersionQualifier());
	    if (request.getVersionPublic() != null)
	    	definition.setPublicVersion(request.getVersionPublic());
    }

	/**
	 * For each version field the definition's value wins when set and is otherwise filled from
	 * pack.xml: with definition internal "2.1.0" and pack.xml "1.0.0", the pack version becomes
	 * 2.1.0. A qualifier is applied only when non-empty.
	 */
	protected void synchronizeVersions(PackBuildDefinition definition, SoftwarePackVersion version) {
		if (definition.getInternalVersion() == null) {
			definition.setInternalVersion(version.getVersion().toString());
		} else {
			version.setVersion(new Version(definition.getInternalVersion()));
		}
		if (definition.getPublicVersion() == null) {
			definition.setPublicVersion(version.getBranding().getVersion());
		} else {
			version.getBranding().setVersion(definition.getPublicVersion());
		}
		if (definition.getVersionQualifier() != null && definition.getVersionQualifier().length() > 0)
			version.getBranding().setQualifier(definition.getVersionQualifier());
    }

}
