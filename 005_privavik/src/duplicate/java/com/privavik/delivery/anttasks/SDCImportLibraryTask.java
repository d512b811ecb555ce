/*
 * Imports an update-site archive as a new third-party library version on the delivery server, once
 * an earlier login has left the web-service client authenticated. execute settles the version to
 * import, either given directly or read from the site metadata for a named IU. It then asks the
 * server to prepare the import, uploads the archive, records the archive's jar URI on the prepared
 * version and asks the server to finalize. prepareImport and finalizeImport share one retry
 * scheme. When the server schedules signing and waitforsigning is set, execute also waits on
 * ActiveEvents for the signing alerts.
 */
package com.privavik.delivery.anttasks;

import com.privavik.delivery.anttasks.internal.ActiveEvents;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ant fills the fields through the setters, matching attribute names such as guidorname or
 * versionfromiu to the setter names without regard to case.
 */
public class SDCImportLibraryTask extends Task {

	private String version;
	private String versionFromIU;
	private String guidOrName;
	private boolean waitForSigning = false;
	private boolean skipIfExists = false;
	private File archiveFile;

	public void setGuidorname(String guid) {
		this.guidOrName = guid;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setArchivefile(File archivefile) {
		this.archiveFile = archivefile;
	}

	public void setWaitforsigning(boolean waitforsigning) {
		this.waitForSigning = waitforsigning;
	}

	public void setVersionfromiu(String versionfromiu) {
		this.versionFromIU = versionfromiu;
	}

	public void setSkipifexists(boolean skipIfExistsArgument) {
		skipIfExists = skipIfExistsArgument;
	}

	@Override
	public void execute() throws BuildException {

		try {

			// The login check comes before any argument check or server call, so a missing session
			// fails the task before any other work is done.
			if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
				System.out.println();
				System.out
						.println("You must use the SDCLoginTask prior to using this task");
				System.out.println();
				throw new BuildException("Login is required");
			}

			Version versionToImport = validateArguments();

			System.out.println("Preparing to import " + guidOrName
					+ " version " + versionToImport + "...");

			// Null is returned only in the skipifexists case, so the task ends here without
			// uploading anything.
			ThirdPartyLibraryVersion importData = prepareImport(versionToImport);
			if (importData == null) {
				return;
			}

			System.out.println("Import authorized; starting upload of site...");
			// Upload logging drops to warnings for the transfer; the finally block sets INFO back,
			// not whatever level was in place before.
			DeliveryLog.io().setLevel(Level.WARNING);
			UploadedFileIdentifier uploadIdentifier;
			try {
				uploadIdentifier = FileUploadServiceClient.getInstance()
						.upload(archiveFile, new UploadSysOutProgressMonitor());
			} catch (DeliveryException e) {
				e.printStackTrace();
				throw new BuildException(
						"Unable to complete upload of site: " + e.getMessage());
			} catch (IOException e) {
				throw new BuildException(
						"Network errors or other low-level failure occurred", e);
			} finally {
				DeliveryLog.io().setLevel(Level.INFO);
			}

			// Replaces whatever imported-from set the server returned with one jar URI for the
			// local archive, e.g. /tmp/site.zip gives jar:file:/tmp/site.zip!/.
			importData.setImportedFrom(new TreeSet<URIValue>());
			importData.getImportedFrom().add(
					new URIValue("jar:"
							+ URIUtil.toUnencodedString(archiveFile
									.getAbsoluteFile().toURI()) + "!/"));

			// Started before finalizeImport, so ActiveEvents is already listening when the server
			// is asked to finish the import.
			ActiveEvents.getInstance().listenForRecentFinishes();

			System.out.println("Finished upload; server validating site...");
			if (finalizeImport(importData, uploadIdentifier)) {
				System.out
						.println("Site has been imported and is now being checked for signing");
				if (waitForSigning) {
					try {
						System.out
								.println("Waiting for site signing to begin...");
						// The first wait accepts a signing alert for this version in any state;
						// only if that alert is still active does a second wait look for the
						// finished state. Both waits pass 60000 as their limit.
						if (ActiveEvents.getInstance().waitForAlert(
								new ActiveEvents.LibrarySigningMatcher(importData,
										ActiveEvents.AlertState.ANY), 60000).isActive()) {
							System.out
									.println("Site is being checked for signing; waiting for completion...");
							ActiveEvents
									.getInstance()
									.waitForAlert(
											new ActiveEvents.LibrarySigningMatcher(
													importData,
													ActiveEvents.AlertState.FINISHED),
											60000);
						} else {
							System.out
									.println("Site has been checked for valid signing; import has completed");
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new BuildException(
								"An error occurred waiting for signing completion: "
										+ e.getMessage());
					}
				}
			} else {
				System.out.println("Site is fully available after import");
			}

		} catch (BuildException be) {
			be.printStackTrace();
			throw be;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BuildException(
					"Low-level failure occurred importing library task", t);
		}

	}

	/**
	 * Makes up to five attempts. A BuildException from a failed status is rethrown at once, while
	 * any other exception sleeps 2500 ms and retries, so four failures wait about ten seconds and
	 * the fifth throws. Returns the prepared version, or null for the skip case.
	 */
	private ThirdPartyLibraryVersion prepareImport(Version versionToImport) {
		APIPrepareLibraryVersionImportRequest request = new APIPrepareLibraryVersionImportRequest();
		request.setGuidOrName(guidOrName);
		request.setVersion(versionToImport);

		int loops = 5;

		while (true) {
			try {
				APIPrepareLibraryVersionImportResponse response = DeliveryWebServiceClient
						.getInstance().invoke(request);
				if (!response.getStatus().isOK()) {
					// Only status code 3123 with skipifexists set becomes a quiet skip; any other
					// failed status is dumped to stderr and thrown.
					if (response.getStatus().getCode() == 3123 && skipIfExists) {
						System.out
								.println("Version already exists on server; skipifexists is set and no error will be triggered");
						return null;
					}
					dump(response.getStatus(), 0);
					throw new BuildException(response.getStatus().getMessage());
				}
				return response.getLibraryVersion();
			} catch (BuildException be) {
				throw be;
			} catch (Exception e) {
				if (--loops == 0) {
					throw new BuildException(e);
				}
				try {
					Thread.sleep(2500);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * Uses the same retry scheme as prepareImport; the result tells whether the server scheduled
	 * signing.
	 */
	private boolean finalizeImport(ThirdPartyLibraryVersion importData,
			UploadedFileIdentifier uploadIdentifier) {
		APIFinalizeLibraryVersionImportRequest request = new APIFinalizeLibraryVersionImportRequest();
		request.setUploadIdentifier(uploadIdentifier);
		request.setVersionToImport(importData);

		int loops = 5;

		while (true) {
			try {
				APIFinalizeLibraryVersionImportResponse response = DeliveryWebServiceClient
						.getInstance().invoke(request);
				if (!response.getStatus().isOK()) {
					dump(response.getStatus(), 0);
					throw new BuildException(response.getStatus().getMessage());
				}
				return response.isSigningScheduled();
			} catch (BuildException be) {
				throw be;
			} catch (Exception e) {
				if (--loops == 0) {
					throw new BuildException(e);
				}

				try {
					Thread.sleep(2500);
				} catch (InterruptedException ie) {

				}
			}
		}
	}

	/**
	 * Checks, in this order, guidorname, exactly one of version and versionfromiu, and an
	 * archivefile that is an existing regular file. It then returns the version: a given version
	 * is parsed as an OSGi version such as 1.2.3.v1, otherwise the version is inferred from the
	 * archive.
	 */
	private Version validateArguments() {
		if (guidOrName == null) {
			throw new BuildException("A guidorname must be provided");
		}

		if (version == null && versionFromIU == null) {
			throw new BuildException("A version or versionfromiu must be provided");
		}

		if (version != null && versionFromIU != null) {
			throw new BuildException("Only one of version or versionfromiu can be provided");
		}

		if (archiveFile == null) {
			throw new BuildException("An archivefile must be provided");
		}

		if (!archiveFile.isFile()) {
			FileNotFoundException fnfe = new FileNotFoundException(
					archiveFile.getPath());
			fnfe.fillInStackTrace();
			throw new BuildException(fnfe);
		}

		Version toUse = null;
		if (version != null) {
			try {
				toUse = new Version(version);
			} catch (Exception e) {
				throw new BuildException("Invalid version specified: " + version, e);
			}
		} else {
			
			// Stops at the first entry named exactly content.jar or content.xml; a content.jar is
			// read as a nested zip rather than parsed directly.
			try {
				ZipFile zf = new ZipFile(archiveFile);
				try {
					Enumeration<? extends ZipEntry> entries = zf.entries();

					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						InputStream is = null;

						if (entry.getName().equals("content.jar")) {
							ZipInputStream zis = new ZipInputStream(zf.getInputStream(entry));
							zis.getNextEntry(); // Skip past initial entry in jar
							is = zis;
						} else if (entry.getName().equals("content.xml")) { 
							is = zf.getInputStream(entry);
						}
						
						if (is != null) {
							toUse = inferVersionFromContent(is);
							break;
						}
					}
					
					if (toUse == null) {
						throw new FileNotFoundException(archiveFile.getPath() + " does not contain a content.jar or content.xml; "
								+ "inferring of IUs can only be used with modern update sites.  Site.xml style sites can only be used " +
								"with explicit version specification.");
					}
					
				} finally {
					zf.close();
				}
			} catch (Exception e) {
				throw new BuildException("Unable to infer version from source " + 
						archiveFile.getPath() + "; was looking for IU ID " + versionFromIU, e);
			}
			
		}

		return toUse;
	}

	/**
	 * Returns the version attribute of the first unit element, at any depth, whose id equals
	 * versionfromiu. A bad version on that unit, or no matching unit at all, throws
	 * BuildException.
	 */
	private Version inferVersionFromContent(InputStream is) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Site metadata needs no external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document document = dBuilder.parse(is);

        Element rootElement = document.getDocumentElement();
		NodeList units = rootElement.getElementsByTagName("unit");
		if (units != null) {
			for (int n = 0; n < units.getLength(); n++) {
				Element unit = (Element)units.item(n);
				String id = unit.getAttribute("id");
				if ((id != null) && id.equals(versionFromIU)) {
					String version = unit.getAttribute("version");
					try {
						return new Version(version);
					} catch (Exception e) {
						throw new BuildException("Invalid version discovered for IU " + versionFromIU
								+ "; version found was " + version, e);
					}
				}
			}
		}

		throw new BuildException("Unable to find IU with ID [" + versionFromIU + "] in the provided site's content.jar or content.xml");
	}

	/**
	 * Prints a status tree to stderr with two spaces of indent per level, recursing into
	 * multi-status children; the indent precedes only the first line of an attached stack trace.
	 */
	private void dump(IStatus status, int level) {
		for (int i = 0; i < level; i++) {
			System.err.print("  ");
		}
		System.err.println(status.getMessage());
		if (status.getException() != null) {
			for (int i = 0; i < level; i++) {
				System.err.print("  ");
			}
			status.getException().printStackTrace();
		}
		if (status.isMultiStatus() && status.getChildren() != null) {
			for (IStatus child : status.getChildren()) {
				dump(child, level + 1);
			}
		}
	}

}
