/*
 * An Ant task that uploads a .licensepack file to the delivery server as a non-trial license.
 * execute first requires an authenticated session with license-import authorization, then
 * validates the file, then sends an AddLicenseRequest whose stream provider serves the file's
 * bytes under its file name. Server failure codes become specific BuildException messages.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SDCImportLicensePackTask extends Task {
	private File licensePackFile;

	public File getLicensePackFile() {
		return licensePackFile;
	}

	public void setLicensePackFile(File licensePackFile) {
		this.licensePackFile = licensePackFile;
	}

	/**
	 * Authentication is checked before authorization; both checks, like all failures below, end in
	 * a BuildException whose stack trace is printed before it is rethrown.
	 */
	public void execute() throws BuildException {
		try {
			if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
				System.out.println();
				System.out
						.println("You must use the SDCLoginTask prior to using this task");
				System.out.println();
				throw new BuildException("Login is required");
			}
			
			if (!DeliveryWebServiceClient.getInstance().hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LICENSE_IMPORT)) {
				System.out.println();
				System.out
						.println("You are not authorized to import licenses");
				System.out.println();
				throw new BuildException("Not authorized to import licenses");
			}
	
			//validates arguments
			validateArguments();
	
			System.out.println("Uploading license pack...");
			importLicense();
		} catch (BuildException fromOurCode) {
			fromOurCode.printStackTrace();
			throw fromOurCode;
		} catch (Throwable uncaught) {
			uncaught.printStackTrace();
			throw new BuildException("Low-level failure occurred attempting to import license pack", uncaught);
		}
	}	
	
	/**
	 * Invokes the IMPORT LICENSE web service
	 */
	private void importLicense() {
		try {
			
			AddLicenseRequest ws = new AddLicenseRequest();
			ws.setStreamProvider(new LicenseStreamProvider(licensePackFile));
			ws.setTrial(false);
			// The request pulls the file through LicenseStreamProvider, so the file is read only
			// when the client asks for the stream.
			AddLicenseResponse response = DeliveryWebServiceClient.getInstance().invoke(ws);
			if (!response.isSuccess()) {
				// Each known status code chooses its own message, and any code not listed falls to
				// the default message, which names the absolute path.
				switch (response.getStatus().getCode()) {
				case 3:
					throw new BuildException(MessageFormat.format("The SDC License {0} is invalid", licensePackFile.getName()));
				case 4:
					throw new BuildException(MessageFormat.format("Unable to add this SDC License as it expired on {0}.  Choose another SDC License to add or contact your Privavik sales representative.", response.getExpiredOn()));
				case 2:
					throw new BuildException(MessageFormat.format("The SDC License {0} can not be used for this server; only use a license pack designated for {1}", licensePackFile.getName(), response.getExpectedURL()));
				case 7:
					throw new BuildException(MessageFormat.format("Unable to copy the SDC License {0} to the server", licensePackFile.getName()));
				case 6:
					throw new BuildException(MessageFormat.format("The SDC License {0} is invalid; the pack must contain at least one server enablement.", licensePackFile.getName()));
				case 5:
					throw new BuildException(MessageFormat.format("The SDC License {0} contains corrupt licenses", licensePackFile.getName()));
				default:
					throw new BuildException(MessageFormat.format("The SDC License {0} could not be added to the system.  Please try again later.", licensePackFile.getAbsolutePath()));
				}
				
			}
		} catch (BuildException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new BuildException(MessageFormat.format("The SDC License {0} could not be added to the system.  Please try again later.", licensePackFile.getAbsolutePath()));
		}
	}
	
	/**
	 * Checks that the file is set, exists as a regular file, and has a name ending in .licensepack
	 * in any letter case, so SITE.LicensePack passes.
	 */
	private void validateArguments() {
		if (licensePackFile == null) {
			throw new BuildException("Must provide a license pack file");
		}

		if (!licensePackFile.isFile()) {
			FileNotFoundException ex = new FileNotFoundException(licensePackFile
					.getPath());
			ex.fillInStackTrace();
			throw new BuildException(ex);
		}
		
		if (!licensePackFile.getName().toLowerCase().endsWith(".licensepack")) {
			throw new BuildException("The installer file should be a license pack");
		}		
	}

	public boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}
	
	/**
	 * Serves exactly one stream, keyed by the license file's base name (no directory part).
	 */
	private class LicenseStreamProvider implements IBinaryStreamProvider {

		private final File licensePack;

		public LicenseStreamProvider(File licensePack) {
			this.licensePack = licensePack;
		}
		
		@Override
		public Set<String> getStreamNames() {
			Set<String> result = new TreeSet<String>();
			result.add(licensePack.getName());
			return result;
		}

		@Override
		public InputStream getStreamByName(String name) throws IOException {
			if (name.equals(licensePack.getName())) {
				return new BufferedInputStream(new FileInputStream(licensePack));
			}
			throw new IOException("No stream with name ["+name+"] found");
		}
		
	}
}
