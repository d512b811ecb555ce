/*
 * Maps delivery software (exposed software in packs and installable units in third-party
 * libraries) to marketplace catalog nodes and back, through string node IDs of the form
 * "pack.<source>.<id>" or "library.<source>.<id>". A lookup parses such an ID and loads the pack
 * or library through a ModelTransaction. It then picks a version and, for packs, an installable
 * root that fits the versions a bundled package pins or implies, and builds the node with
 * createNodeFor. createNodeFor fills in node metadata from a stored marketplace.xml or from
 * generated defaults. The indexing methods open their own transaction to list every node and the
 * versions each one appears in, and isAvailableFor rejects nodes that a bundled package already
 * contains. Static state shared across calls is a lazily built default category list and the set
 * of node IDs already warned about.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareMeta;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.search.SecureCatalogNodeVersions;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.epp.internal.mpc.core.service.Categories;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Ius;
import org.eclipse.epp.internal.mpc.core.service.Node;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Node service is tasked with maintaining the reference between a pack/pack
 * version/exposed software or library that is being indexed, and the node that
 * is used to deliver a particular package via the marketplace.
 */
public class NodeService {
	
	/**
	 * Prefix of library node IDs. The rest is "<library id>.<IU id>", split at the first dot that
	 * follows at least one character of the library id.
	 */
	private static final String PREFIX_LIBRARY = "library.";
	/**
	 * Prefix of pack node IDs. The rest is split the same way into a pack id and an exposed
	 * software id.
	 */
	private static final String PREFIX_PACK = "pack.";
	/**
	 * Cached default category list holding only the library software category. getCategories(null)
	 * builds it on first use and then returns the same instance to every caller, so all nodes
	 * given it share one object.
	 */
	private static Categories categories = null;
	
	/**
	 * Node IDs already reported by the bundled-package findPackNodeFor when no software matched,
	 * so that warning is logged only once per ID. Nothing in this class removes entries.
	 */
	private static Set<String> warnedAboutNodes = new HashSet<>();
	
	/**
	 * With a set of names, builds a fresh list on each call. Each category id is the decimal hash
	 * of the lower-cased name, so "Tools" and "tools" get the same id, and the library software
	 * category is appended last. With null, the shared cached instance is returned instead. In the
	 * first branch the local variable hides the static field, so the cache is left untouched
	 * there.
	 */
	private static final Categories getCategories( SortedSet<String> cats ) {
		if( cats != null ) {
			Category sdcCategory = getSDCCategory();
			Categories categories = new Categories();
			ArrayList<Category> catList = new ArrayList<Category>();
			for( String s : cats ) {
				Category n = new Category();
				n.setId(String.valueOf( s.toLowerCase().hashCode() ));
				n.setName(s);
				n.setNode(new ArrayList<Node>());
				catList.add(n);
			}
			categories.setCategory(catList);
			categories.getCategory().add(sdcCategory);
			return categories;
		}
		else {
			if( categories == null ) {
				Category sdcCategory = getSDCCategory();
				categories = new Categories();
				categories.setCategory(new ArrayList<Category>(1));
				categories.getCategory().add(sdcCategory);
			}
	
			return categories;
		}
	}

	/**
	 * Builds a new object on every call, so callers never share its node list. Its fixed id
	 * "sdcsoftware" is not a name hash, unlike the other category ids.
	 */
	public static Category getSDCCategory() {
		Category sdcCategory = new Category();
		sdcCategory.setId("sdcsoftware");
		sdcCategory.setName("Library Software");
		sdcCategory.setNode(new ArrayList<Node>());
		return sdcCategory;
	}
	
	/**
	 * Given the specified node ID provides the software we've bundled for a
	 * given node ID.
	 */
	public static final SecureCatalogSoftware getBundledSoftwareFor( final String nodeID ) {
		// Inverse of getNodeIDFor. The source is the text between the prefix and the next dot, and
		// the id is everything after that dot; for example "library.foo.bar.baz" gives source
		// "foo" and id "bar.baz". If no dot follows the source, indexOf returns -1 and substring
		// throws. An ID with neither prefix yields null.
		if( nodeID.startsWith(PREFIX_LIBRARY) ) {
			int idx = nodeID.indexOf('.', PREFIX_LIBRARY.length()+1);
			String lib = nodeID.substring(PREFIX_LIBRARY.length(), idx );
			String softwareId = nodeID.substring(idx+1);
			
			MarketplaceCatalogSoftware sw = new MarketplaceCatalogSoftware();
			sw.setSource(lib);
			sw.setId(softwareId);
			
			sw.setType(SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY);
			return sw;
		}
		else if( nodeID.startsWith(PREFIX_PACK) ) {
			int idx = nodeID.indexOf('.', PREFIX_PACK.length()+1);
			String pack = nodeID.substring(PREFIX_PACK.length(), idx );
			String exposedId = nodeID.substring(idx+1);
			
			MarketplaceCatalogSoftware sw = new MarketplaceCatalogSoftware();
			sw.setSource(pack);
			sw.setId(exposedId);
			sw.setType(SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE);
			
			return sw;
		}
	
		return null;
	}

	/**
	 * Given the specified node returns the software that it is meant for.
	 */
	public static final SecureCatalogSoftware getBundledSoftwareFor( final SecureCatalogNode node ) {		
		// Uses only the node's ID, so the result carries source, id and type but no version.
		return getBundledSoftwareFor(node.getId());
	}
	
