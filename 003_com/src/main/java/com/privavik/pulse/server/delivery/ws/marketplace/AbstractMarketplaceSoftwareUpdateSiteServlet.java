/*
 * Serves a generated p2 content.xml that holds one feature-group installable unit for a single
 * catalog node. Subclasses supply path parsing, node lookup, URL formatting and extra unit
 * properties. doGet rejects any other file name, opens a ModelTransaction for the whole request
 * and unlocks it in finally, then resolves parameters, an Eclipse version and a node search and
 * finds the node by its software id. Depending on the node type, prepareForPack or
 * prepareForLibrary adds the unit to a set, which MarketplaceMetadataRepositoryIO writes out with
 * a throwaway in-memory repository into a buffer before it is sent. A missing search or node gives
 * 404, and exceptions are logged and give 500.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareIncludedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public abstract class AbstractMarketplaceSoftwareUpdateSiteServlet extends
		HttpServlet {

	private static final long serialVersionUID = 5345555136212638517L;

	/**
	 * Key under which the parsed path parameters carry the requested software id; if the key is
	 * missing, a null id is passed to searchFor.
	 */
	private static final String SOFTWARE_ID = "software_id";
	
	protected static final String MARKETPLACE_GUID = "marketplace_guid";

	protected void doGet(final HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// getRequestedFile returns null when there is no path info, and the literal-first equals
		// turns that into a 404 rather than a NullPointerException.
		if (!"content.xml".equals(getRequestedFile(req))) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ModelTransaction modelTransaction = new ModelTransaction();
		try {
			Map<String, String> parameters = getPathParameters(req, resp);
			// A null map ends the request here without this method setting any status, so the
			// response stays as getPathParameters left it.
			if(parameters == null) {
				return;
			}
			String id = parameters.get(SOFTWARE_ID);
			org.osgi.framework.Version eclipseVersion = getEclipsePackageVersion(parameters, modelTransaction);
			ISecureCatalogNodeSearch search = getNodeSearch(modelTransaction, parameters, eclipseVersion);
			if(search == null) {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			SecureCatalogNode node = search.searchFor(id);
			
			if(node == null) {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			//convert corresponding software pack version into feature group
			Set<IInstallableUnit> fgs = new HashSet<IInstallableUnit>();
			
			
			ISecureCatalogURLFormatter formatter = getUpdateSiteUrlFormatter(modelTransaction, node, parameters);
			
			// A node type other than the two handled leaves fgs empty, and a repository with no
			// units is still written out.
			switch (node.getNodeType()) {
			case SOFTWARE_PACK:
				// The update site version is requested only for software packs; library nodes
				// never call getUpdateSiteVersion.
				String updateSiteVersion = getUpdateSiteVersion(modelTransaction, parameters);
				prepareForPack(node, node.getInstallableRoot(), 
					fgs, updateSiteVersion, formatter, parameters, modelTransaction);
				break;
			case LIBRARY:
				// For LIBRARY nodes, the exposed item must be a
				// ThirdPartyLibrarySoftwareExposedIU, or the cast throws and the outer catch logs
				// and sets an error status.
				ThirdPartyLibrarySoftwareExposedIU iu = (ThirdPartyLibrarySoftwareExposedIU)node.getExposedItem();
				prepareForLibrary(node, iu, 
					fgs, formatter, parameters, modelTransaction);
				break;
			default:
				break;
			}
			// The repository only carries the name and the p2.timestamp property into the writer;
			// save() is overridden to do nothing, so the repository, nominally at file:/, is never
			// persisted.
			LocalMetadataRepository mr = new LocalMetadataRepository(
					P2Provider.getAgent(), new URI("file:/"), "noName",
					new HashMap()) {
				@Override
				protected void save() {
				}
			};

			// write the repo
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// If serialization fails, the warning is logged and an error status is returned
			// instead of the body.
			try {
				mr.setName(id);
				mr.setProperty("p2.timestamp", String.valueOf(System.currentTimeMillis()));
				new MarketplaceMetadataRepositoryIO(P2Provider.getAgent()).write(
						fgs
								.toArray(new IInstallableUnit[fgs.size()]), mr,
						baos);

			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not serialize repository", e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// The body is buffered whole so that Content-Length is known, and so that a
			// serialization failure can still change the status before any byte reaches the
			// client.
			byte[] responseBody = baos.toByteArray();

			// Last-Modified comes from a fresh System.currentTimeMillis() call, so it can differ
			// by a few milliseconds from the p2.timestamp written into the body.
			resp.setDateHeader("Last-Modified", System.currentTimeMillis());
			
			resp.setContentType("text/xml");
			resp.setContentLength(responseBody.length);
			OutputStream out = resp.getOutputStream();
			out.write(responseBody);
			out.flush();
			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not serialize node ", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			modelTransaction.unlock();
		}
	}

	/**
	 * Turns a software pack root into one feature-group unit. Every plain requirement and every
	 * optional requirement of r becomes a p2 requirement with the same flags (not optional,
	 * multiple, greedy). Each version range is rebuilt by reparsing the string form of the model's
	 * range.
	 */
	private void prepareForPack(SecureCatalogNode node, InstallableRoot r, Set<IInstallableUnit> fgs, 
			String version, ISecureCatalogURLFormatter formatter, Map<String, String> parameters, ModelTransaction transaction) {

		// add dependencies
		Set<IRequirement> reqs = new HashSet<IRequirement>();
		// Unlike the optional list checked below, r.getRequirements() is iterated without a null
		// check, so the root must supply a collection, empty when there are none.
		@SuppressWarnings("unchecked")
		Iterator<Requirement> requirementIterator = r.getRequirements()
				.iterator();
		while (requirementIterator.hasNext()) {
			Requirement req = requirementIterator.next();
			VersionRange vr = new VersionRange(req.getVersionRange().toString());
			reqs.add(MetadataFactory.createRequirement(req.getNamespace(),
					req.getName(), vr, req.getFilter(), false, true, true));
		}
		
		if(r.getOptionalRequirements() != null) {
			@SuppressWarnings("unchecked")
			Iterator<OptionalRequirement> optionalRequirementIterator = r.getOptionalRequirements().iterator();
			while(optionalRequirementIterator.hasNext()) {
				OptionalRequirement o = optionalRequirementIterator.next();
				VersionRange vr = new VersionRange(o.getVersionRange().toString());
				reqs.add(MetadataFactory.createRequirement(o.getNamespace(),
						o.getName(), vr, o.getFilter(), false, true, true));
			}
		}
		
		Version incVer = Version.parseVersion(r.getVersion().toString());

		InstallableUnitDescription iu = new MetadataFactory.InstallableUnitDescription();
		String id = node.getId();
		// The suffix is added once: "tools.x" becomes "tools.x.feature.group", while an id that
		// already ends in ".feature.group" is kept unchanged.
		if(!id.endsWith(".feature.group")) {
			//expose the node as a feature group
			id+=".feature.group";
		}
		iu.setId(id);
		iu.setVersion(incVer);
		String softwareName = node.getName(); 
		iu.setProperty(IInstallableUnit.PROP_NAME, softwareName);
		String group = "true"; //$NON-NLS-1$
		String singl = "true"; //$NON-NLS-1$
		iu.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, group);
		// The update descriptor covers every earlier version of the same id, from the empty
		// version inclusive up to the unit's own version exclusive, with severity 0 and no
		// description; for version 2.1.0 the range is [0.0.0, 2.1.0).
		iu.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id,
				new VersionRange(Version.emptyVersion, true, incVer, false), 0,
				null));
		// The unit provides its own id at its own version, so requirements on this feature group
		// resolve to it.
		IProvidedCapability cap = MetadataFactory.createProvidedCapability(
				IInstallableUnit.NAMESPACE_IU_ID, id, incVer);
		iu.setCapabilities(new IProvidedCapability[] { cap });
		iu.setSingleton(Boolean.parseBoolean(singl));
		
		String urlPattern = formatter.getURL();
		Map<String, String> iuProperties = getIUProperties(node, parameters, transaction);
		iu.setProperty("software.catalog", "true");
		iu.setProperty("uri.pattern", urlPattern);
		// Subclass properties are applied after software.catalog and uri.pattern, so an entry with
		// either key replaces the fixed value.
		Iterator<String> propertyIterator = iuProperties.keySet().iterator();
		while(propertyIterator.hasNext()) {			
			String property = propertyIterator.next();
			iu.setProperty(property, iuProperties.get(property));
		}
		iu.addRequirements(reqs);

		// The OSGi touchpoint is set only on pack units; prepareForLibrary builds its unit without
		// one.
		iu.setTouchpointType(MetadataFactory.createTouchpointType(
				"org.eclipse.equinox.p2.osgi", Version.parseVersion("1.0"))); //$NON-NLS-1$ //$NON-NLS-2$
		fgs.add(MetadataFactory.createInstallableUnit(iu));

	}
	
	/**
	 * Builds the feature-group unit for a library node in the same way as prepareForPack. It
	 * differs in two ways: it takes its version from the node's parent, which must be a
	 * ThirdPartyLibraryVersion or the cast throws, and it takes its requirements from the exposed
	 * IU rather than from a root.
	 */
	private void prepareForLibrary(SecureCatalogNode node, ThirdPartyLibrarySoftwareExposedIU iuToResolve, Set<IInstallableUnit> fgs, ISecureCatalogURLFormatter formatter, Map<String, String> parameters, ModelTransaction transaction) {
		ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion)node.getParent();
				Version incVer = Version.parseVersion(version.getVersion().toString());

				InstallableUnitDescription iu = new MetadataFactory.InstallableUnitDescription();
				String id = node.getId();
				if(!id.endsWith(".feature.group")) {
					//expose the node as a feature group
					id+=".feature.group";
				}
				iu.setId(id);
				iu.setVersion(incVer);
				String softwareName = node.getName(); 
				iu.setProperty(IInstallableUnit.PROP_NAME, softwareName);
				String group = "true"; //$NON-NLS-1$
				String singl = "true"; //$NON-NLS-1$
				iu.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, group);
				iu.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id,
						new VersionRange(Version.emptyVersion, true, incVer, false), 0,
						null));
				IProvidedCapability cap = MetadataFactory.createProvidedCapability(
						IInstallableUnit.NAMESPACE_IU_ID, id, incVer);
				iu.setCapabilities(new IProvidedCapability[] { cap });
				iu.setSingleton(Boolean.parseBoolean(singl));
				
				String urlPattern = formatter.getURL();
				Map<String, String> iuProperties = getIUProperties(node, parameters, transaction);
				iu.setProperty("software.catalog", "true");
				iu.setProperty("uri.pattern", urlPattern);
				Iterator<String> propertyIterator = iuProperties.keySet().iterator();
				while(propertyIterator.hasNext()) {			
					String property = propertyIterator.next();
					iu.setProperty(property, iuProperties.get(property));
				}
				
				
				// Library requirements have no version range and no filter, so each one matches
				// any version of the required id; they are non-optional and allow multiple
				// matches.
				Set<IRequirement> reqs = new HashSet<IRequirement>();
				//main requirement - IU we have to resolve
				reqs.add(MetadataFactory.createRequirement(
						IInstallableUnit.NAMESPACE_IU_ID,
						iuToResolve.getId(), null, null, false, true));
				//add all other included IUs
				if(iuToResolve.getIncludedIUs() != null && !iuToResolve.getIncludedIUs().isEmpty()) {
					@SuppressWarnings("unchecked")
					Iterator<ThirdPartyLibrarySoftwareIncludedIU> includedIUsIterator = iuToResolve.getIncludedIUs().iterator();
					while(includedIUsIterator.hasNext()) {
						ThirdPartyLibrarySoftwareIncludedIU includedIU = includedIUsIterator.next();
						reqs.add(MetadataFactory.createRequirement(
								IInstallableUnit.NAMESPACE_IU_ID,
								includedIU.getId(), null, null, false, true));	
							
					}
				}			
				
				iu.addRequirements(reqs);

				
				fgs.add(MetadataFactory.createInstallableUnit(iu));
		
	}

	/**
	 * Returns, in the TreeSet's order, the packs that have at least one version exposing non-null
	 * software; the inner loop stops at the first such version, so each pack is added once. On an
	 * exception the warning is logged and the packs collected so far are returned, so the result
	 * is never null.
	 */
	protected SortedSet<SoftwarePack> getSoftwarePackWithExposedSoftware(ModelTransaction model) {
		SortedSet<SoftwarePack> result = new TreeSet<SoftwarePack>();
		try {
			for(SoftwarePack pack: model.getAllComposites(SoftwarePack.class)) {
				@SuppressWarnings("unchecked")
				Iterator<SoftwarePackVersion> versionsIterator = pack.getVersions().iterator();
				while(versionsIterator.hasNext()) {
					SoftwarePackVersion version = versionsIterator.next();
					if(version.getExposedSoftware() != null && version.getExposedSoftware().getSoftware() != null) {
						result.add(pack);
						break;
					}
				}
			}
			return result;
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Can not get software pack for software catalog", e);
		}
		return result;
	}

	/**
	 * Returns only the last segment of the path info, for example "content.xml" for
	 * "/abc/1.2/content.xml", or null when there is no path info.
	 */
	private String getRequestedFile(final HttpServletRequest req) {
		if (req.getPathInfo() == null) {
			return null;
		}
		IPath p = new Path(req.getPathInfo());
		return p.lastSegment();
	}

	/**
	 * The version returned here is handed straight to getNodeSearch.
	 */
	protected abstract org.osgi.framework.Version getEclipsePackageVersion(
			Map<String, String> parameters, ModelTransaction modelTransaction);

	/**
	 * Returning null makes doGet answer 404 before any lookup.
	 */
	protected abstract ISecureCatalogNodeSearch getNodeSearch(
			ModelTransaction modelTransaction,
			Map<String, String> parameters, org.osgi.framework.Version version);

	/**
	 * Receives the response so it can answer the request itself; returning null stops doGet with
	 * no further output.
	 */
	protected abstract Map<String, String> getPathParameters(
			HttpServletRequest req, HttpServletResponse resp);
	
	/**
	 * The formatter's URL becomes the uri.pattern property of the generated unit.
	 */
	protected abstract ISecureCatalogURLFormatter getUpdateSiteUrlFormatter(ModelTransaction modelTransaction, SecureCatalogNode node, Map<String, String> urlParameters);
	
	protected abstract String getUpdateSiteVersion(ModelTransaction modelTransaction, Map<String, String> urlParameters);
	
	/**
	 * These entries are copied onto the unit after the fixed properties and may override them.
	 */
	protected abstract Map<String, String> getIUProperties(SecureCatalogNode node, Map<String, String> urlParameters, ModelTransaction transaction);

	/**
	 * Writes a caller-supplied array of units instead of the repository's own contents, which lets
	 * doGet serialize units it never added to the repository.
	 */
	public static final class MarketplaceMetadataRepositoryIO extends MetadataRepositoryIO {
		public MarketplaceMetadataRepositoryIO(IProvisioningAgent agent) {
			super(agent);
		}
		
		public void write(IInstallableUnit[] ius, LocalMetadataRepository repository,
				OutputStream output) throws IOException {
			new SuppliedUnitsWriter(output, LocalMetadataRepository.class).write(ius, repository);
		}
		
		public class SuppliedUnitsWriter extends MetadataRepositoryIO.Writer {
			public SuppliedUnitsWriter(OutputStream output, Class repositoryType) throws IOException {
				super(output, repositoryType);
			}
	
				/**
				 * Writes the supplied metadata repository to the repository output stream.
				 */
				public void write(IInstallableUnit[] ius, IMetadataRepository repository) {
					start(REPOSITORY_ELEMENT);
					attribute(NAME_ATTRIBUTE, repository.getName());
					attribute(TYPE_ATTRIBUTE, repository.getType());
					attribute(VERSION_ATTRIBUTE, repository.getVersion());
					attributeOptional(PROVIDER_ATTRIBUTE, repository.getProvider());
					attributeOptional(DESCRIPTION_ATTRIBUTE, repository.getDescription());
					writeProperties(repository.getProperties());
					// The unit count passed with the iterator is the array length, so it matches
					// the number of units written.
					writeInstallableUnits(Arrays.asList(ius).iterator(), ius.length);
					end(REPOSITORY_ELEMENT);
					// The flush pushes buffered XML into the underlying stream, so doGet's
					// ByteArrayOutputStream holds the whole document when toByteArray is called.
					flush();
				}
		}
	}
}
