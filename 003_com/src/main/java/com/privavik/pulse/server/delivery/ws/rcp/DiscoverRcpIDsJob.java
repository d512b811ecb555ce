/*
 * Scans p2 artifact repositories in a set of site directories for bundles that declare
 * applications, declare products or ship a splash image, and writes what it finds for each site
 * into an rcpids.xml cache that the servlet reads back. doRun walks the sites and hands each one
 * to discoverIDs. That method skips any site that already has a readable cache, loads the
 * repository and sorts its descriptors. For each descriptor it opens the artifact as a zip, checks
 * for splash.bmp at the root and scans the extension elements of plugin.xml, collecting results
 * into one RcpCache. That cache is marshalled once, after all descriptors are processed.
 */
package com.privavik.pulse.server.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredApplication;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredProduct;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredSplashBundle;
import com.privavik.pulse.common.delivery.ws.rcp.RcpCache;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteServices;
import com.privavik.pulse.server.delivery.ws.optimizer.UnpackRecursionFlag;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DiscoverRcpIDsJob extends EventReportingJob {

	/**
	 * Compared with the point attribute of each extension element in plugin.xml; other extension
	 * points are ignored.
	 */
	private static final String PRODUCT_ID_EXTENSION_POINT = "org.eclipse.core.runtime.products";
	private static final String APPLICATION_ID_EXTENSION_POINT = "org.eclipse.core.runtime.applications";
	/**
	 * Each site gets exactly one unit of the job's progress.
	 */
	private SortedSet<File> sitesToDiscover;
	private DiscoverRcpIDsRequest request;

	public DiscoverRcpIDsJob(SortedSet<File> sitesToDiscover,
			DiscoverRcpIDsRequest request) {
		super("Discover RCP id IUs");
		this.sitesToDiscover = sitesToDiscover;
		this.request = request;
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor);
		progress.beginTask(
				"Discover RCP id IUs for " + request.getPackageName(),
				sitesToDiscover.size());
		try {
			for (File site : sitesToDiscover) {
				// The lock is on the class, so discovery is serialized across all job instances; a
				// second job for the same site waits, then finds the cache file and returns early.
				synchronized (DiscoverRcpIDsJob.class) {
					discoverIDs(site, progress.newChild(1));
				}
			}
		} finally {
			// Runs in finally so the monitor is closed even if discoverIDs throws.
			progress.done();
		}

		// Failures are only logged, so the job reports OK even when a site could not be processed.
		return Status.OK_STATUS;
	}

	@Override
	protected void setupInitialAlert(Alert alert) {
		alert.setIdentifier(new BackgroundTaskIdentifier("rcp-ids-discovery",
				request.getRequestId()));
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
				"Discovering RCP id IUs for " + request.getPackageName()));
	}

	private void discoverIDs(File site, SubMonitor monitor) {
		// getRcpCache returns null both when the file is missing and when it was unreadable, so
		// either case triggers rediscovery.
		if (DiscoverRcpIDsServlet.getRcpCache(site) != null) {
			return; // already discovered
		}

		// we do have to discover the IDs
		monitor.beginTask("Discovering IDs on " + site.toString(), 100);
		try {
			RcpCache cache = new RcpCache();

			SimpleArtifactRepository repository;
			try {
				IArtifactRepositoryManager manager = P2Provider
						.service(IArtifactRepositoryManager.class);
				// The concrete type is needed because getZipForArtifactDescriptor and
				// DeliverySiteServices take a SimpleArtifactRepository.
				repository = (SimpleArtifactRepository) manager.loadRepository(
						site.toURI(), monitor.newChild(15));
			} catch (ProvisionException e) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to load repository for " + site.toString(), e);
				return;
			}

			// Orders descriptors by artifact key string, then by descriptor string, so processing
			// order is repeatable; two descriptors equal on both strings are kept once.
			Set<IArtifactDescriptor> descriptors = new TreeSet<IArtifactDescriptor>(
					new DescriptorsComparator());
			descriptors.addAll(repository
					.descriptorQueryable()
					.query(ArtifactDescriptorQuery.ALL_DESCRIPTORS,
							monitor.newChild(15)).toSet());

			// Returns without writing rcpids.xml, so an empty site is discovered again on the next
			// request.
			if (descriptors.isEmpty())
				return;
			// One unit per descriptor plus one for saving; for example, 40 descriptors split the
			// remaining 70 units into 41 equal parts.
			monitor.setWorkRemaining(descriptors.size() + 1);

			// discover the IDs
			for (IArtifactDescriptor descriptor : descriptors) {
				SubMonitor progress = monitor.newChild(1);

				// 3 units go to opening the zip, 1 to the splash check and 6 to the extension
				// scan.
				progress.beginTask(
						"Discover IDs for " + descriptor.toString(), 10);
				String bundleID = descriptor.getArtifactKey().getId();
				ZipFile package_ = null;
				try {
					package_ = getZipForArtifactDescriptor(descriptor,
							repository, progress.newChild(3));
					// The continue statements still pass through the finally below, so the zip is
					// closed and the child monitor finished.
					if (package_ == null)
						continue;

					discoverSplashBundle(cache, bundleID, package_);
					progress.worked(1);

					ZipEntry entry = package_.getEntry("plugin.xml");
					if (entry == null)
						continue;

					// readXml has already logged the failure when it returns null.
					Document doc = readXml(package_, entry, bundleID);
					if (doc == null)
						continue;
					NodeList listOfExts = doc
							.getElementsByTagName("extension");
					if (listOfExts == null || listOfExts.getLength() == 0)
						continue;

					discoverApplicationAndProductIDs(cache, bundleID,
							listOfExts, progress.newChild(6));
				} finally {
					progress.done();
					// Close errors are swallowed so that one bad artifact does not stop the loop.
					if (package_ != null)
						try {
							package_.close();
						} catch (Exception e) {
							// ignore
						}
				}
			}

			try {
				// The cache is written even if nothing was found, which marks the site as
				// discovered; on failure no file exists, and the next request retries.
				DeliveryMarshaller.getInstance().marshalToFile(cache,
						new File(site, DiscoverRcpIDsServlet.RCPIDS_XML));
				monitor.worked(1);
			} catch (DeliverySerializationException e) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to save RCP cache for package "
								+ request.getPackageName(), e);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * The key string is compared first; the full descriptor string only breaks ties between
	 * descriptors of the same artifact.
	 */
	private final class DescriptorsComparator implements
			Comparator<IArtifactDescriptor> {
		@Override
		public int compare(IArtifactDescriptor desc1, IArtifactDescriptor desc2) {
			int value = desc1.getArtifactKey().toString()
					.compareTo(desc2.getArtifactKey().toString());
			if (value == 0) {
				value = desc1.toString().compareTo(desc2.toString());
			}
			return value;
		}
	}

	/**
	 * Records the bundle when splash.bmp sits at the zip root, creating the cache's set on first
	 * use.
	 */
	private void discoverSplashBundle(RcpCache cache, String bundleID,
			ZipFile package_) {
		if (package_.getEntry("splash.bmp") == null)
			return;

		// we have a splash file in the package
		SortedSet<DiscoveredSplashBundle> discoveredSplashBundle = cache
				.getDiscoveredSplashBundle();
		if (discoveredSplashBundle == null) {
			discoveredSplashBundle = new TreeSet<DiscoveredSplashBundle>();
			cache.setDiscoveredSplashBundle(discoveredSplashBundle);
		}

		discoveredSplashBundle.add(new DiscoveredSplashBundle(bundleID));
	}

	/**
	 * Handles each extension element and counts one unit whether or not its point matches.
	 */
	private void discoverApplicationAndProductIDs(RcpCache cache,
			String bundleID, NodeList listOfExts, SubMonitor progress) {
		progress.beginTask("Discover IDs for " + bundleID,
				listOfExts.getLength());
		try {
			for (int index = 0; index < listOfExts.getLength(); index++) {
				Element ext = (Element) listOfExts.item(index);
				String point = ext.getAttribute("point");
				if (APPLICATION_ID_EXTENSION_POINT.equals(point)) {
					String id = ext.getAttribute("id");
					// A missing attribute comes back from DOM as an empty string, which falls back
					// to the default name.
					if (id == null || id.length() == 0)
						id = "application";
					// Ids without a dot are qualified with the bundle id: bundle "com.x.ui" with
					// id "main" gives "com.x.ui.main"; "a.b" stays unchanged.
					if (id.indexOf('.') == -1) {
						id = bundleID + "." + id;
					}

					SortedSet<DiscoveredApplication> discoveredApplications = cache
							.getDiscoveredApplications();
					if (discoveredApplications == null) {
						discoveredApplications = new TreeSet<DiscoveredApplication>();
						cache.setDiscoveredApplications(discoveredApplications);
					}
					discoveredApplications.add(new DiscoveredApplication(id,
							bundleID));
				} else if (PRODUCT_ID_EXTENSION_POINT.equals(point)) {
					String id = ext.getAttribute("id");
					if (id == null || id.length() == 0)
						id = "product";
					if (id.indexOf('.') == -1) {
						id = bundleID + "." + id;
					}

					// Null when the extension has no product child; an empty string when that
					// child has no application attribute.
					String secondaryID = getApplicationIDFromProduct(ext);

					SortedSet<DiscoveredProduct> discoveredProducts = cache
							.getDiscoveredProducts();
					if (discoveredProducts == null) {
						discoveredProducts = new TreeSet<DiscoveredProduct>();
						cache.setDiscoveredProducts(discoveredProducts);
					}
					discoveredProducts.add(new DiscoveredProduct(id,
							secondaryID, bundleID));
				}
				progress.worked(1);
			}
		} finally {
			progress.done();
		}
	}

	/**
	 * getElementsByTagName searches all descendants, and only the first product element found is
	 * used.
	 */
	private String getApplicationIDFromProduct(Element extension) {
		NodeList nodes = extension.getElementsByTagName("product");
		if (nodes == null || nodes.getLength() == 0)
			return null;

		Element element = (Element) nodes.item(0);
		return element.getAttribute("application");
	}

	/**
	 * Returns an open ZipFile that the caller must close, or null after logging when no usable
	 * artifact file exists; work is 70 units for preparing the file and 30 for opening it.
	 */
	private ZipFile getZipForArtifactDescriptor(
			IArtifactDescriptor descriptor,
			SimpleArtifactRepository repository, SubMonitor monitor) {
		monitor.beginTask("Get zip file for " + descriptor.toString(), 100);
		try {
			UnpackRecursionFlag flag = new UnpackRecursionFlag();
			DeliverySiteServices.ComparableFile packageFile_ = null;
			try {
				packageFile_ = DeliverySiteServices.prepareFileForDescriptor(
						repository, descriptor, flag, monitor.newChild(70));
			} catch (Exception e1) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Descriptor "
										+ descriptor
										+ " does not appear to have a valid packed; it will not be processed",
								e1);
				return null;
			}
			// A null result without an exception also means the descriptor is skipped.
			if (packageFile_ == null) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Descriptor "
										+ descriptor
										+ " does not appear to have a packed nor canonical form; it will not be processed");
				return null;
			}

			// open the bundle as a zip
			File packageFile = packageFile_.file;
			ZipFile package_ = null;
			try {
				package_ = new ZipFile(packageFile);
				monitor.worked(30);
			} catch (Exception e) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to read plugin.xml for on "
								+ packageFile.toString(), e);
				return null;
			}
			return package_;
		} finally {
			monitor.done();
		}

	}

	/**
	 * Parses one zip entry into a DOM tree, or returns null after logging any failure; the stream
	 * is closed in every case.
	 */
	private Document readXml(ZipFile package_, ZipEntry entry, String bundleID) {
		InputStream in = null;
		try {
			in = package_.getInputStream(entry);
			// A new factory is built on each call, so parser settings never leak between bundles.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setValidating(false);
			// bundle contents are untrusted: do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(in);
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Unable to read plugin.xml for on " + bundleID, e);
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
		}
	}

}