	/**
	 * Given the specified software, returns the node ID that represents it.
	 */
	public static final String getNodeIDFor( final SecureCatalogSoftware entry ) {
		// The parsers cut at the first dot after the prefix, so an ID only round-trips when the
		// source has no dot. For example, source "p1" and id "a.b" give "pack.p1.a.b", which
		// parses back to "p1" and "a.b". Types other than the two handled give null.
		String nodeId = null;
		switch( entry.getType() ) {
		case THIRD_PARTY_LIBRARY:
			nodeId = PREFIX_LIBRARY + entry.getSource() + "." + entry.getId();
			break;
		case PACK_EXPOSED_SOFTWARE:
			nodeId = PREFIX_PACK + entry.getSource() + "." + entry.getId();
			break;
		default:
			return null;
		}
		
		return nodeId;
	}

	/**
	 * Given the specified software, finds the corresponding node. This uses the
	 * {@link #getNodeIDFor(SecureCatalogSoftware)} method.
	 */
	public static final SecureCatalogNode findNodeFor( final ModelTransaction tx, final BundledDeliveryPackage bdp, final SecureCatalogSoftware entry, final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware, Version restrictionRange ) {
		// Builds the same ID as getNodeIDFor and passes it to the string overload. The bundled
		// package and restrictionRange only matter for pack nodes, where restrictionRange serves
		// as the container version when no eclipse-discovery version can be found.
		String nodeId = null;
		switch( entry.getType() ) {
		case THIRD_PARTY_LIBRARY:
			nodeId = PREFIX_LIBRARY + entry.getSource() + "." + entry.getId();
			break;
		case PACK_EXPOSED_SOFTWARE:
			nodeId = PREFIX_PACK + entry.getSource() + "." + entry.getId();
			break;
		default:
			return null;
		}
		
		return findNodeFor(tx, bdp, nodeId, bundledSoftware, restrictionRange);
	}
	
	/**
	 * Given the specified node ID finds the node.
	 */
	public static final SecureCatalogNode findNodeFor( final ModelTransaction tx, final BundledDeliveryPackage bdp, final String nodeId, final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware, final Version bundledPrimaryVersion ) {
		// Dispatches on the prefix. Library lookups ignore the package and the version, while pack
		// lookups use both. An unknown prefix is logged on every call and gives null.
		if( nodeId.startsWith(PREFIX_LIBRARY) ) {
			return findLibraryNodeFor(tx, nodeId, bundledSoftware);
		}
		else if( nodeId.startsWith(PREFIX_PACK) ) {
			return findPackNodeFor(tx, bdp, nodeId, bundledSoftware, bundledPrimaryVersion);
		}
		
		DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no match will be found");
		return null;
	}

	/**
	 * Resolves a pack node for a bundled package. Each pack version that exposes the software is
	 * tried against the versions the package pins or implies, and the last one in iteration order
	 * that yields an installable root wins. A failed pack lookup logs and returns null.
	 */
	private static SecureCatalogNode findPackNodeFor(final ModelTransaction tx, final BundledDeliveryPackage bdp,
			final String nodeId, final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware, final Version containerWsVersion ) {
		int idx = nodeId.indexOf('.', PREFIX_PACK.length()+1);
		String packId = nodeId.substring(PREFIX_PACK.length(), idx );
		String softwareId = nodeId.substring(idx+1);
		
		SoftwarePack p = null;
		try {
			p = tx.getComposite(SoftwarePack.class, packId);
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding pack found", e );
			return null;
		}
		
		if( p == null ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding pack found" );
			return null;
		}
		
		// With no primary version passed, determineBestVersionOf can only use the package's
		// PACK_VERSION metrics. So this is null unless the primary pack is pinned there. It also
		// requires bdp to have a latest version.
		final SoftwarePackVersion eclipseVersion = determineBestVersionOf(bdp.getPrimaryPackID(), null, bdp, tx);
		// Looks for a pinned eclipse-discovery version first, then one required by eclipseVersion.
		// When eclipseVersion is null, only the pinned route is open.
		final SoftwarePackVersion supportedEclipseVersion = getRestrictedEclipseVersion(eclipseVersion, bdp, tx);

		PackExposed pe = new PackExposed();
		for( SoftwarePackVersion v : p.getVersions() ) {
			ExposedSoftware s = v.getExposedSoftwareByID(softwareId);
			if( s != null ) {
				InstallableRoot root;
				// When the primary pack version is unknown, each candidate version stands in for
				// it, so exclusions and the bundled-software match are checked against the
				// candidate itself.
				final SoftwarePackVersion primaryOrCurrent = eclipseVersion != null ? eclipseVersion : v;
				// Without an eclipse-discovery version, the Version overload is used. It matches
				// include ranges against containerWsVersion whatever pack they name, and it never
				// checks exclusions.
				if (supportedEclipseVersion != null)
					root = findBestRootFor(s, primaryOrCurrent, supportedEclipseVersion, bundledSoftware );
				else
					root = findBestRootFor(s, primaryOrCurrent, containerWsVersion, bundledSoftware );
				if( root != null ) {
					// the latest matching version wins
					pe.software = s;
					// Later matches overwrite earlier ones, so the result depends on the order in
					// which p.getVersions() iterates.
					pe.version = v;
					pe.installableRoot = root;
				}
			}
		}
		
		if( pe.software == null ) {
			// Only the first miss for a node ID is logged; later misses for the same ID return
			// null without a warning.
			if( !hasWarned(nodeId) ) {
				setWarned(nodeId);
				DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding software in pack found" );
			}
			return null;
		}
		
		// createNodeFor builds the ID from the version's id and does not know the chosen root, so
		// the root is set afterwards.
		SecureCatalogNode result = createNodeFor(pe.version, pe.software);
		result.setInstallableRoot(pe.installableRoot);
		
		return result;
	}
	
	private static void setWarned(String nodeId) {
		warnedAboutNodes.add(nodeId);
	}
	
