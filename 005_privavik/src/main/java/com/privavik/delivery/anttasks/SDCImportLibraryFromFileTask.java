/*
 * Imports third-party library versions from a zip. The task reads every version description in the
 * zip, uploads the whole zip, then sends both the descriptions and the upload identifier in a
 * single import request. execute requires an authenticated web-service client and valid attributes
 * before anything is read or sent.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SDCImportLibraryFromFileTask extends Task {

	String tplId;
	
	File tplZip;

	@Override
	public void execute() throws BuildException {

		try {

			// The login check runs first. BuildExceptions are printed and rethrown, and anything
			// else is wrapped in a BuildException.
			if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
				System.out.println();
				System.out
						.println("You must use the SDCLoginTask prior to using this task");
				System.out.println();
				throw new BuildException("Login is required");
			}

			validateArguments();
			importThirdPartyLibrary();

		} catch (BuildException be) {
			be.printStackTrace();
			throw be;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BuildException(
					"Low-level failure occurred removing library task", t);
		}

	}

	/**
	 * The zip is parsed before the upload, so a malformed description fails the task without
	 * uploading anything; a zip with no matching entries is still uploaded along with an empty
	 * set.
	 */
	private void importThirdPartyLibrary() throws DeliveryException,
			IOException {

		Set<ThirdPartyLibraryVersion> versions = getVersionsFromFile(tplZip);
		System.out.println("Uploading file to import library: "
				+ tplZip.getPath());
		UploadedFileIdentifier importIdentifier = FileUploadServiceClient
				.getInstance().upload(tplZip, new NullProgressMonitor());

		System.out.println("Importing third pary library...");
		ImportThirdPartyLibraryRequest request = new ImportThirdPartyLibraryRequest();
		request.setVersions(versions);
		request.setFileIdentifier(importIdentifier);

		ImportThirdPartyLibraryResponse response = DeliveryWebServiceClient
				.getInstance().invoke(request);
		if (response.isSuccess()) {
			System.out.println("Third pary library imported successfully");
		} else {
			throw new BuildException("Import could not be done: "
					+ response.getStatus());
		}
	}

	/**
	 * Streams the zip entries in order and keeps each non-directory entry whose name ends with
	 * third-party.xml at any path, e.g. lib/third-party.xml or my-third-party.xml. Each copy reads
	 * only to the end of the current entry, and the parsed versions go into a HashSet, so equal
	 * versions collapse into one.
	 */
	private Set<ThirdPartyLibraryVersion> getVersionsFromFile(File libraryZip)
			throws DeliverySerializationException, IOException {
		ZipInputStream zipStream = new ZipInputStream(new FileInputStream(libraryZip));

		Set<ThirdPartyLibraryVersion> result = new HashSet<ThirdPartyLibraryVersion>();

		try {
			ZipEntry entry;
			while (null != (entry = zipStream.getNextEntry())) {

				if (entry.isDirectory()) {
					continue;
				}

				if (!entry.getName().endsWith("third-party.xml")) {
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					StreamServices.copy(zipStream, baos);
				} finally {
					baos.close();
				}
				result.add(DeliveryMarshaller.getInstance()
						.unmarshalFromByteArray(ThirdPartyLibraryVersion.class,
								baos.toByteArray(), false));
			}

		} finally {
			zipStream.close();
		}

		return result;
	}

	/**
	 * Needs tplid set and tplzip naming an existing regular file; a failed check throws
	 * BuildException with a short message.
	 */
	private void validateArguments() throws BuildException {

		if (tplId == null) {
			throw new BuildException("Third party ID not defined");
		}

		if (tplZip == null || !tplZip.isFile()) {
			throw new BuildException("File not defined");
		}

		if (!tplZip.isFile()) {
			FileNotFoundException fnfe = new FileNotFoundException(
					tplZip.getPath() + " (tplZip)");
			fnfe.fillInStackTrace();
			throw new BuildException(fnfe);
		}

	}

	public File getTplZip() {
		return tplZip;
	}

	/**
	 * Ant calls setTplZip and setTplId for the tplzip and tplid attributes, matching the names
	 * without regard to case.
	 */
	public void setTplZip(File tplZip) {
		this.tplZip = tplZip;
	}

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}
	
	

}
