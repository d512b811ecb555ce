/*
 * An Ant task that imports a previously exported package zip into the logged-in server. execute
 * checks the login on the shared client and then the zip attribute. validatePackageImport uploads
 * the zip and asks the server to validate it, refusing to continue if any package reports missing
 * packs or required libraries. importPackages then uploads the same file a second time and submits
 * the import using the new upload identifier, optionally marking the packages for promotion.
 * Failures are printed and surfaced as BuildExceptions, and non-Ant throwables are wrapped.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationPackage;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequirement;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SDCPackagesImportTask extends Task {

	/**
	 * Set by Ant through setExportedZip; it must point to an existing regular file.
	 */
	File exportedZip;
	/**
	 * Defaults to false; when true, the import request carries the promote flag.
	 */
	boolean promote;

	@Override
	public void execute() throws BuildException {
		try {
			if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
				System.out.println();
				System.out
						.println("You must use the SDCLoginTask prior to using this task");
				System.out.println();
				throw new BuildException("Login is required");
			}
			// Argument checks run first, so validatePackageImport can dereference the zip without
			// a null check, and the import runs only after validation succeeds.
			validateArguments();
			validatePackageImport();
			importPackages();
		} catch (BuildException e) {
			e.printStackTrace();
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new BuildException(
					"Low-level failure occurred removing library task", e);
		}

	}

	/**
	 * Uploads the zip to import to the server and performs the import
	 * 
	 * @throws DeliveryException
	 * @throws IOException
	 */
	private void importPackages() throws DeliveryException, IOException {
		// Upload File to import
		UploadedFileIdentifier importFileIdentifier = FileUploadServiceClient
				.getInstance().upload(DeliveryWebServiceClient.getInstance(),
						exportedZip, new NullProgressMonitor());
		System.out.println("Importing packages");
		APIImportPackageRequest importPackageRequest = new APIImportPackageRequest();
		// Uses the identifier from this method's own upload, not the one obtained during
		// validation.
		importPackageRequest.setFileIdentifier(importFileIdentifier);
		// Promotion is expressed by the presence of an empty FlagValue; when promote is false the
		// field is left unset.
		if (promote)
			importPackageRequest.setPromote(new FlagValue());
		APIImportPackageResponse importPackageResponse = DeliveryWebServiceClient
				.getInstance().invoke(importPackageRequest);
		// The status's exception, which may be absent, becomes the cause of the failure.
		if (!importPackageResponse.isSuccess()) {
			throw new BuildException("Error importing packages.",
					importPackageResponse.getStatus().getException());
		}
		System.out.println("Packages imported correctly");
	}

	/**
	 * Validates the arguments that we receive as this task
	 * 
	 * @throws BuildException
	 */
	private void validateArguments() throws BuildException {
		if (this.exportedZip == null) {
			throw new BuildException("Exported package zip not defined");
		}
		// isFile is false both for a missing path and for a directory, and either case fails with
		// the path tagged " (exportedZip)".
		if (!this.exportedZip.isFile()) {
			FileNotFoundException exception = new FileNotFoundException(
					this.exportedZip.getPath() + " (exportedZip)");
			exception.fillInStackTrace();
			throw new BuildException(exception);
		}
	}

	/**
	 * Validates the ZIP and if its valid for import
	 * 
	 * @throws BuildException
	 * @throws DeliveryException
	 * @throws IOException
	 */
	private void validatePackageImport() throws BuildException,
			DeliveryException, IOException {

		File importFile = getExportedZip();

		if (!importFile.isFile()) {
			throw new BuildException("ZIP to import on "
					+ importFile.getPath() + " doesn't exist");
		}

		System.out.println("Uploading file to import...");
		UploadedFileIdentifier fileIdentifier = FileUploadServiceClient
				.getInstance().upload(DeliveryWebServiceClient.getInstance(),
						importFile, new NullProgressMonitor());
		System.out.println("File uploaded");
		System.out.println("Validating import...");

		// The validation request refers to the uploaded file by the identifier the upload
		// returned, not by its local path.
		APIImportPackagesValidationRequest importValidationRequest = new APIImportPackagesValidationRequest();
		importValidationRequest.setExportZipFileIdentifier(fileIdentifier);
		APIImportPackagesValidationResponse importValidationResponse = DeliveryWebServiceClient
				.getInstance().invoke(importValidationRequest);
		// A failed validation call stops the task before any requirements are examined.
		if (!importValidationResponse.isSuccess()) {
			throw new BuildException("Error while validating import.",
					importValidationResponse.getStatus().getException());
		}
		// Collects one report line per non-empty requirement list, e.g. a package P missing pack X
		// at version 1.0 adds "Package P requires the following missing packs: Pack X(1.0), "
		// followed by a newline.
		StringBuilder missingPacksAndLibs = new StringBuilder();
		for (APIImportPackagesValidationPackage importValidationPackage : importValidationResponse
				.getPackagesValidation()) {
			if (importValidationPackage.getMissingPacks() != null
					&& !importValidationPackage.getMissingPacks().isEmpty()) {
				missingPacksAndLibs
						.append("Package "
								+ importValidationPackage.getPackageId()
								+ " requires the following missing packs: ");
				for (APIImportPackagesValidationRequirement requirement : importValidationPackage
						.getMissingPacks()) {
					missingPacksAndLibs.append("Pack " + requirement.getId()
							+ "(" + requirement.getVersion() + "), ");
				}
				missingPacksAndLibs.append("\n");
			}
			// A non-empty required-libraries list also blocks the import; its line lists only the
			// libraries and does not name the package.
			if (importValidationPackage.getRequiredLibraries() != null
					&& !importValidationPackage.getRequiredLibraries()
							.isEmpty()) {
				for (APIImportPackagesValidationRequirement requirement : importValidationPackage
						.getRequiredLibraries()) {
					missingPacksAndLibs.append("Library "
							+ requirement.getId() + "("
							+ requirement.getVersion() + "), ");
				}
				missingPacksAndLibs.append("\n");
			}
		}
		// Any text in the report means at least one package had an unmet requirement, so the
		// import is refused before importPackages runs.
		if (missingPacksAndLibs.length() > 0)
			throw new BuildException(
					"Import cannot be done due missing packs and/or libraries:\n"
							+ missingPacksAndLibs);
		System.out.println("Validation complete");
	}

	public File getExportedZip() {
		return exportedZip;
	}

	public void setExportedZip(File exportedZip) {
		this.exportedZip = exportedZip;
	}

	public boolean isPromote() {
		return promote;
	}

	public void setPromote(boolean promote) {
		this.promote = promote;
	}
}