	private static boolean hasWarned(String nodeId) {
		return warnedAboutNodes.contains(nodeId);
	}
	
	/**
	 * Creates one node for each exposed software across every version of the pack, each built
	 * against the version that owns it (its parent). When two nodes are equal under
	 * SecureCatalogNode's equality, the set keeps only one of them.
	 */
	public static final Collection<SecureCatalogNode> getPackNodes( SoftwarePack pack ) {
		Set<SecureCatalogNode> nodes = new HashSet<>();
		for( ExposedSoftware s : pack.getAllExposedSoftware() ) {
			nodes.add(createNodeFor((SoftwarePackVersion)s.getParent(), s));
		}
		return nodes;
	}

	/**
	 * Returns an empty mutable set when the version exposes no software.
	 */
	public static final Collection<SecureCatalogNode> getPackVersionNodes( SoftwarePackVersion version ) {
		Set<SecureCatalogNode> nodes = new HashSet<>();
		SoftwarePackVersionExposedSoftware exposedSoftware = version.getExposedSoftware();
		if (exposedSoftware == null || exposedSoftware.getSoftware() == null || exposedSoftware.getSoftware().isEmpty())
			return nodes;
			
		for (ExposedSoftware s : exposedSoftware.getSoftware()) {
			nodes.add(createNodeFor(version, s));
		}
		return nodes;
	}

	/**
	 * Resolves a library node. It loads both the library composite and its versioned software
	 * under the same library id, then takes the first exposed IU whose id matches and whose
	 * catalog availability is non-null. Every failed lookup logs and returns null.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends SecureCatalogSoftwareMeta> SecureCatalogNode findLibraryNodeFor(final ModelTransaction tx, final String nodeId,
			SortedSet<E> bundledSoftware) {
		int idx = nodeId.indexOf('.', PREFIX_LIBRARY.length()+1);
		String lib = nodeId.substring(PREFIX_LIBRARY.length(), idx );
		String softwareId = nodeId.substring(idx+1);
		
		// figure out the best library model for this node
		ThirdPartyLibrary p = null;
		try {
			p = tx.getComposite(ThirdPartyLibrary.class, lib);
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding library found", e );
			return null;
		}
		
		if( p == null ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding library found" );
			return null;
		}
		
		// figure out the best software model for this node
		ThirdPartyLibrarySoftware software = null;
		try {
			// The software model is looked up by the library id, not by the IU id parsed from the
			// node ID.
			software = tx.getVersioned(ThirdPartyLibrarySoftware.class, lib);
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding library software found", e );
			return null;
		}
		if( software == null ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding library software found" );
			return null;
		}
		
		for( ThirdPartyLibrarySoftwareExposedIU e : software.getExposedIU() ) {
			// The first qualifying IU decides the result. Later IUs with the same id, and IUs with
			// no catalog availability, are never used.
			if( e.getId().equals(softwareId) && e.getCatalogAvailable() != null ) {
				// we need to find out if we have  specific version range
				// and we'll only make one match (first match)
				if( bundledSoftware != null && !bundledSoftware.isEmpty() ) {
					Version version = null;
					for( SecureCatalogSoftwareMeta sw : bundledSoftware ) {
						if( sw.getSource().equals(software.getId()) && sw.getId().equals(softwareId) ) {
							version = sw.getVersion();
							break;
						}
					}
					// version was not found, use latest
					if( version == null ) {
						return createNodeFor( p.getVersions().last(), e );
					}
					else {
						// Uses exact Version equality, so 1.0.0 does not match 1.0.0.qualifier.
						for( ThirdPartyLibraryVersion vv : p.getVersions() ) {
							if( vv.getVersion().equals(version) ) {
								return createNodeFor(vv, e);
							}
						}

						// A pinned version the library lacks is logged, and the latest version is
						// used instead.
						DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Requested version {0} for Node {1} was not found on the third party library update site, latest version assumed.", version.toString(), nodeId));
						
						return createNodeFor( p.getVersions().last(), e );
					}
				}
				else {
					return createNodeFor( p.getVersions().last(), e );
				}
			}
		}
		
		DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding software in library found" );
		return null;
	}

	/**
	 * Uses the caller's transaction. Unlike the two-argument overload, it includes IUs with null
	 * catalog availability, and every node is built on the library's last version. A failed lookup
	 * or missing software gives an empty immutable set.
	 */
	public static final Collection<SecureCatalogNode> getLibraryNodes( final ModelTransaction tx, final ThirdPartyLibrary p ) {
		ThirdPartyLibrarySoftware software;
		try {
			software = tx.getVersioned(ThirdPartyLibrarySoftware.class, p.getId());
		}
		catch(Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Missing ThirdPartyLibrarySoftware for " + p.getId() + "; library will not be indexed");
			return Collections.emptySet();
		}
		if( software == null || software.getExposedIU() == null ) {
			DeliveryLog.io().log(Level.WARNING, "Invalid library, no softwware found for " + p.getId() );
			return Collections.emptySet();
		}
		
		List<SecureCatalogNode> result = new ArrayList<>(software.getExposedIU().size());
		for( ThirdPartyLibrarySoftwareExposedIU s : software.getExposedIU() ) {
			result.add(createNodeFor(p.getVersions().last(), s));
		}
		
		return result;
	}

	public static final Collection<SecureCatalogNode> getLibraryNodes( final ThirdPartyLibrary p, final ThirdPartyLibrarySoftware s ) {
		// Skips IUs with no catalog availability. It needs s.getExposedIU() to be non-null,
		// whereas the transaction overload checks for that.
		Set<SecureCatalogNode> nodes = new HashSet<>(s.getExposedIU().size());
		for( ThirdPartyLibrarySoftwareExposedIU e : s.getExposedIU() ) {
			if( e.getCatalogAvailable() != null ) {
				nodes.add(createNodeFor(p.getVersions().last(), e));
			}
		}
		return nodes;
	}

