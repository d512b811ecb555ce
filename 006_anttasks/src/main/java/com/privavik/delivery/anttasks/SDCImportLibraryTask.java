/*
 * Imports one version of a third-party library into the delivery server from a local update-site
 * archive, as an Ant task that needs an earlier login. The version comes either from the version
 * attribute or from the unit in the archive's content.jar or content.xml whose id matches
 * versionfromiu. After validation, prepareImport asks the server for a library-version record, the
 * archive is uploaded, and finalizeImport links the upload to that record. If the server schedules
 * signing, the task can block on ActiveEvents alerts until signing starts and then finishes. Any
 * failure surfaces as a BuildException after its stack trace is printed.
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

public class SDCImportLibraryTask extends Task {
	/**
	 * Ant maps each build-file attribute to the setter of the same lower-case name, so this one
	 * receives guidorname="..."; nothing is checked until execute calls validateArguments.
	 */
	public void setGuidorname(String guidorname) {
		this.guidOrName = guidorname;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setArchivefile(File archivefile) {
		this.archiveFile = archivefile;
	}

	public void setWaitforsigning(boolean waitForSigning) {
		this.waitForSigning = waitForSigning;
	}
	
	public void setVersionfromiu(String iu) {
		this.versionFromIU = iu;
	}
	
	public void setSkipifexists(boolean skipifexists) {
		this.skipIfExists = skipifexists;
	}
	
	/**
	 * Steps run in a fixed order: the login check, argument validation, prepare, upload, then
	 * finalize, because finalize needs both the record returned by prepare and the identifier
	 * returned by the upload.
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
	
			//validates arguments and also converts to a version where needed
			Version realVersion = validateArguments();

			System.out.println("Preparing to import " + guidOrName + " version "+realVersion+"...");
			ThirdPartyLibraryVersion libVersion = prepareImport(realVersion);
			// Null only comes from prepareImport when the version already exists and skipifexists
			// is set, so the task ends with no upload and no error.
			if (libVersion==null)
				return;
			
			System.out.println("Import authorized; starting upload of site...");
			// Upload I/O logging is lowered to warnings for the duration of the upload; the
			// finally block resets it to INFO even when the upload fails.
			DeliveryLog.io().setLevel(Level.WARNING);
			UploadedFileIdentifier uploadIdentifier;
			try {
				uploadIdentifier = FileUploadServiceClient.getInstance().upload(
						archiveFile, new UploadSysOutProgressMonitor());
			} catch (DeliveryException ex) {
				ex.printStackTrace();
				throw new BuildException("Unable to complete upload of site: "+ex.getMessage());
			} catch (IOException e) {
				throw new BuildException("Network errors or other low-level failure occurred",e);
			} finally {
				DeliveryLog.io().setLevel(Level.INFO);
			}
	
			// The record is tagged with the archive's location, e.g. /tmp/site.zip becomes
			// jar:file:/tmp/site.zip!/, with the file URI left unencoded.
			libVersion.setImportedFrom(new TreeSet<URIValue>());
			libVersion.getImportedFrom().add(new URIValue("jar:"+URIUtil.toUnencodedString(archiveFile.getAbsoluteFile().toURI()) + "!/"));
	
			//start listening for finishes
			ActiveEvents.getInstance().listenForRecentFinishes();
			
			// Listening starts before finalizeImport is called, ahead of the two waitForAlert
			// calls below that depend on it.
			System.out.println("Finished upload; server validating site...");
			
			// A false result means the server scheduled no signing, so the library is usable at
			// once and the task returns.
			boolean waitingForScheduling = finalizeImport(libVersion, uploadIdentifier);
			if (!waitingForScheduling) {
				System.out.println("Site is fully available after import");
				return;
			}
			
			System.out.println("Site has been imported and is now being checked for signing");
			
			if (waitForSigning) {
				try {
					System.out.println("Waiting for site signing to begin...");
					//is it still active?
					if (ActiveEvents.getInstance().waitForAlert(
							new ActiveEvents.LibrarySigningMatcher(libVersion, ActiveEvents.AlertState.ANY), 
							getSigningwaittimeout()).isActive()) {
						System.out.println("Site is being checked for signing; waiting for completion...");
						// Each wait receives the same signingwaittimeout value independently, so
						// the total wait can reach twice that value.
						ActiveEvents.getInstance().waitForAlert(new ActiveEvents.LibrarySigningMatcher(libVersion, ActiveEvents.AlertState.FINISHED), getSigningwaittimeout());
					} else {
						System.out.println("Site has been checked for valid signing; import has completed");
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new BuildException("An error occurred waiting for signing completion: "+e.getMessage());
				}
			} 			
		} catch (BuildException fromOurCode) {
			fromOurCode.printStackTrace();
			throw fromOurCode;
		} catch (Throwable uncaught) {
			uncaught.printStackTrace();
			throw new BuildException("Low-level failure occurred importing library task", uncaught);
		}

	}

	private String guidOrName;
	private String version;
	private String versionFromIU;
	private File archiveFile;
	private boolean waitForSigning = false;
	private boolean skipIfExists = false;
	
	/**
	 * Default of 60000, handed unchanged to every waitForAlert call; it can be overridden with the
	 * signingwaittimeout attribute.
	 */
	private int signingWaitTimeout = 1000*60;	
	
	private int getSigningwaittimeout() {
		return signingWaitTimeout;
	}

	public void setSigningwaittimeout(int value) {
		signingWaitTimeout = value;
	}

	/**
	 * Returns the server's library-version record for guidOrName and the given version, or null
	 * when the version exists and skipIfExists is true.
	 */
	private ThirdPartyLibraryVersion prepareImport(Version realVersion) {
		APIPrepareLibraryVersionImportRequest ws = new APIPrepareLibraryVersionImportRequest();
		ws.setGuidOrName(guidOrName);
		ws.setVersion(realVersion);
		
		//try a few times
		int tries = 5;
		// A status that is not OK becomes a BuildException and is never retried; any other
		// exception retries up to five invocations in total, sleeping 2500 ms between them.
		// Tracing it: failures take tries from 5 to 4, 3, 2 and 1 with four sleeps (10 s), and the
		// fifth failure reaches 0 and throws.
		while(true) {
			try {
				APIPrepareLibraryVersionImportResponse response = DeliveryWebServiceClient.getInstance().invoke(ws);
				if (!response.getStatus().isOK()) {
					// Status code 3123 is only tolerated when skipifexists is set; any other
					// non-OK status is printed by dump and ends the build.
					if (response.getStatus().getCode() == 3123
							&& skipIfExists) {
						System.out.println("Version already exists on server; skipifexists is set and no error will be triggered");
						return null;
					}
					dump(response.getStatus(), 0);
					throw new BuildException(response.getStatus().getMessage());
				}
				
				return response.getLibraryVersion();
			} catch (BuildException ex) {
				//no retry
				throw ex;
			} catch (Exception ex) {
				if (--tries==0) {
					//no agreed exception, so do basic
					throw new BuildException(ex);
				} else {
					//take a nap
					try {Thread.sleep(2500);} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Returns whether the server scheduled signing for the imported version; it retries in the
	 * same way as prepareImport, with five invocations and 2500 ms sleeps, and status failures are
	 * not retried.
	 */
	private boolean finalizeImport(ThirdPartyLibraryVersion libVersion,
			UploadedFileIdentifier uploadIdentifier) {
		APIFinalizeLibraryVersionImportRequest ws = new APIFinalizeLibraryVersionImportRequest();
		ws.setUploadIdentifier(uploadIdentifier);
		ws.setVersionToImport(libVersion);

		//try a few times
		int tries = 5;
		while(true) {
			try {
				APIFinalizeLibraryVersionImportResponse response = DeliveryWebServiceClient.getInstance().invoke(ws);
				if (!response.getStatus().isOK()) {
					dump(response.getStatus(), 0);
					throw new BuildException(response.getStatus().getMessage());
				}
				
				return response.isSigningScheduled();
			} catch (BuildException ex) {
				//no retry
				throw ex;
			} catch (Exception ex) {
				if (--tries==0) {
					//no agreed exception, so do basic
					throw new BuildException(ex);
				} else {
					//take a nap
					try {Thread.sleep(2500);} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Requires guidorname, an archivefile that exists as a regular file, and exactly one of
	 * version or versionfromiu, then returns the parsed OSGi version such as 1.2.3.v20100101.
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
			FileNotFoundException ex = new FileNotFoundException(archiveFile.getPath());
			ex.fillInStackTrace();
			throw new BuildException(ex);
		}

		if (version != null) {
			try {
				return new Version(version);
			} catch (Exception ex) {
				throw new BuildException("Invalid version specified: "+version, ex);
			}
		}
		
		//else we have versionFromIU, so scan the archive provided to locate an IU with the named ID
		try {
			// Entries are scanned in the zip's own order, and the first one whose full name is
			// exactly content.jar or content.xml is used, so copies inside subfolders never match.
			ZipFile file = new ZipFile(archiveFile);
			try {
				Enumeration<? extends ZipEntry> zipIt = file.entries();
				while(zipIt.hasMoreElements()) {
					ZipEntry entry = zipIt.nextElement();
					InputStream contents = null;
					
					if (entry.getName().equals("content.jar")) {
						// For content.jar only the first inner entry is read, and its bytes are
						// parsed as the metadata XML.
						ZipInputStream zipContent = new ZipInputStream(file.getInputStream(entry));
						zipContent.getNextEntry();
						contents = zipContent;
					} else if (entry.getName().equals("content.xml")) {
						contents = file.getInputStream(entry);
					}
					
					if (contents != null) {
						//we have content..
						return inferVersionFromContent(contents);
					}
				}
				throw new FileNotFoundException(archiveFile.getPath()+" does not contain a content.jar or content.xml; inferring of IUs can only be used with modern update sites.  Site.xml style sites can only be used with explicit version specification.");
			} finally {
				file.close();
			}
		} catch (Exception ex) {
			// Every failure in the scan is wrapped here with the IU id, including the
			// missing-metadata exception above and the BuildExceptions from
			// inferVersionFromContent.
			throw new BuildException("Unable to infer version from source "+archiveFile.getPath()+"; was looking for IU ID "+versionFromIU, ex);
		}
	}

	/**
	 * Searches every unit element at any depth in document order, and the first one whose id
	 * equals versionFromIU supplies the version attribute; if no unit matches, a BuildException is
	 * thrown.
	 */
	private Version inferVersionFromContent(InputStream contents) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//the unit list needs no external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(contents);
		Element docElem = document.getDocumentElement();
		NodeList list = docElem.getElementsByTagName("unit");
		if (list!=null) {
			for(int a=0;a<list.getLength();a++) {
				Element elem = (Element)list.item(a);
				String id = elem.getAttribute("id");
				if (id!=null) {
					if (id.equals(versionFromIU)) {
						String vers = elem.getAttribute("version");
						try {
							return new Version(vers);
						} catch (Exception ex) {
							throw new BuildException("Invalid version discovered for IU "+versionFromIU+"; version found was "+vers, ex);
						}
					}
				}
			}
		}
		
		throw new BuildException("Unable to find IU with ID ["+versionFromIU+"] in the provided site's content.jar or content.xml");
	}
	
	/**
	 * Prints the status message to stderr with two spaces of indentation per nesting level,
	 * followed by any attached stack trace, then recurses into the children of a multi-status with
	 * nest+1. Only the first line of the trace gets the indentation.
	 */
	private void dump(IStatus status, int nest) {
		for(int a=0;a<nest;a++)
			System.err.print("  ");
		System.err.println(status.getMessage());
		if (status.getException()!=null) {
			for(int a=0;a<nest;a++)
				System.err.print("  ");
			status.getException().printStackTrace();
		}
		
		if (status.isMultiStatus() && status.getChildren()!=null) {
			for(IStatus child : status.getChildren()) {
				dump(child, nest+1);
			}
		}
	}
}
