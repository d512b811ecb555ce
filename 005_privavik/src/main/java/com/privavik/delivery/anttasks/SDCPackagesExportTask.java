/*
 * An Ant task that has the logged-in server export a list of packages and saves the returned zip
 * stream to a file. execute checks the shared client's login, validates both attributes, and then
 * runs exportSpecifiedPackages. That method turns the comma-separated id list into a sorted set,
 * sends the export request, checks the status, and hands the response stream to createZipFile.
 * BuildExceptions are printed and rethrown, and any other Throwable is wrapped in one.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SDCPackagesExportTask extends Task {

	/**
	 * Comma-separated package ids; all whitespace is stripped before splitting.
	 */
	private String packagesToExport;
	private File targetZip;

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
			validateArguments();
			exportSpecifiedPackages();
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
	 * Performs arguments validation prior to execution
	 * 
	 * @throws BuildException
	 */
	private void validateArguments() throws BuildException {
		// Only null or empty is rejected here; a value such as " , " passes and produces an empty
		// set of ids later.
		if (this.packagesToExport == null || this.packagesToExport.isEmpty()) {
			throw new BuildException("No packages guid were provided");
		}
		if (this.targetZip == null) {
			throw new BuildException("Target Zip not defined");
		}
	}

	/**
	 * Exports the packages specified
	 * 
	 * @throws Exception
	 */
	public void exportSpecifiedPackages() throws Exception {
		System.out.println("Preparing export...");
		// Whitespace is removed even inside ids, e.g. " a, b c ,a" becomes "a,bc,a", giving the
		// set {a, bc}; the tokenizer skips empty tokens between commas and the TreeSet drops
		// duplicates.
		String packagesList = packagesToExport.replaceAll("\\s", "");
		StringTokenizer st = new StringTokenizer(packagesList, ",");
		SortedSet<String> toExportSet = new TreeSet<String>();
		while (st.hasMoreTokens()) {
			toExportSet.add(st.nextToken());
		}
		System.out.println("Exporting packages...");
		APIExportPackagesRequest request = new APIExportPackagesRequest();
		request.setDeliveryPackages(toExportSet);

		APIExportPackagesResponse response = DeliveryWebServiceClient
				.getInstance().invoke(request);

		// A null status is treated as success and goes straight to writing the file.
		if (response.getStatus() != null && !response.getStatus().isOK()) {
			System.out.println("Export failed");
			// The status's exception is attached as the cause only when one is present.
			if (response.getStatus().getException() != null)
				throw new BuildException(response.getStatus().getMessage(),
						response.getStatus().getException());
			else
				throw new BuildException(response.getStatus().getMessage());
		}

		// Any write failure is reported as a file-creation failure, with the original exception as
		// the cause.
		try {
			createZipFile(response.getStream());
		} catch (Exception e) {
			System.out.println("Export failed, file could not be created");
			throw new BuildException(e);
		}

		System.out.println("Exported packages successfully!");
	}

	/**
	 * Saves the received stream to the target zip file
	 * 
	 * @param exportedZip
	 * @throws Exception
	 */
	private void createZipFile(InputStream exportedZip) throws Exception {
		System.out.println("Creating " + targetZip.getName());
		// Creates any missing parent directories. The result of mkdirs is ignored, so a failure
		// shows up only when the output stream is opened.
		targetZip.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(targetZip);
		try {
			// Copies in 1024-byte chunks until read returns -1; a 2500-byte export is written as
			// 1024, 1024 and 452 bytes.
			byte[] buffer = new byte[1024];
			int n;
			while ((n = exportedZip.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed in finally, so they are released even when a read or write
			// fails partway through.
			fos.close();
			exportedZip.close();
			System.out.println("File created correctly");
		}
	}

	public String getPackagesToExport() {
		return packagesToExport;
	}

	public void setPackagesToExport(String packagesToExport) {
		this.packagesToExport = packagesToExport;
	}

	public File getTargetZip() {
		return targetZip;
	}

	public void setTargetZip(File targetZip) {
		this.targetZip = targetZip;
	}

}