	/**
	 * Builds a pack node whose ID is "pack.<version id>.<software id>". Metadata comes from the
	 * version's "updatesite/node-<software id>/marketplace.xml" when that file exists, otherwise
	 * from generated defaults.
	 */
	public static final SecureCatalogNode createNodeFor( final SoftwarePackVersion packVersion, final ExposedSoftware exposedSoftware ) {
		final SecureCatalogNode sdcNode = new SecureCatalogNode(packVersion, exposedSoftware);
		
		String id = PREFIX_PACK + packVersion.getId() + "." + exposedSoftware.getSoftwareId();
		sdcNode.setId(id);

		Ius entrySet = new Ius();
		// The node carries one IU, its ID plus ".feature.group": "pack.core.tools" becomes
		// "pack.core.tools.feature.group", while an ID that already ends in that suffix is kept as
		// is.
		id = id.endsWith(".feature.group") ? id : id + ".feature.group";
		entrySet.setIu(Collections.singletonList(id));
		sdcNode.setIus(entrySet);

		File nodeXml = packVersion.getContentProvider().getFileFor("updatesite/node-" + exposedSoftware.getSoftwareId() + "/marketplace.xml");
		// A missing path, or one that is not a regular file, skips straight to the defaults.
		if( nodeXml != null && nodeXml.isFile() ){
			try {
				Node storedNode = MarketplaceUtil.readMarketplacefile(nodeXml);

				sdcNode.setBody(storedNode.getBody());
				Categories categories = storedNode.getCategories();
				Categories storedCategories = new Categories();
				// Categories are copied rather than reused so that their ids can be reset to the
				// hash of the lower-cased name, the same scheme getCategories uses. A category
				// with no name gets no id set.
				for( Category c : categories.getCategory()){
					Category someCategory = new Category();
					someCategory.setCount(c.getCount());
					someCategory.setName(c.getName());
					someCategory.setNode(c.getNode());
					someCategory.setUrl(c.getUrl());
					if ( c.getName() != null )
						someCategory.setId(String.valueOf(c.getName().toLowerCase().hashCode() ));
					storedCategories.getCategory().add(someCategory);
				}
				sdcNode.setCategories(storedCategories);

				sdcNode.setChanged(storedNode.getChanged());
				sdcNode.setCompanyname(storedNode.getCompanyname());
				sdcNode.setCreated(storedNode.getCreated());
				sdcNode.setEclipseversion(storedNode.getEclipseversion());
				sdcNode.setFoundationmember(storedNode.getFoundationmember());
				sdcNode.setHomepageurl(storedNode.getHomepageurl());
				sdcNode.setImage(storedNode.getImage());
				sdcNode.setLicense(storedNode.getLicense());
				sdcNode.setName(storedNode.getName());
				sdcNode.setOwner(storedNode.getOwner());
				sdcNode.setPlatforms(storedNode.getPlatforms());
				sdcNode.setScreenshot(storedNode.getScreenshot());
				sdcNode.setShortdescription(storedNode.getShortdescription());
				sdcNode.setStatus(storedNode.getStatus());
				sdcNode.setSupporturl(storedNode.getSupporturl());
				sdcNode.setTags(storedNode.getTags());
				sdcNode.setType(storedNode.getType());
				sdcNode.setUpdateurl(storedNode.getUpdateurl());
				sdcNode.setUrl(storedNode.getUrl());
				sdcNode.setVersion(storedNode.getVersion());

			}catch (Exception e ){
				// A failure partway through leaves the fields copied so far in place. The defaults
				// below apply only if the name is still null.
				DeliveryLog.io().log(Level.WARNING, "Unable to read or process marketplace file: " + nodeXml, e);
			}
		}

		// Defaults apply when there is no file, when reading failed before the name was copied, or
		// when the file gave no name. They use the shared cached category list.
		if( sdcNode.getName() == null) {
			// no node, we get to create our own back story
			sdcNode.setName(exposedSoftware.getName());
			sdcNode.setBody("");
			sdcNode.setOwner("secure delivery center");
			sdcNode.setCompanyname(MessageFormat.format("the {0} pack", packVersion.getBranding().getTitle()));
			sdcNode.setCategories(NodeService.getCategories(null));
				sdcNode.setLicense("delivered via Privavik's SDC");
			sdcNode.setVersion( packVersion.getVersion().toString() );
			sdcNode.setImage(DeliveryURLService.getURLTo(WSType.PORTALEND, "/images/sdc-marketplace.png"));
		}

		return sdcNode;
	}
	
	/**
	 * Builds a library node from the models alone, with ID "library.<version id>.<IU id>". Title
	 * and description come from the IU, falling back to the version's exposed IU. Categories are
	 * the IU's own names plus the library software category, or the shared default list when the
	 * IU has none.
	 */
	public static final SecureCatalogNode createNodeFor( final ThirdPartyLibraryVersion libraryVersion, final ThirdPartyLibrarySoftwareExposedIU iu ) {
		SecureCatalogNode sdcn = new SecureCatalogNode(libraryVersion, iu);
		String id = PREFIX_LIBRARY + libraryVersion.getId() + "." + iu.getId();
		sdcn.setId(id);
		
		sdcn.setName(getTitle(iu, libraryVersion));
		sdcn.setBody(getDescription(iu, libraryVersion));
		sdcn.setOwner("secure delivery center");
		sdcn.setCompanyname(libraryVersion.getTitle());
		sdcn.setCategories(NodeService.getCategories(iu.getCategories()));
		sdcn.setLicense("delivered via Privavik's SDC");
		sdcn.setVersion( libraryVersion.getVersion().toString() );
		// With no IU image, the default portal image is used. Otherwise the URL DeliveryURLService
		// gives for "image/library" on the market endpoint is extended with "/<version id>/<IU
		// id>", for example ".../foo/bar".
		if( iu.getImage() == null )
			sdcn.setImage(DeliveryURLService.getURLTo(WSType.PORTALEND, "/images/sdc-marketplace.png"));
		else {
			String url = DeliveryURLService.getURLTo(WSType.MARKET, "image/library");
			sdcn.setImage(url + "/" + libraryVersion.getId() + "/" + iu.getId());
		}
		
		Ius entrySet = new Ius();
		id = id.endsWith(".feature.group") ? id : id + ".feature.group";
		entrySet.setIu(Collections.singletonList(id));
		sdcn.setIus(entrySet);
		
		return sdcn;
	}
	
	/**
	 * Falls back only when the IU's own title is null or empty, taking the title of the version's
	 * first exposed IU with the same installable unit id. The result can still be null or empty if
	 * none matches.
	 */
	private static String getTitle(ThirdPartyLibrarySoftwareExposedIU iu, ThirdPartyLibraryVersion version){
		String theTitle = iu.getTitle();
		if(theTitle == null || theTitle.length() == 0){
			for(ExposedIU eiu : version.getExposed()){
				if(eiu.getInstallableUnitId().equals(iu.getId())){
					theTitle = eiu.getTitle();
					break;
				}
			}
		}
		return theTitle;
	}
	
	/**
	 * Same fallback rule as getTitle, applied to the description.
	 */
	private static String getDescription(ThirdPartyLibrarySoftwareExposedIU iu, ThirdPartyLibraryVersion version){
		String theDescription = iu.getDescription();
		if(theDescription == null || theDescription.length() == 0){
			for(ExposedIU eiu : version.getExposed()){
				if(eiu.getInstallableUnitId().equals(iu.getId())){
					theDescription = eiu.getDescription();
					break;
				}
			}
		}
		return theDescription;
	}
	
	/**
	 * Determines if the node that is provided is available for the specified
	 * dependancy. Checks the pack and library dependancies. Checks the primary
	 * version and then the actual or implied version range.
	 */
	public static boolean isAvailableFor( BundledDeliveryPackage record, SecureCatalogNode n ) {
		// NO_RESULT placeholders always pass. Any other node fails when the package has no latest
		// version, which is checked before the casts. Node types other than pack and library are
		// rejected. The casts expect the node's parent and exposed item to match its type.
		if (n.getNodeType() == SecureCatalogNodeType.NO_RESULT)
			return true;
		
		if (record.getLatestVersion() == null)
			return false;
		
		switch( n.getNodeType() ) {
		case SOFTWARE_PACK:
			return validatePackNode( record, (SoftwarePackVersion)n.getParent(), (ExposedSoftware)n.getExposedItem() );
		case LIBRARY:
			return validateLibraryNode( record, (ThirdPartyLibraryVersion)n.getParent(), (ThirdPartyLibrarySoftwareExposedIU)n.getExposedItem() );
		default:
			return false;
		}
	}

	/**
	 * Checks that the list of the packs software does not contain this library
	 * node.
	 */
	private static boolean validateLibraryNode( final BundledDeliveryPackage bdp, final ThirdPartyLibraryVersion library, ThirdPartyLibrarySoftwareExposedIU exposedIU ) {
		// Compares only the IU id against "thirdparty" entries, not the library id, so an IU with
		// the same id from any library counts as contained. Entries with a null type or id are
		// skipped, and a null or empty list means the node is available.
		SortedSet<BundledDeliveryPackageVersionSoftware> set = bdp.getLatestVersion().getSoftware();
		if( set == null || set.isEmpty() ) {
			return true;
		}
		
		for( BundledDeliveryPackageVersionSoftware p : set) {
			if( p.getType() == null )
				continue;
			
			if( ! p.getType().equals("thirdparty") )
				continue;

			if( p.getId() == null )
				continue;
			
			if( p.getId().equals(exposedIU.getId()) )
				return false;
		}
		
		return true;
	}
	
	/**
	 * Checks that the list of the packs software does not contain this pack
	 * node.
	 */
	private static boolean validatePackNode( final BundledDeliveryPackage registrant, final SoftwarePackVersion versionedPack, final ExposedSoftware exposedSoftware ) {
		// An entry counts as this node only when all three match: type "exposedsoftware", scope
		// equal to the pack version id, and id equal to the software id. Because the literal is
		// the receiver, a null type never matches.
		SortedSet<BundledDeliveryPackageVersionSoftware> set = registrant.getLatestVersion().getSoftware();
		if( set == null || set.isEmpty() ) {
			return true;
		}
		
		for( BundledDeliveryPackageVersionSoftware p : set) {
			if( ! "exposedsoftware".equals(p.getType()) )
				continue;
	
			if( ! versionedPack.getId().equals(p.getScope()) )
				continue;
			
			if( ! exposedSoftware.getSoftwareId().equals(p.getId()) )
				continue;
			
			return false;
		}
		
		return true;
	}

	/**
	 * Determines the best version of the eclipse-discovery pack for the given
	 * primary pack version.
	 */
	public static SoftwarePackVersion getRestrictedEclipseVersion(SoftwarePackVersion primaryPackVersion, BundledDeliveryPackage bdp, ModelTransaction tc) {
		// Resolves "eclipse-discovery" like any other pack: a version pinned by a metric first,
		// otherwise one required by primaryPackVersion, or null if neither exists.
		return determineBestVersionOf("eclipse-discovery", primaryPackVersion, bdp, tc);
	}

	private static boolean isExcluded( Version version, String packIdToValidate, ExcludeIf e ) {
		// An exclusion without a pack id never applies here; family exclusions are checked by
		// isExcludedByFamily. With a pack id, it excludes only when it names packIdToValidate and
		// its range includes the version.
		if (e.getPackId() == null)
			return false;
		
		if (e.getPackId().equals(packIdToValidate)) {
			if (e.getVersionRange().isIncluded(version))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Based on the registered version and all specified requirements figures out
	 * the best version possible of the specified pack ID. The specifiation may
	 * contain a specific version range. Otherwise, the most up to the date
	 * version will be selected that is also compatible with the requirements
	 * of the implied version.
	 */
	public static SoftwarePackVersion determineBestVersionOf( final String packID, final SoftwarePackVersion primaryPackVersion, BundledDeliveryPackage bdp, ModelTransaction tc ) {
		// Requires bdp to have a latest version. The first PACK_VERSION metric whose id is
		// "<packID>::<version>" pins an exact range; for example, "eclipse-discovery::4.2.0" gives
		// [4.2.0, 4.2.0]. Ids without "::" are skipped, and parseVersion throws on a malformed
		// version.
		SortedSet<BundledDeliveryPackageMetricEntity> set = bdp.getLatestVersion().getMetricEntities();

		VersionRange range = null;
		for( BundledDeliveryPackageMetricEntity ent : set ) {
			if( ! ent.getType().equals("PACK_VERSION") )
				continue;
			
			String[] values = ent.getId().split("::");
			if( values == null || values.length < 2 )
				continue;
			
			if( ! values[0].equals(packID) )
				continue;
			
			Version pv = Version.parseVersion(values[1]);
			range = new VersionRange(pv, true, pv, true);
			break;
		}
		
		// Without a pin, each pack dependency of the primary version is resolved to its highest
		// version in range, and the first whose id equals packID is returned. Dependencies on
		// other packs are still loaded along the way. With no primary version or no requirements,
		// the result is null.
		if( range == null) {
			// check requirements via primary pack version
			if( primaryPackVersion != null ) {
				final SoftwarePackVersionRequirements r = primaryPackVersion.getRequirements();
				if( r != null && r.getPacks() != null ) {
					for( SoftwarePackDependency d : r.getPacks() ) {
						SoftwarePackVersion v = getPackVersion(tc, d.getId(), d.getRange());
						if( v != null && packID.equals(v.getId()) )
							return v;
					}
				}
			}
			
			// we did not find the version specified or implied, bail
			return null;
		}
		
		// A pinned version the pack does not have gives null.
		return getPackVersion( tc, packID, range );
	}

	/**
	 * Given the specified version range, returns the latest version of software
	 * pack specification that matches the given range.
	 */
	private static SoftwarePackVersion getPackVersion(ModelTransaction tc, final String packID,
			final VersionRange range) {
		// Returns the highest version inside the range, and a null range accepts every version.
		// For versions 1.0.0, 1.2.0 and 2.0.0, the range [1.0.0, 1.0.0] gives 1.0.0 and a null
		// range gives 2.0.0. Only a strictly greater version replaces the best, so among equal
		// versions the first is kept. A missing pack gives null, and any exception is rethrown
		// unchecked.
		try {
			SoftwarePack pack = tc.getComposite(SoftwarePack.class, packID);
			SoftwarePackVersion best = null;
			Version bestv = null;
			if( pack != null ) {
				for( SoftwarePackVersion v : pack.getVersions() ) {
					Version ver = v.getVersion();
					if( range != null && ! range.isIncluded(ver) )
						continue;
					
					if( best != null && bestv.compareTo(ver) >= 0 )
						continue;
					
					best = v;
					bestv = ver;
				}
				
				return best;
			}
			
			return best;
		}
		catch( final Exception e ) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Simple structure to return the results that we find.
	 */
	private static final class PackExposed {
		/**
		 * Filled by the findPackNodeFor loops, which set all three fields together, so a null
		 * software means nothing matched.
		 */
		SoftwarePackVersion version;
		ExposedSoftware software;
		public InstallableRoot installableRoot;
	}

	/**
	 * Returns the installable root that the visibility rules allow for supportedEclipseVersion, or
	 * null. A bundled entry whose source is the id of primaryOrCurrentVersion and whose id is the
	 * software id pins the root version.
	 */
	private static InstallableRoot findBestRootFor(final ExposedSoftware software, final SoftwarePackVersion primaryOrCurrentVersion, final SoftwarePackVersion supportedEclipseVersion,
			final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware) {
		InstallableRoot matchedRoot = null;
		SecureCatalogSoftwareMeta versionedSoftware = null;
		if(bundledSoftware != null){
			for(SecureCatalogSoftwareMeta ii : bundledSoftware){
				if(ii.getSource().equals(primaryOrCurrentVersion.getId()) && ii.getId().equals(software.getSoftwareId())){
					// we *may* have an early exit here
					versionedSoftware = ii;
					break;
				}
			}
		}
		
		/*
		 *  Iterate over the list of visibilities. The pack version that we can work with is the supported version
		 *  while the version that we're looking for is the primary version. 
		 */
		l: for( Visibility visibility : software.getVisibilities() ) {
			// A visibility without include rules can never match.
			if( visibility.getIncludeIfs() == null )
				continue;
			
			for( IncludeIf include : visibility.getIncludeIfs() ) {
				if( include.getExcludeIfs() != null ) {
					for( ExcludeIf e : include.getExcludeIfs() ) {
						// Any exclusion, by family or by pack and range, abandons the rest of this
						// visibility's includes. A root already matched by an earlier include
						// stays matched.
						if( isExcludedByFamily(primaryOrCurrentVersion.getFamily(), e) || isExcluded(primaryOrCurrentVersion.getVersion(), primaryOrCurrentVersion.getId(), e) )
							continue l;
					}
				}
				
				// An include applies only when it names the eclipse-discovery version's id and its
				// range contains that version.
				if( supportedEclipseVersion.getId().equals(include.getPackId()) && include.getVersionRange().isIncluded(supportedEclipseVersion.getVersion()) ) {
					// we have a match by pack
					String rootID = visibility.getRootId();
					for( InstallableRoot r : software.getInstallableRoots() ) {
						if( rootID.equals(r.getId()) ) {
							// The condition reduces to: an entry was found and its version is not
							// Version.emptyVersion (0.0.0). Then only a root with the same id and
							// exactly that version is taken. Otherwise the first root with the id
							// replaces the match only if it is higher. For example, root "a" 1.0.0
							// in one visibility and root "b" 2.0.0 in another yield "b".
							if(versionedSoftware != null && (versionedSoftware ==null || !Version.emptyVersion.equals(versionedSoftware.getVersion()))){
								if(r.getVersion().compareTo(versionedSoftware.getVersion()) == 0){
									matchedRoot = r;
									break;
								}
							}else {
								if( matchedRoot == null || r.getVersion().compareTo(matchedRoot.getVersion()) > 0 )
									matchedRoot = r;
								break;
							}
						}
					}
				}
			}
		}
		
		return matchedRoot;
	}
	
	private static boolean isExcludedByFamily( String family, ExcludeIf excludeIf ) {
		//prevent false positives from null families
		if(family==null || excludeIf.getFamily()==null)
			return false;
		
		return excludeIf.getFamily().equals(family);
	}
	
	/**
	 * Opens its own transaction and unlocks it in every case. A failure logs and returns the nodes
	 * gathered so far. Library nodes here include IUs with null catalog availability.
	 */
	public static Set<SecureCatalogNode> getAllNodes() {
		final Set<SecureCatalogNode> result = new HashSet<>();
		ModelTransaction tx = new ModelTransaction();
		try {
			final List<SoftwarePack> packs = tx.getAllComposites(SoftwarePack.class);
			for( SoftwarePack p : packs ) {
				result.addAll( getPackNodes(p) );
			}
			
			final List<ThirdPartyLibrary> libraries = tx.getAllComposites(ThirdPartyLibrary.class);
			for( ThirdPartyLibrary p : libraries ) {
				result.addAll( getLibraryNodes(tx, p) );
			}
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Can not index", e);
		}
		finally{
			tx.unlock();
		}
		return result;
	}
	
	/**
	 * Builds one SecureCatalogNodeVersions per node ID, listing the versions that node appears in.
	 * Pack nodes come first, where packs with no exposed software are skipped, then library nodes.
	 * Because the map is copied after the unlock, a failure still returns the partial result.
	 */
	public static Set<SecureCatalogNodeVersions> getAllNodeVersions() {
		final Set<SecureCatalogNodeVersions> result = new HashSet<>();
		final Map<String,SecureCatalogNodeVersions> nodeVersions = new HashMap<>();
		ModelTransaction tx = new ModelTransaction();
		try {
			final List<SoftwarePack> packs = tx.getAllComposites(SoftwarePack.class);

			HashMap<SoftwarePack, Collection<SecureCatalogNode>> packNodes = new HashMap<SoftwarePack, Collection<SecureCatalogNode>>();
			
			for( SoftwarePack p : packs ) {
				// get all the nodes
				Collection<SecureCatalogNode> nodes = NodeService.getPackNodes(p);
				if(nodes.isEmpty())
					continue;
				
				packNodes.put(p, nodes);
				for(SecureCatalogNode node : nodes){
					SecureCatalogNodeVersions nodeVersion = nodeVersions.get(node.getId());
					if(nodeVersion == null){
						nodeVersion = new SecureCatalogNodeVersions(node.getId(), p.getId(), SecureCatalogNodeType.SOFTWARE_PACK);
						nodeVersions.put(node.getId(), nodeVersion);
					}
				}
			}
			
			// Marks a version on a node when that version exposes software whose id matches the
			// software part of the node's ID.
			for(SoftwarePack p : packNodes.keySet()){
				// go through the versions
				// then through the exposed software
				// and mark what versions each of the nodes have
				for(SoftwarePackVersion version : p.getVersions()){
					SoftwarePackVersionExposedSoftware exposedSoftware = version.getExposedSoftware();
					if(exposedSoftware != null){
						for(ExposedSoftware software : exposedSoftware.getSoftware()){
							for(SecureCatalogNode node : packNodes.get(p)){
								// Takes the text after the pack id as the software id, so
								// "pack.core.tools" gives "tools". Only the first node with that
								// id gets the version.
								final int idx = node.getId().indexOf('.', PREFIX_PACK.length()+1);
								String softwareId = node.getId().substring( idx+1);
								if(softwareId.equals(software.getSoftwareId())){
									nodeVersions.get(node.getId()).addVersion(version.getVersion());
									break;
								}
							}
						}
					}
				}
			}
			
			
			final List<ThirdPartyLibrary> libraries = tx.getAllComposites(ThirdPartyLibrary.class);
			for( ThirdPartyLibrary p : libraries ) {
				getCatalogNodeVersionsForLibrary(nodeVersions, p, getLibraryNodes(tx, p));
			}
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Can not index", e);
		}
		finally{
			tx.unlock();
		}
		result.addAll(nodeVersions.values());
		return result;
	}

	
	/**
	 * First adds an entry for each node missing from the map; existing entries, even pack ones,
	 * are kept. Then every library version is added to every node, whether or not that version
	 * exposes the IU.
	 */
	public static void getCatalogNodeVersionsForLibrary(final Map<String,SecureCatalogNodeVersions> nodeVersions, final ThirdPartyLibrary p, final Collection<SecureCatalogNode> libraryNodes){
		// for every library, create a node if it's not already created
		// and add all the versions for that node
		for(SecureCatalogNode node : libraryNodes){
			SecureCatalogNodeVersions nodeVersion = nodeVersions.get(node.getId());
			if(nodeVersion == null){
				nodeVersion = new SecureCatalogNodeVersions(node.getId(), p.getId(), SecureCatalogNodeType.LIBRARY);
				nodeVersions.put(node.getId(), nodeVersion);
			}
		}
		
		// now put in all the versions
		for(ThirdPartyLibraryVersion version : p.getVersions()){
			// add each version to every node id 
			// might be an ok assumption
			for(SecureCatalogNode node : libraryNodes){
				nodeVersions.get(node.getId()).addVersion(version.getVersion());
			}
		}
	}

	/**
	 * Returns the website marketplace node for the requested specified node if possible.
	 */
	public static SecureCatalogNode findNodeFor(final ModelTransaction tx, final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware, final String nodeId, final Version versionRestriction ) {
		// Variant without a bundled package. Pack IDs are matched against versionRestriction
		// directly, while library lookups work as in the other overload.
		if( nodeId.startsWith(PREFIX_LIBRARY) ) {
			return findLibraryNodeFor(tx, nodeId, bundledSoftware);
		}
		else if( nodeId.startsWith(PREFIX_PACK) ) {
			return findPackNodeFor(tx, bundledSoftware, nodeId, versionRestriction);
		}
		
		DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no match will be found");
		return null;
	}

	/**
	 * Each pack version is checked against itself, without resolving eclipse-discovery and without
	 * exclusions. Every miss is logged. versionRestriction must be non-null.
	 */
	private static SecureCatalogNode findPackNodeFor(final ModelTransaction tx, final SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware,
			final String nodeId, final Version versionRestriction) {
		int idx = nodeId.indexOf('.', PREFIX_PACK.length()+1);
		String packId = nodeId.substring(PREFIX_PACK.length(), idx );
		String softwareId = nodeId.substring(idx+1);
		
		SoftwarePack p = null;
		try {
			p = tx.getComposite(SoftwarePack.class, packId);
		}
		catch( final Exception e ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding pack found", e );
			return null;
		}
		
		if( p == null ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding pack found" );
			return null;
		}
		
		// remove build qualifieds, we're only interested in major/minor/patch
		Version size = new Version(versionRestriction.getMajor(), versionRestriction.getMinor(), versionRestriction.getMicro());
		
		PackExposed pe = new PackExposed();
		for( SoftwarePackVersion v : p.getVersions() ) {
			ExposedSoftware s = v.getExposedSoftwareByID(softwareId);
			if( s != null ) {
				// Later matches overwrite earlier ones, so the last matching version in iteration
				// order wins.
				InstallableRoot root = findBestRootFor(s, v, size, bundledSoftware );
				if( root != null ) {
					pe.software = s;
					pe.version = v;
					pe.installableRoot = root;
				}
			}
		}
		
		if( pe.software == null ) {
			DeliveryLog.io().log(Level.WARNING, "Unexpected node ID being looked up: " + nodeId + "; no corresponding software in pack found" );
			return null;
		}
		
		SecureCatalogNode result = createNodeFor(pe.version, pe.software);
		result.setInstallableRoot(pe.installableRoot);
		
		return result;
	}

	/**
	 * Matches include ranges against a plain version, whatever pack they name, and never checks
	 * exclusions. In the pinned branch there is no break, so the last root with the id and the
	 * pinned version is kept. Otherwise the first root with the id counts, and the higher version
	 * wins.
	 */
	private static InstallableRoot findBestRootFor(ExposedSoftware software,
			SoftwarePackVersion primaryOrCurrentVersion, Version size,
			SortedSet<? extends SecureCatalogSoftwareMeta> bundledSoftware) {
		InstallableRoot matchedRoot = null;
		SecureCatalogSoftwareMeta versionedSoftware = null;
		if(bundledSoftware != null){
			for(SecureCatalogSoftwareMeta ii : bundledSoftware){
				if(ii.getSource().equals(primaryOrCurrentVersion.getId()) && ii.getId().equals(software.getSoftwareId())){
					// we *may* have an early exit here
					versionedSoftware = ii;
					break;
				}
			}
		}
		
		/*
		 *  Iterate over the list of visibilities and match each include range
		 *  against the given version.
		 */
		for( Visibility visibility : software.getVisibilities() ) {
			if( visibility.getIncludeIfs() == null )
				continue;
			
			for( IncludeIf include : visibility.getIncludeIfs() ) {
				// The include's pack id is not compared, so a range from any pack that contains
				// the version selects this visibility's root.
				if( include.getVersionRange().isIncluded(size) ) {
					// we have a match by pack
					String rootID = visibility.getRootId();
					for( InstallableRoot r : software.getInstallableRoots() ) {
						if( rootID.equals(r.getId()) ) {
							if(versionedSoftware != null && (versionedSoftware ==null || !Version.emptyVersion.equals(versionedSoftware.getVersion()))){
								if(r.getVersion().compareTo(versionedSoftware.getVersion()) == 0){
									matchedRoot = r;
								}
							}else {
								if( matchedRoot == null || r.getVersion().compareTo(matchedRoot.getVersion()) > 0 )
									matchedRoot = r;
								break;
							}
						}
					}
				}
			}
		}
		
		return matchedRoot;
	}


}
