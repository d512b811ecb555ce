/*
 * Converts a Realm's catalog content and navigation tree into a Castor-mapped XML model rooted at
 * a Pulse object. It marshals that model to a caller's Writer and writes each referenced icon as a
 * file into an images directory. A single lazily initialized instance holds the Castor context
 * plus per-export state: the Pulse model, a path-to-id map for catalog targets, the next free id
 * and the set of icon names already written. Each public export sets up that state, builds the
 * model, marshals it and clears it again. Inside the catalog part, assign nodes must be built
 * before the software and blueprint nodes whose catalog tags look up their ids. Nested create
 * methods append to the sets they are handed and report progress through child SubMonitors.
 */
package com.privavik.pulse2.tools.catalog;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.model.ExcludedLicense;
import com.privavik.pulse2.model.ExtendedProperty;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.ImpliedSoftware;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.Visibility;
import com.privavik.pulse2.tools.catalog.model.AccountFolder;
import com.privavik.pulse2.tools.catalog.model.AssignNode;
import com.privavik.pulse2.tools.catalog.model.BlueprintCatalogFolder;
import com.privavik.pulse2.tools.catalog.model.BlueprintNode;
import com.privavik.pulse2.tools.catalog.model.BrowserFolder;
import com.privavik.pulse2.tools.catalog.model.CatalogXML;
import com.privavik.pulse2.tools.catalog.model.CategoryXML;
import com.privavik.pulse2.tools.catalog.model.CustomFolder;
import com.privavik.pulse2.tools.catalog.model.ExcludedLicenseXML;
import com.privavik.pulse2.tools.catalog.model.ExternalInfo;
import com.privavik.pulse2.tools.catalog.model.GroupNode;
import com.privavik.pulse2.tools.catalog.model.GroupsFolder;
import com.privavik.pulse2.tools.catalog.model.ImpliedSoftwareXML;
import com.privavik.pulse2.tools.catalog.model.MyProfilesFolder;
import com.privavik.pulse2.tools.catalog.model.NotificationsFolder;
import com.privavik.pulse2.tools.catalog.model.OptionalNode;
import com.privavik.pulse2.tools.catalog.model.ProductInfo;
import com.privavik.pulse2.tools.catalog.model.PropertyXML;
import com.privavik.pulse2.tools.catalog.model.Pulse;
import com.privavik.pulse2.tools.catalog.model.RequiredNode;
import com.privavik.pulse2.tools.catalog.model.SharedWithYouFolder;
import com.privavik.pulse2.tools.catalog.model.SoftwareCatalogFolder;
import com.privavik.pulse2.tools.catalog.model.SoftwareNode;
import com.privavik.pulse2.tools.catalog.model.UpdateSiteXML;
import com.privavik.pulse2.tools.catalog.model.VisibilityXML;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.ModelContext;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Callers obtain the exporter through getInstance and then call one of the three public export
 * methods, each of which sets up and clears its own per-export state.
 */
public class CatalogExport {

	/**
	 * Created when the class loads, but its Castor mapping is loaded only on the first getInstance
	 * call, so constructing it does no I/O.
	 */
	private static CatalogExport INSTANCE = new CatalogExport();

	/**
	 * Values written to a catalog folder's style attribute: FLAT_STYLE for the *_FLAT catalog
	 * types and TREE_STYLE for the *_TREE ones.
	 */
	private static final String FLAT_STYLE = "flat";
	private static final String TREE_STYLE = "tree";
	/**
	 * Names of the child elements looked up under the root of an item's MetaData document to
	 * produce its summary and details text.
	 */
	private static final String SUMMARY_ELEMENT = "summary";
	private static final String DETAILS_ELEMENT = "details";

	/**
	 * Characters that end the usable part of an icon name in getLegalImageName; everything up to
	 * the last of them is cut off before the name becomes a file name under imagesHome. The
	 * backslash is escaped once for Java, so the set holds ten characters.
	 */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|=";

	/**
	 * Built once by initialize and reused for every export; each marshalModel call creates a fresh
	 * Marshaller from it.
	 */
	private XMLContext xmlContext;

	/**
	 * Root of the model being filled; it is set only between initializeExporter and resetExporter,
	 * and every create method appends into sets reached from it.
	 */
	private Pulse pulse;
	/**
	 * Maps a catalog path, as built by buildPath, to the numeric target id assigned by
	 * getCatalogTarget; createCatalogXMLModel reads it and throws on a path that is not yet
	 * present.
	 */
	private Map<String, Integer> catalogPathToId;
	/**
	 * Next id handed out by getCatalogTarget; it restarts at 1 for each export, so ids are unique
	 * only within one exported document.
	 */
	private int availableId;
	/**
	 * Directory that writeImageToFile places icon files in; each public export method sets it
	 * before the model is built.
	 */
	private File imagesHome;
	/**
	 * Icon names already written during the current export, so an icon shared by several items is
	 * written once; when two different icons reduce to the same name, only the first one seen is
	 * written.
	 */
	private Set<String> writtenImages;

	/**
	 * Guards the one-time Castor setup in getInstance.
	 */
	private boolean hasBeenInitialized = false;

	/**
	 * Private so that getInstance is the only way to obtain the exporter.
	 */
	private CatalogExport() {
	}

	/**
	 * Returns the shared exporter, loading the Castor mapping on the first call. The flag is set
	 * only after initialize returns, so if loading the mapping throws, the next call tries again.
	 */
	public static CatalogExport getInstance() throws Exception {
		if (!INSTANCE.hasBeenInitialized) {
			INSTANCE.initialize();
			INSTANCE.hasBeenInitialized = true;
		}

		return INSTANCE;
	}

	/**
	 * Loads the Castor mapping from the URL the activator supplies, using this class's class
	 * loader so the mapped model classes resolve, and registers it on a new XMLContext. The indent
	 * property makes every marshalled document pretty-printed.
	 */
	private void initialize() throws Exception {
		Mapping mapping = new Mapping(getClass().getClassLoader());
		mapping.loadMapping(CatalogToolsActivator.getDefault().getMarshallingMappingURL());
		xmlContext = new XMLContext();
		xmlContext.addMapping(mapping);

		xmlContext.setProperty("org.exolab.castor.indent", true);
	}

	/**
	 * Creates fresh per-export state: a new Pulse root, an empty path-to-id map with ids starting
	 * at 1, and an empty written-icon set. It must run before any create method, since they all
	 * dereference these fields.
	 */
	private void initializeExporter() {
		pulse = new Pulse();
		pulse.initialize();

		catalogPathToId = new HashMap<>();
		availableId = 1;

		writtenImages = new HashSet<>();
	}

	/**
	 * Drops the per-export state after marshalling so the model and maps can be collected;
	 * imagesHome keeps its value and is overwritten by the next export.
	 */
	private void resetExporter() {
		pulse = null;
		catalogPathToId = null;
		availableId = 0;

		writtenImages = null;
	}

	/**
	 * Writes one document holding both the catalog content and the navigation tree. Progress has
	 * three top-level units: setup, model building with marshalling, and cleanup. The finer work
	 * inside model building and marshalling is reported through their own child monitors.
	 */
	public void exportCatalogAndNavigationTree(Realm realm, Writer writer, File imagesHome, IProgressMonitor monitor) throws Exception {
		this.imagesHome = imagesHome;

		SubMonitor subMonitor = SubMonitor.convert(monitor, "Exporting", 3);

		initializeExporter();
		subMonitor.internalWorked(1);

		createFullMarshallingModel(realm, subMonitor);
		marshalModel(writer, subMonitor);
		subMonitor.internalWorked(1);

		resetExporter();
		subMonitor.internalWorked(1);
	}

	/**
	 * Same three-step flow as exportCatalogAndNavigationTree, but builds only update sites,
	 * catalog assignments, software and blueprints, and adds nothing to the navigation-folder sets
	 * of the Pulse root.
	 */
	public void exportCatalog(Realm realm, Writer writer, File imagesHome, IProgressMonitor monitor) throws Exception {
		this.imagesHome = imagesHome;

		SubMonitor subMonitor = SubMonitor.convert(monitor, "Exporting", 3);

		initializeExporter();
		subMonitor.internalWorked(1);

		createCatalogMarshallingModel(realm, subMonitor);
		marshalModel(writer, subMonitor);
		subMonitor.internalWorked(1);

		resetExporter();
		subMonitor.internalWorked(1);
	}

	/**
	 * Same flow, building only the navigation folders. No catalog target ids are registered here,
	 * and none of the navigation builders look them up.
	 */
	public void exportNavigationTree(Realm realm, Writer writer, File imagesHome, IProgressMonitor monitor) throws Exception {
		this.imagesHome = imagesHome;

		SubMonitor subMonitor = SubMonitor.convert(monitor, "Exporting", 3);

		initializeExporter();
		subMonitor.internalWorked(1);

		createNavigationTreeMarshallingModel(realm, subMonitor);
		marshalModel(writer, subMonitor);
		subMonitor.internalWorked(1);

		resetExporter();
		subMonitor.internalWorked(1);
	}

	/**
	 * Builds both halves under a three-unit child monitor. The halves share the Pulse root and the
	 * written-icon set, so an icon used both by an item and by a folder is written only once.
	 */
	private void createFullMarshallingModel(Realm realm, SubMonitor monitorSrc) throws Exception {
		SubMonitor subMonitor = monitorSrc.newChild(3);
		subMonitor.internalWorked(1);

		createCatalogMarshallingModel(realm, subMonitor);
		subMonitor.internalWorked(1);

		createNavigationTreeMarshallingModel(realm, subMonitor);
		subMonitor.internalWorked(1);
	}

	/**
	 * Fills the catalog half of the Pulse root in a fixed order: update sites, then one assign
	 * node per catalog, then software, then blueprints. Assign nodes must come before software and
	 * blueprints. Creating an assign node registers its catalog path in catalogPathToId, and
	 * createCatalogXMLModel throws IllegalStateException for any category whose catalog path is
	 * not yet registered.
	 */
	private void createCatalogMarshallingModel(Realm realm, SubMonitor monitorSrc) throws Exception {
		// A realm without an update site set yields an empty set, so the site loop is skipped and
		// adds 0 to the monitor size.
		Set<RealmUpdateSite> realmSites = realm.getUpdateSites() == null ? new HashSet<RealmUpdateSite>() : realm.getUpdateSites().getUpdateSites();
		List<RealmCatalog> realmCatalogs = retrieveRealmCatalogs(realm);
		Set<RealmSoftware> realmSoftware =  realm.getSoftware();
		Set<RealmBlueprint> realmBlueprints =  realm.getBlueprints();

		// One unit per site, catalog, software item and blueprint, plus one at the start and one
		// at the end. For example, 2 sites, 1 catalog, 3 software items and no blueprints give
		// 2+1+3+0+2 = 8 units.
		SubMonitor subMonitor = monitorSrc.newChild(realmSites.size() + realmCatalogs.size() + realmSoftware.size() + realmBlueprints.size() +2);
		subMonitor.internalWorked(1);

		for (RealmUpdateSite site : realmSites) {
			createUpdateSiteModel(site, pulse.getUpdatesites());
			subMonitor.internalWorked(1);
		}

		for (RealmCatalog catalog : realmCatalogs) {
			createAssignNodeModel(catalog, pulse.getAssignnodes());
			subMonitor.internalWorked(1);
		}

		for (RealmSoftware software : realmSoftware) {
			// Catalog groups are not exported as top-level software nodes; they only appear nested
			// as group nodes under the blueprints that require them. The unit is still reported so
			// the count stays in step with realmSoftware.size().
			if (!software.isCatalogGroup()) {
				createSoftwareNodeModel(software, pulse.getSoftwarenodes(), subMonitor);
			}
			subMonitor.internalWorked(1);
		}

		for (RealmBlueprint blueprint : realmBlueprints) {
			createBlueprintNodeModel(blueprint, pulse.getBlueprintnodes(), subMonitor);
			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts one blueprint into a BlueprintNode and adds it to the given set, then fills in its
	 * nested update sites, catalog tags and requirement nodes. Summary and details come from the
	 * blueprint's metadata, or from the wrapped blueprint's metadata when this is a customized
	 * blueprint.
	 */
	private void createBlueprintNodeModel(RealmBlueprint realmBlueprint, Set<BlueprintNode> savedBlueprintNodes, SubMonitor monitorSrc) {
		BlueprintNode blueprintNode = new BlueprintNode();
		blueprintNode.initialize();
		blueprintNode.setId(realmBlueprint.getCatalogID());
		blueprintNode.setName(realmBlueprint.getTitle());
		blueprintNode.setProvider(realmBlueprint.getProvider());
		blueprintNode.setAudience(realmBlueprint.getAudience());
		blueprintNode.setLicense(realmBlueprint.getLicense());
		blueprintNode.setFreelance(realmBlueprint.requiresFreelance());
		blueprintNode.setDescription(realmBlueprint.getDescription());
		blueprintNode.setSummary(getSummary(realmBlueprint));
		blueprintNode.setDetails(getDetails(realmBlueprint));
		blueprintNode.setProgramgroup(realmBlueprint.getProgramGroupName());
		blueprintNode.setWorkspace(realmBlueprint.getWorkspaceName());
		blueprintNode.setPublicversion(realmBlueprint.getPublicVersion());

		// The icon name is reduced to its part after the last illegal character. That same reduced
		// name becomes both the icon attribute and the file name, which keeps the two in step.
		// Unlike the folder builders, this path requires a non-null icon.
		String iconName = getLegalImageName(realmBlueprint.getIcon().getName());
		blueprintNode.setIcon(iconName);
		writeImageToFile(iconName, realmBlueprint.getIcon());

		// External info is attached only for a positive epic id; zero or a negative id leaves the
		// node without it.
		if (realmBlueprint.getEpicID() > 0) {
			ExternalInfo ninesNode = new ExternalInfo();
			ninesNode.setSrc("epic");
			ninesNode.setId(realmBlueprint.getEpicID());
			blueprintNode.setExternalinfo(ninesNode);
		}
		// A product element is added only when a product id is set, and it carries the id together
		// with its bundle.
		if (realmBlueprint.getProductID() != null) {
			ProductInfo productNode = new ProductInfo();
			productNode.setId(realmBlueprint.getProductID());
			productNode.setBundle(realmBlueprint.getProductBundle());
			blueprintNode.setProduct(productNode);
		}

		blueprintNode.setRequiredpulserange(realmBlueprint.getRequiredPulseVersionRange());
		// Boolean flags are passed as the string "true" or as null, so a false flag leaves the
		// value unset rather than writing "false".
		blueprintNode.setBypassfreelanceenforcement( (realmBlueprint.bypassFreelanceEnforcement() ? "true" : null));
		blueprintNode.setDynamic((realmBlueprint.isDynamic() ? "true" : null));
		blueprintNode.setFilter(realmBlueprint.getFilter());

		// Folder ids are joined with "::" in the set's iteration order, so {"f1","f2"} becomes
		// "f1::f2". A null or empty set leaves the attribute unset. The hasWritten flag places the
		// separator only between entries.
		Set<String> groups = realmBlueprint.getFolderIds();
		if (groups != null && !groups.isEmpty()) {
			StringBuffer groupList = new StringBuffer();
			boolean hasWritten = false;

			for (String group : groups) {
				if (hasWritten) {
					groupList.append("::");
				}

				groupList.append(group);
				hasWritten = true;
			}

			blueprintNode.setFolders(groupList.toString());
		}
		// Initial extra software ids use the same "::" join; a single id "sw1" gives just "sw1".
		Set<String> initialExtraSoftware = realmBlueprint.getInitialExtraSoftwareIds();
		if(initialExtraSoftware!=null && !initialExtraSoftware.isEmpty()){
			StringBuffer swList = new StringBuffer();
			boolean hasWritten=false;
			for(String sw:initialExtraSoftware) {
				if(hasWritten){
					swList.append("::");
				}
				swList.append(sw);
				hasWritten=true;
			}
			blueprintNode.setInitialextrasoftware(swList.toString());
		}

		// Each excluded license keeps its id and namespace. The range is copied only when it is
		// non-empty, so an empty range string is left unset instead of being written as an empty
		// value.
		Set<ExcludedLicense> exclusions = realmBlueprint.getExcludedLicenses();
		if (exclusions != null) {
			Set<ExcludedLicenseXML> marshalledExclusions = blueprintNode.getExcludedlicenses();

			Iterator<ExcludedLicense> exIter = exclusions.iterator();
			while (exIter.hasNext()) {
				ExcludedLicense exclusion = exIter.next();

				ExcludedLicenseXML marshalledExclusion = new ExcludedLicenseXML();
				marshalledExclusion.setId(exclusion.getId());
				marshalledExclusion.setNamespace(exclusion.getNamespace());
				String range = exclusion.getRange();
				if (range != null && range.length() > 0) {
					marshalledExclusion.setRange(exclusion.getRange());
				}

				marshalledExclusions.add(marshalledExclusion);
			}
		}

		// Blueprint properties are a plain key-value map, and each entry becomes one PropertyXML.
		// Unlike software properties, no extension source is recorded.
		Map<String, String> properties = realmBlueprint.getProperties();
		if (properties != null) {
			Set<PropertyXML> marshalledProperties = blueprintNode.getProperties();

			Set<String> keys = properties.keySet();
			Iterator<String> keyIter = keys.iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();

				PropertyXML marshalledProperty = new PropertyXML();
				marshalledProperty.setKey(key);
				marshalledProperty.setValue(properties.get(key));

				marshalledProperties.add(marshalledProperty);
			}
		}

		savedBlueprintNodes.add(blueprintNode);

		RealmUpdateSiteSet additionalSites = realmBlueprint.getAdditionalUpdateSites();
		Set<RealmCategory> categories = realmBlueprint.getCategories();
		Set<RealmBlueprintRequiredCapability> requiredCapabilities = realmBlueprint.getAllRequiredCapabilities();

		// This child monitor is sized like the parent's: one unit per additional site, category
		// and required capability, plus two; a null additional-site set counts as 0. getCategories
		// and getAllRequiredCapabilities are used without null checks, so both must return sets.
		SubMonitor subMonitor = monitorSrc.newChild((additionalSites == null ? 0 : additionalSites.getUpdateSites().size()) + categories.size() + requiredCapabilities.size() + 2);
		subMonitor.internalWorked(1);

		if (additionalSites != null) {
			Set<RealmUpdateSite> realmSites = additionalSites.getUpdateSites();

			for (RealmUpdateSite site : realmSites) {
				createUpdateSiteModel(site, blueprintNode.getUpdatesites());
				subMonitor.internalWorked(1);
			}
		}

		for (RealmCategory category : categories) {
			createCatalogXMLModel(category, blueprintNode.getCatalogs());
			subMonitor.internalWorked(1);
		}

		// Each requirement is handled in one of three ways. With no related software, it becomes
		// an inline SoftwareNode carrying name, range, namespace and filter. With related software
		// that is a catalog group, it becomes a full GroupNode with its own requirements.
		// Otherwise, it becomes a SoftwareNode holding only the software id, the same id that
		// top-level software nodes use.
		for (RealmBlueprintRequiredCapability requirement : requiredCapabilities) {
			if (requirement.getRelatedSoftware() == null) {
				SoftwareNode softwareNode = new SoftwareNode();
				softwareNode.setName(requirement.getName());
				softwareNode.setRange(requirement.getRange());
				softwareNode.setNamespace(requirement.getNamespace());
				softwareNode.setFilter(requirement.getFilter());

				blueprintNode.getSoftwarenodes().add(softwareNode);
			} else {
				RealmSoftware requiredSoftware = requirement.getRelatedSoftware();

				if (requiredSoftware.isCatalogGroup()) {
					// Group nodes are nested here rather than exported at the top level, so a
					// group required by two blueprints is written once under each of them.
					createGroupNodeModel(requiredSoftware, blueprintNode.getGroupnodes(), subMonitor);
				} else {
					SoftwareNode softwareNode = new SoftwareNode();
					softwareNode.setId(requiredSoftware.getSoftwareId());

					blueprintNode.getSoftwarenodes().add(softwareNode);
				}
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts a catalog group into a GroupNode with the same descriptive fields as a software
	 * node. It then adds one optional or required node per capability.
	 */
	private void createGroupNodeModel(RealmSoftware realmGroup, Set<GroupNode> savedGroupNodes, SubMonitor monitorSrc) {
		GroupNode groupNode = new GroupNode();
		groupNode.initialize();

		// The id keeps only what follows the first "::": "cat::grp1" becomes "grp1" and "a::b::c"
		// becomes "b::c". An id without the separator is used unchanged.
		String groupIdRaw = realmGroup.getSoftwareId();
		int separator = groupIdRaw.indexOf("::");
		if (separator > -1) {
			groupIdRaw = groupIdRaw.substring(separator + 2);
		}

		groupNode.setId(groupIdRaw);

		groupNode.setName(realmGroup.getTitle());
		groupNode.setProvider(realmGroup.getProvider());
		groupNode.setAudience(realmGroup.getAudience());
		groupNode.setLicense(realmGroup.getLicense());
		groupNode.setFreelance(realmGroup.requiresFreelance());
		groupNode.setDescription(realmGroup.getDescription());
		groupNode.setSummary(getSummary(realmGroup));
		groupNode.setDetails(getDetails(realmGroup));

		String iconName = getLegalImageName(realmGroup.getIcon().getName());

		groupNode.setIcon(iconName);
		writeImageToFile(iconName, realmGroup.getIcon());

		if (realmGroup.getEpicID() > 0) {
			ExternalInfo ninesNode = new ExternalInfo();
			ninesNode.setSrc("epic");
			ninesNode.setId(realmGroup.getEpicID());
			groupNode.setExternalinfo(ninesNode);
		}

		savedGroupNodes.add(groupNode);

		Set<RealmSoftwareRequiredCapability> requiredCapabilities = realmGroup.getRequiredCapabilities();

		// One unit per capability, plus one before the loop and one after it.
		SubMonitor subMonitor = monitorSrc.newChild(requiredCapabilities.size()+2);
		subMonitor.internalWorked(1);

		Iterator<RealmSoftwareRequiredCapability> iterator = requiredCapabilities.iterator();
		while (iterator.hasNext()) {
			RealmSoftwareRequiredCapability requiredCapability = iterator.next();

			// Capabilities flagged optional go into optionalnodes and all others into
			// requirednodes. Both kinds keep name, range, namespace and filter.
			if (requiredCapability.isOptional()) {
				createOptionalNodeModel(requiredCapability, groupNode.getOptionalnodes());
			} else {
				createRequiredNodeModel(requiredCapability, groupNode.getRequirednodes());
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts one non-group software item into a SoftwareNode, including its exclusions, implied
	 * software and exported properties, and adds it to the given set. It then fills in required
	 * capabilities, additional update sites and catalog tags.
	 */
	private void createSoftwareNodeModel(RealmSoftware realmSoftware, Set<SoftwareNode> savedSoftwareNodes, SubMonitor monitorSrc) {
		SoftwareNode softwareNode = new SoftwareNode();
		softwareNode.initialize();
		softwareNode.setId(realmSoftware.getSoftwareId());
		softwareNode.setName(realmSoftware.getTitle());
		softwareNode.setProvider(realmSoftware.getProvider());
		softwareNode.setAudience(realmSoftware.getAudience());
		softwareNode.setLicense(realmSoftware.getLicense());
		softwareNode.setFreelance(realmSoftware.requiresFreelance());
		softwareNode.setDescription(realmSoftware.getDescription());
		softwareNode.setSummary(getSummary(realmSoftware));
		softwareNode.setDetails(getDetails(realmSoftware));

		String iconName = getLegalImageName(realmSoftware.getIcon().getName());

		softwareNode.setIcon(iconName);
		writeImageToFile(iconName, realmSoftware.getIcon());

		if (realmSoftware.getEpicID() > 0) {
			ExternalInfo ninesNode = new ExternalInfo();
			ninesNode.setSrc("epic");
			ninesNode.setId(realmSoftware.getEpicID());
			softwareNode.setExternalinfo(ninesNode);
		}

		softwareNode.setRequiredpulserange(realmSoftware.getRequiredPulseVersionRange());

		Set<ExcludedLicense> exclusions = realmSoftware.getExcludedLicenses();
		if (exclusions != null) {
			Set<ExcludedLicenseXML> marshalledExclusions =
					softwareNode.getExcludedlicenses();

			Iterator<ExcludedLicense> exIter = exclusions.iterator();
			while (exIter.hasNext()) {
				ExcludedLicense exclusion = exIter.next();

				ExcludedLicenseXML marshalledExclusion = new ExcludedLicenseXML();
				marshalledExclusion.setId(exclusion.getId());
				marshalledExclusion.setNamespace(exclusion.getNamespace());
				String range = exclusion.getRange();
				if (range != null && range.length() > 0) {
					marshalledExclusion.setRange(exclusion.getRange());
				}

				marshalledExclusions.add(marshalledExclusion);
			}
		}

		// Only the id of each implied software item is exported.
		Set<ImpliedSoftware> implications = realmSoftware.getImpliedSoftware();
		if (implications != null) {
			Set<ImpliedSoftwareXML> marshalledImpliedNodes =
					softwareNode.getImpliedsoftware();

			Iterator<ImpliedSoftware> impliedIter = implications.iterator();
			while (impliedIter.hasNext()) {
				ImpliedSoftware implied = impliedIter.next();

				ImpliedSoftwareXML marshalledImplication = new ImpliedSoftwareXML();
				marshalledImplication.setId(implied.getId());

				marshalledImpliedNodes.add(marshalledImplication);
			}
		}

		// Exported properties also record their extension source, which the map-based blueprint
		// properties lack.
		Set<ExtendedProperty> exportingProperties = realmSoftware.getPropertiesForExport();
		if (exportingProperties != null) {
			Set<PropertyXML> marshalledProperties = softwareNode.getProperties();

			Iterator<ExtendedProperty> propIter = exportingProperties.iterator();
			while (propIter.hasNext()) {
				ExtendedProperty property = propIter.next();

				PropertyXML marshalledProperty = new PropertyXML();
				marshalledProperty.setKey(property.getKey());
				marshalledProperty.setValue(property.getValue());
				marshalledProperty.setExtensionsource(property.getSource());

				marshalledProperties.add(marshalledProperty);
			}
		}

		savedSoftwareNodes.add(softwareNode);

		Set<RealmSoftwareRequiredCapability> requiredCapabilities = realmSoftware.getRequiredCapabilities();
		RealmUpdateSiteSet additionalSites = realmSoftware.getAdditionalUpdateSites();
		Set<RealmCategory> categories = realmSoftware.getCategories();

		// Sized as required capabilities plus additional sites plus categories plus two.
		// processRequiredCapabilities reports one unit per capability on this same monitor, and
		// the loops below use up the rest.
		SubMonitor subMonitor = monitorSrc.newChild(requiredCapabilities.size() + (additionalSites == null ? 0 : additionalSites
				.getUpdateSites().size()) + categories.size()+2);
		subMonitor.internalWorked(1);

		processRequiredCapabilities(realmSoftware, softwareNode, subMonitor);

		if (additionalSites != null) {
			Set<RealmUpdateSite> realmSites = additionalSites.getUpdateSites();

			for (RealmUpdateSite site : realmSites) {
				createUpdateSiteModel(site, softwareNode.getUpdatesites());
				subMonitor.internalWorked(1);
			}
		}

		for (RealmCategory category : categories) {
			createCatalogXMLModel(category, softwareNode.getCatalogs());
			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Builds a catalog tag that points at a registered catalog target. The path of the category's
	 * catalog is rebuilt with buildPath and looked up in catalogPathToId. The id is there only if
	 * createAssignNodeModel ran for a catalog with that path earlier in this export.
	 */
	private void createCatalogXMLModel(RealmCategory realmCategory, Set<CatalogXML> savedCatalogNodes) {
		CatalogXML catalogNode = new CatalogXML();
		String path = buildPath(realmCategory.getCatalog());

		Integer targetId = catalogPathToId.get(path);
		if (targetId == null) {
			// Stops the export rather than writing a tag with no valid target.
			throw new IllegalStateException(
					"All paths must be processed before usage in a catalog tag: "
							+ path + " was not");
		}
		catalogNode.setTarget(targetId);

		catalogNode.setCategory(realmCategory.getTitle());

		// Extension sources are joined with "::"; a null or empty set leaves the attribute unset.
		Set<String> sources = realmCategory.getExtensionSources();
		if (sources != null && sources.size() > 0) {
			boolean hasWritten = false;
			StringBuffer groupList = new StringBuffer();

			for (String source : sources) {
				if (hasWritten) {
					groupList.append("::");
				}

				groupList.append(source);
				hasWritten = true;
			}

			catalogNode.setExtensionsource(groupList.toString());
		}

		savedCatalogNodes.add(catalogNode);
	}

	/**
	 * Splits a software item's capabilities into optional and required nodes. It fetches the
	 * capability set again from realmSoftware and reports progress directly on the monitor it is
	 * given, without creating a child.
	 */
	private void processRequiredCapabilities(RealmSoftware realmSoftware, SoftwareNode softwareNode, SubMonitor monitorSrc) {
		Set<RealmSoftwareRequiredCapability> requiredCapabilities = realmSoftware.getRequiredCapabilities();
		Iterator<RealmSoftwareRequiredCapability> iterator = requiredCapabilities.iterator();
		while (iterator.hasNext()) {
			RealmSoftwareRequiredCapability requiredCapability = iterator.next();

			if (requiredCapability.isOptional()) {
				createOptionalNodeModel(requiredCapability, softwareNode.getOptionalnodes());
			} else {
				createRequiredNodeModel(requiredCapability, softwareNode.getRequirednodes());
			}

			monitorSrc.internalWorked(1);
		}
	}

	/**
	 * The id is the capability name with any trailing ".feature.group" cut off by unmakep2Name.
	 * When isp2Name finds no such suffix, feature is set to "false"; with the suffix, feature
	 * stays unset. For example, "org.x.feature.group" gives id "org.x" and no feature value, while
	 * "org.x" gives id "org.x" and feature "false".
	 */
	private void createRequiredNodeModel(RealmSoftwareRequiredCapability realmRequired, Set<RequiredNode> savedRequiredNodes) {
		RequiredNode requiredNode = new RequiredNode();
		requiredNode.setId(unmakep2Name(realmRequired.getName()));
		requiredNode.setRange(realmRequired.getRange());
		requiredNode.setNamespace(realmRequired.getNamespace());
		requiredNode.setFilter(realmRequired.getFilter());
		if (!isp2Name(realmRequired.getName())) {
			requiredNode.setFeature(Boolean.toString(false));
		}

		savedRequiredNodes.add(requiredNode);
	}

	/**
	 * Same mapping as createRequiredNodeModel, but into an OptionalNode.
	 */
	private void createOptionalNodeModel(RealmSoftwareRequiredCapability realmOptional, Set<OptionalNode> savedOptionalNodes) {
		OptionalNode optionalNode = new OptionalNode();
		optionalNode.setId(unmakep2Name(realmOptional.getName()));
		optionalNode.setRange(realmOptional.getRange());
		optionalNode.setNamespace(realmOptional.getNamespace());
		optionalNode.setFilter(realmOptional.getFilter());
		if (!isp2Name(realmOptional.getName())) {
			optionalNode.setFeature(Boolean.toString(false));
		}

		savedOptionalNodes.add(optionalNode);
	}

	/**
	 * Registers the catalog's path and records the id assigned to it, so later catalog tags that
	 * use the same path resolve to the same target.
	 */
	private void createAssignNodeModel(RealmCatalog realmCatalog, Set<AssignNode> savedAssignNodes) {
		AssignNode assignNode = new AssignNode();

		String path = buildPath(realmCatalog);
		assignNode.setPath(path);

		assignNode.setCatalogtarget(getCatalogTarget(path));

		savedAssignNodes.add(assignNode);
	}

	/**
	 * The site's URI is written in unencoded string form via URIUtil, together with its name and
	 * whether it is shown publicly.
	 */
	private void createUpdateSiteModel(RealmUpdateSite realmSite, Set<UpdateSiteXML> savedUpdateSites) {
		UpdateSiteXML updateSite = new UpdateSiteXML();
		updateSite.setName(realmSite.getName());
		updateSite.setUrl(URIUtil.toUnencodedString(realmSite.getUpdateSite().getURI()));
		updateSite.setShownPublicly(realmSite.isPubliclyShown());

		savedUpdateSites.add(updateSite);
	}

	/**
	 * Walks the children of the realm's navigation root and dispatches each one, by folder type,
	 * into the matching Pulse set. Account, browser and custom folders recurse into their own
	 * children, and catalog folders nest their categories. Unlisted folder types are skipped but
	 * still count one progress unit. So are catalog folders whose catalog type is neither a
	 * blueprint type nor a software type.
	 */
	private void createNavigationTreeMarshallingModel(Realm realm, SubMonitor monitorSrc) {
		Set<NavigationFolder> rootChildren = realm.getNavigationRoot().getChildren();

		SubMonitor subMonitor = monitorSrc.newChild(rootChildren.size() +2);
		subMonitor.internalWorked(1);

		for (NavigationFolder folder : rootChildren) {
			NavigationFolderType navResType = folder.getType();

			if (navResType == NavigationFolderType.ACCOUNT) {
				createAccountTypeModel(folder, pulse.getAccounts(), subMonitor);
			} else if (navResType == NavigationFolderType.BROWSER) {
				createBrowserTypeModel(folder, pulse.getBrowsers(), subMonitor);
			} else if (navResType == NavigationFolderType.CUSTOM) {
				createCustomTypeModel(folder, pulse.getCustoms(), subMonitor);
			} else if (navResType == NavigationFolderType.GROUPS) {
				// since groups does not support progress monitors, it's not
				// passed in
				createGroupsTypeModel(folder, pulse.getGroups());
			} else if (navResType == NavigationFolderType.MYPROFILES) {
				// neither do myprofiles and notifications
				createMyProfilesTypeModel(folder, pulse.getMyprofiles());
			} else if (navResType == NavigationFolderType.NOTIFICATIONS) {
				createNotificationsTypeModel(folder, pulse.getNotifications());
			} else if (navResType == NavigationFolderType.SHAREDWITHYOU) {
				createSharedWithYouTypeModel(folder, pulse.getSharedwithyous());
			} else if (navResType == NavigationFolderType.CATALOG) {
				// A catalog folder must have a catalog; its type picks between the blueprint and
				// the software catalog builder.
				RealmCatalogType catType = folder.getCatalog().getType();

				if (catType == RealmCatalogType.BLUEPRINTS_FLAT || catType == RealmCatalogType.BLUEPRINTS_TREE) {
					createBlueprintCatalogTypeModel(folder, pulse.getBlueprintcatalogs());
				} else if (catType == RealmCatalogType.SOFTWARE_FLAT || catType == RealmCatalogType.SOFTWARE_TREE) {
					createSoftwareCatalogTypeModel(folder, pulse.getSoftwarecatalogs());
				}
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts an account folder and recurses into its children. An account folder accepts only
	 * browser, custom, groups and notifications children; any other child type is left out of the
	 * output.
	 */
	private void createAccountTypeModel(NavigationFolder realmAccFolder, Set<AccountFolder> savedAccFolders,
			SubMonitor monitorSrc) {
		AccountFolder accFolder = new AccountFolder();
		accFolder.initialize();

		accFolder.setId(realmAccFolder.getFolderId());
		accFolder.setName(realmAccFolder.getName());
		accFolder.setOrder(realmAccFolder.getOrderIndex());
		accFolder.setDoNotExpand(realmAccFolder.isDoNotExpandFolder());
		accFolder.setSummary(realmAccFolder.getDescription());

		// A folder without an icon gets no icon attribute, and no file is written for it.
		RealmIcon icon = realmAccFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			accFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		// A null visibility leaves the folder without a visibility element. Otherwise, blueprint
		// ids and software ids are each joined with "::", so {"b1","b2"} becomes "b1::b2". An
		// empty or null id set leaves that attribute unset, while the element itself is still
		// added.
		Visibility visibility = realmAccFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			accFolder.setVisibility(visibilityXML);
		}

		savedAccFolders.add(accFolder);

		// Nested folders go into the account's own sets. The child monitor is passed down so that
		// each nested builder makes its own child from it.
		Set<NavigationFolder> realmAccFolderChildren = realmAccFolder.getChildren();

		SubMonitor subMonitor = monitorSrc.newChild(realmAccFolderChildren.size()+2);
		subMonitor.internalWorked(1);

		for (NavigationFolder folder : realmAccFolderChildren) {
			NavigationFolderType accFolderNavResType = folder.getType();

			if (accFolderNavResType == NavigationFolderType.BROWSER) {
				createBrowserTypeModel(folder, accFolder.getBrowsers(), subMonitor);
			} else if (accFolderNavResType == NavigationFolderType.CUSTOM) {
				createCustomTypeModel(folder, accFolder.getCustoms(), subMonitor);
			} else if (accFolderNavResType == NavigationFolderType.GROUPS) {
				createGroupsTypeModel(folder, accFolder.getGroups());
			} else if (accFolderNavResType == NavigationFolderType.NOTIFICATIONS) {
				createNotificationsTypeModel(folder, accFolder.getNotifications());
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts a browser folder, also copying its url and its store-root and software-root flags.
	 * It recurses into children of every type the root accepts, including further browser folders.
	 */
	private void createBrowserTypeModel(NavigationFolder realmBwsFolder,
			Set<BrowserFolder> savedBwsFolders, SubMonitor monitorSrc) {
		BrowserFolder bwsFolder = new BrowserFolder();
		bwsFolder.initialize();

		bwsFolder.setId(realmBwsFolder.getFolderId());
		bwsFolder.setName(realmBwsFolder.getName());
		bwsFolder.setOrder(realmBwsFolder.getOrderIndex());
		bwsFolder.setDoNotExpand(realmBwsFolder.isDoNotExpandFolder());
		bwsFolder.setSummary(realmBwsFolder.getDescription());
		bwsFolder.setUrl(realmBwsFolder.getUrl());
		bwsFolder.setStoreRoot(realmBwsFolder.isStoreRoot());
		bwsFolder.setSoftwareRoot(realmBwsFolder.isSoftwareRoot());

		RealmIcon icon = realmBwsFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			bwsFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmBwsFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			bwsFolder.setVisibility(visibilityXML);
		}

		savedBwsFolders.add(bwsFolder);

		// Sized as the number of children plus two; each child counts one unit whatever its type,
		// even when it is skipped.
		SubMonitor subMonitor = monitorSrc.newChild(realmBwsFolder.getChildren().size()+2);
		subMonitor.internalWorked(1);

		for (NavigationFolder folder : realmBwsFolder.getChildren()) {
			NavigationFolderType bwsFolderNavResType = folder.getType();

			if (bwsFolderNavResType == NavigationFolderType.ACCOUNT) {
				createAccountTypeModel(folder, bwsFolder.getAccounts(), subMonitor);
			} else if (bwsFolderNavResType == NavigationFolderType.BROWSER) {
				createBrowserTypeModel(folder, bwsFolder.getBrowsers(), subMonitor);
			} else if (bwsFolderNavResType == NavigationFolderType.CUSTOM) {
				createCustomTypeModel(folder, bwsFolder.getCustoms(), subMonitor);
			} else if (bwsFolderNavResType == NavigationFolderType.GROUPS) {
				createGroupsTypeModel(folder, bwsFolder.getGroups());
			} else if (bwsFolderNavResType == NavigationFolderType.MYPROFILES) {
				createMyProfilesTypeModel(folder, bwsFolder.getMyprofiles());
			} else if (bwsFolderNavResType == NavigationFolderType.NOTIFICATIONS) {
				createNotificationsTypeModel(folder, bwsFolder.getNotifications());
			} else if (bwsFolderNavResType == NavigationFolderType.SHAREDWITHYOU) {
				createSharedWithYouTypeModel(folder, bwsFolder.getSharedwithyous());
			} else if (bwsFolderNavResType == NavigationFolderType.CATALOG) {
				RealmCatalogType catType = folder.getCatalog().getType();

				if (catType == RealmCatalogType.BLUEPRINTS_FLAT || catType == RealmCatalogType.BLUEPRINTS_TREE) {
					createBlueprintCatalogTypeModel(folder, bwsFolder.getBlueprintcatalogs());
				} else if (catType == RealmCatalogType.SOFTWARE_FLAT || catType == RealmCatalogType.SOFTWARE_TREE) {
					createSoftwareCatalogTypeModel(folder, bwsFolder.getSoftwarecatalogs());
				}
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts a custom folder, carrying its custom type id, and recurses into its children the
	 * same way as a browser folder.
	 */
	private void createCustomTypeModel(NavigationFolder realmCstFolder, Set<CustomFolder> savedCstFolders, SubMonitor monitorSrc) {
		CustomFolder cstFolder = new CustomFolder();
		cstFolder.initialize();

		cstFolder.setId(realmCstFolder.getFolderId());
		cstFolder.setName(realmCstFolder.getName());
		cstFolder.setOrder(realmCstFolder.getOrderIndex());
		cstFolder.setDoNotExpand(realmCstFolder.isDoNotExpandFolder());
		cstFolder.setSummary(realmCstFolder.getDescription());
		cstFolder.setCustomTypeId(realmCstFolder.getCustomTypeId());

		RealmIcon icon = realmCstFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			cstFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmCstFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			cstFolder.setVisibility(visibilityXML);
		}

		savedCstFolders.add(cstFolder);

		SubMonitor subMonitor = monitorSrc.newChild(realmCstFolder.getChildren().size()+2);
		subMonitor.internalWorked(1);

		for (NavigationFolder folder : realmCstFolder.getChildren()) {
			NavigationFolderType cstFolderNavResType = folder.getType();

			if (cstFolderNavResType == NavigationFolderType.ACCOUNT) {
				createAccountTypeModel(folder, cstFolder.getAccounts(), subMonitor);
			} else if (cstFolderNavResType == NavigationFolderType.BROWSER) {
				createBrowserTypeModel(folder, cstFolder.getBrowsers(), subMonitor);
			} else if (cstFolderNavResType == NavigationFolderType.CUSTOM) {
				createCustomTypeModel(folder, cstFolder.getCustoms(), subMonitor);
			} else if (cstFolderNavResType == NavigationFolderType.GROUPS) {
				createGroupsTypeModel(folder, cstFolder.getGroups());
			} else if (cstFolderNavResType == NavigationFolderType.MYPROFILES) {
				createMyProfilesTypeModel(folder, cstFolder.getMyprofiles());
			} else if (cstFolderNavResType == NavigationFolderType.NOTIFICATIONS) {
				createNotificationsTypeModel(folder, cstFolder.getNotifications());
			} else if (cstFolderNavResType == NavigationFolderType.SHAREDWITHYOU) {
				createSharedWithYouTypeModel(folder, cstFolder.getSharedwithyous());
			} else if (cstFolderNavResType == NavigationFolderType.CATALOG) {
				RealmCatalogType catType = folder.getCatalog().getType();

				if (catType == RealmCatalogType.BLUEPRINTS_FLAT || catType == RealmCatalogType.BLUEPRINTS_TREE) {
					createBlueprintCatalogTypeModel(folder, cstFolder.getBlueprintcatalogs());
				} else if (catType == RealmCatalogType.SOFTWARE_FLAT || catType == RealmCatalogType.SOFTWARE_TREE) {
					createSoftwareCatalogTypeModel(folder, cstFolder.getSoftwarecatalogs());
				}
			}

			subMonitor.internalWorked(1);
		}

		subMonitor.internalWorked(1);
	}

	/**
	 * Converts a blueprint catalog folder and nests its category tree. The dispatchers only send
	 * BLUEPRINTS_FLAT and BLUEPRINTS_TREE catalogs here, so for those calls the style always ends
	 * as flat or tree.
	 */
	private void createBlueprintCatalogTypeModel(NavigationFolder realmCatFolder,
			Set<BlueprintCatalogFolder> savedCatsFolder) {
		BlueprintCatalogFolder catFolder = new BlueprintCatalogFolder();
		catFolder.initialize();

		catFolder.setId(realmCatFolder.getFolderId());
		catFolder.setName(realmCatFolder.getName());
		catFolder.setOrder(realmCatFolder.getOrderIndex());
		catFolder.setDoNotExpand(realmCatFolder.isDoNotExpandFolder());
		catFolder.setSummary(realmCatFolder.getDescription());

		RealmIcon icon = realmCatFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			catFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		String catFolderStyle = null;

		RealmCatalog cat = realmCatFolder.getCatalog();

		if (cat.getType() == RealmCatalogType.BLUEPRINTS_FLAT) {
			catFolderStyle = FLAT_STYLE;
		} else if (cat.getType() == RealmCatalogType.BLUEPRINTS_TREE) {
			catFolderStyle = TREE_STYLE;
		}

		catFolder.setStyle(catFolderStyle);

		Visibility visibility = realmCatFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			catFolder.setVisibility(visibilityXML);
		}

		savedCatsFolder.add(catFolder);

		// Each top-level category is converted recursively by createCategoryModel; category
		// nesting reports no progress.
		Iterator<RealmCategory> iterator = cat.getCategories().iterator();
		while (iterator.hasNext()) {
			RealmCategory realmCategory = iterator.next();

			createCategoryModel(realmCategory, catFolder.getCategories());
		}
	}

	/**
	 * Mirror of createBlueprintCatalogTypeModel for SOFTWARE_FLAT and SOFTWARE_TREE catalogs,
	 * writing into software catalog folders.
	 */
	private void createSoftwareCatalogTypeModel(NavigationFolder realmCatFolder,
			Set<SoftwareCatalogFolder> savedCatsFolder) {
		SoftwareCatalogFolder catFolder = new SoftwareCatalogFolder();
		catFolder.initialize();

		catFolder.setId(realmCatFolder.getFolderId());
		catFolder.setName(realmCatFolder.getName());
		catFolder.setOrder(realmCatFolder.getOrderIndex());
		catFolder.setDoNotExpand(realmCatFolder.isDoNotExpandFolder());
		catFolder.setSummary(realmCatFolder.getDescription());

		RealmIcon icon = realmCatFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			catFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		String catFolderStyle = null;

		RealmCatalog cat = realmCatFolder.getCatalog();

		if (cat.getType() == RealmCatalogType.SOFTWARE_FLAT) {
			catFolderStyle = FLAT_STYLE;
		} else if (cat.getType() == RealmCatalogType.SOFTWARE_TREE) {
			catFolderStyle = TREE_STYLE;
		}

		catFolder.setStyle(catFolderStyle);

		Visibility visibility = realmCatFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			catFolder.setVisibility(visibilityXML);
		}

		savedCatsFolder.add(catFolder);

		Iterator<RealmCategory> iterator = cat.getCategories().iterator();
		while (iterator.hasNext()) {
			RealmCategory realmCategory = iterator.next();

			createCategoryModel(realmCategory, catFolder.getCategories());
		}
	}

	/**
	 * Converts a category and, depth first, all of its child categories into nested CategoryXML
	 * elements, using the title as name and the description as summary. Recursion ends at
	 * categories with no children, so getChildCategories must return a set, possibly empty, rather
	 * than null.
	 */
	private void createCategoryModel(RealmCategory realmCategory,
			Set<CategoryXML> savedCategories) {
		CategoryXML categoryXML = new CategoryXML();
		categoryXML.initialize();

		categoryXML.setName(realmCategory.getTitle());
		categoryXML.setSummary(realmCategory.getDescription());

		savedCategories.add(categoryXML);

		Iterator<RealmCategory> iterator = realmCategory
				.getChildCategories().iterator();
		while (iterator.hasNext()) {
			RealmCategory child = iterator.next();

			createCategoryModel(child, categoryXML.getCategories());
		}
	}

	/**
	 * Groups folders are leaves. The builder copies the common folder fields, icon and visibility,
	 * but never reads children.
	 */
	private void createGroupsTypeModel(NavigationFolder realmGrpFolder,
			Set<GroupsFolder> savedGrpFolders) {
		GroupsFolder grpFolder = new GroupsFolder();

		grpFolder.setId(realmGrpFolder.getFolderId());
		grpFolder.setName(realmGrpFolder.getName());
		grpFolder.setOrder(realmGrpFolder.getOrderIndex());
		grpFolder.setDoNotExpand(realmGrpFolder.isDoNotExpandFolder());
		grpFolder.setSummary(realmGrpFolder.getDescription());

		RealmIcon icon = realmGrpFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			grpFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmGrpFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			grpFolder.setVisibility(visibilityXML);
		}

		savedGrpFolders.add(grpFolder);
	}

	/**
	 * My-profiles folders are leaves like groups folders, and they also carry the folder url.
	 */
	private void createMyProfilesTypeModel(NavigationFolder realmMPFolder,
			Set<MyProfilesFolder> savedMPFolders) {
		MyProfilesFolder mpFolder = new MyProfilesFolder();

		mpFolder.setId(realmMPFolder.getFolderId());
		mpFolder.setName(realmMPFolder.getName());
		mpFolder.setOrder(realmMPFolder.getOrderIndex());
		mpFolder.setDoNotExpand(realmMPFolder.isDoNotExpandFolder());
		mpFolder.setSummary(realmMPFolder.getDescription());
		mpFolder.setUrl(realmMPFolder.getUrl());

		RealmIcon icon = realmMPFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			mpFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmMPFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			mpFolder.setVisibility(visibilityXML);
		}

		savedMPFolders.add(mpFolder);
	}

	/**
	 * Notifications folders are leaves holding the common folder fields, icon and visibility.
	 */
	private void createNotificationsTypeModel(NavigationFolder realmNoteFolder,
			Set<NotificationsFolder> savedNoteFolders) {
		NotificationsFolder noteFolder = new NotificationsFolder();

		noteFolder.setId(realmNoteFolder.getFolderId());
		noteFolder.setName(realmNoteFolder.getName());
		noteFolder.setOrder(realmNoteFolder.getOrderIndex());
		noteFolder.setDoNotExpand(realmNoteFolder.isDoNotExpandFolder());
		noteFolder.setSummary(realmNoteFolder.getDescription());

		RealmIcon icon = realmNoteFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			noteFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmNoteFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			noteFolder.setVisibility(visibilityXML);
		}

		savedNoteFolders.add(noteFolder);
	}

	/**
	 * Shared-with-you folders are leaves holding the common folder fields, icon and visibility.
	 */
	private void createSharedWithYouTypeModel(NavigationFolder realmSWYFolder,
			Set<SharedWithYouFolder> savedSWYFolders) {
		SharedWithYouFolder swyFolder = new SharedWithYouFolder();

		swyFolder.setId(realmSWYFolder.getFolderId());
		swyFolder.setName(realmSWYFolder.getName());
		swyFolder.setOrder(realmSWYFolder.getOrderIndex());
		swyFolder.setDoNotExpand(realmSWYFolder.isDoNotExpandFolder());
		swyFolder.setSummary(realmSWYFolder.getDescription());

		RealmIcon icon = realmSWYFolder.getIcon();
		if (icon != null) {
			String iconName = getLegalImageName(icon.getName());

			swyFolder.setIcon(iconName);
			writeImageToFile(iconName, icon);
		}

		Visibility visibility = realmSWYFolder.getVisibility();
		if (visibility != null) {
			VisibilityXML visibilityXML = new VisibilityXML();

			Set<String> visProdIds = visibility.getBlueprintIds();
			if (visProdIds != null && !visProdIds.isEmpty()) {
				StringBuffer visibleProds = new StringBuffer();
				boolean hasWritten = false;

				for (String prodId : visProdIds) {
					if (hasWritten) {
						visibleProds.append("::");
					}

					visibleProds.append(prodId);
					hasWritten = true;
				}

				visibilityXML.setBlueprints(visibleProds.toString());
			}

			Set<String> visSwIds = visibility.getSoftwareIds();
			if (visSwIds != null && !visSwIds.isEmpty()) {
				StringBuffer visibleSw = new StringBuffer();
				boolean hasWritten = false;

				for (String softwareId : visSwIds) {
					if (hasWritten) {
						visibleSw.append("::");
					}

					visibleSw.append(softwareId);
					hasWritten = true;
				}

				visibilityXML.setSoftware(visibleSw.toString());
			}

			swyFolder.setVisibility(visibilityXML);
		}

		savedSWYFolders.add(swyFolder);
	}

	/**
	 * Retrieve RealmCatalogs from a Realm.
	 *
	 * @param realm
	 *            to search through
	 * @return all RealmCatalogs found, or a List of size 0
	 * @throws Exception
	 *             if executing "getRealmCatalogsForRealm" in an unmanaged
	 *             model context fails
	 */
	private List<RealmCatalog> retrieveRealmCatalogs(Realm realm) throws Exception {
		// The named query runs with the realm id as its single argument. Each returned object is
		// cast to RealmCatalog, so a result of any other type raises ClassCastException.
		Object[] rawRealmCats = ModelContext
				.createUnManagedModelContext().execute(Realm.class,
						"getRealmCatalogsForRealm",
						new String[] { realm.getRealmId() }).getAllObjects();
		List<RealmCatalog> parsedRealmCats = new ArrayList<>();

		if (rawRealmCats != null) {
			for (int i = 0; i < rawRealmCats.length; i++) {
				parsedRealmCats.add((RealmCatalog) rawRealmCats[i]);
			}

			return parsedRealmCats;
		} else {
			return parsedRealmCats;
		}
	}

	/**
	 * Assigns ids in first-seen order starting at 1. With paths "A", then "A::B", then "A" again,
	 * the results are 1, 2 and 1, and availableId ends at 3.
	 */
	private int getCatalogTarget(String path) {
		if (!catalogPathToId.containsKey(path)) {
			catalogPathToId.put(path, availableId);
			availableId++;
		}

		return catalogPathToId.get(path).intValue();
	}

	/**
	 * Because the path starts at the catalog's parent folder, two catalogs under the same folder
	 * share one path and therefore one target id.
	 */
	private String buildPath(RealmCatalog catalog) {
		StringBuilder sb = new StringBuilder();
		NavigationFolder parent = catalog.getParent();
		// the Catalog itself is NOT included in the Catalog target
		addToPath(parent, sb);

		return sb.toString();
	}

	/**
	 * Prepends folder ids while walking up the parent folders until it reaches ROOT, which is not
	 * included. For root > A > B, starting at B gives "B", then "A::B", and the root ends the
	 * walk. A catalog directly under the root gets the empty path. The walk relies on each
	 * folder's parent chain reaching a ROOT folder.
	 */
	private void addToPath(NavigationFolder folder, StringBuilder path) {
		if (folder.getType() == NavigationFolderType.ROOT) {
			return;
		}

		if (path.length() > 0) {
			path.insert(0, "::");
		}
		path.insert(0, folder.getFolderId());

		addToPath(folder.getParentFolder(), path);
	}

	/**
	 * Summary text comes straight from the software's own metadata.
	 */
	private String getSummary(RealmSoftware realmSoftware) {
		MetaData data = realmSoftware.getDataXML();

		return getSummaryText(data);
	}

	/**
	 * For a customized blueprint, the summary comes from the blueprint it wraps. The customized
	 * blueprint's own metadata is read first and then replaced.
	 */
	private String getSummary(IRealmBlueprint realmBlueprint) {
		MetaData data = realmBlueprint.getDataXML();

		if (realmBlueprint instanceof RealmCustomizedBlueprint) {
			data = ((RealmCustomizedBlueprint) realmBlueprint).getBlueprint()
					.getDataXML();
		}

		return getSummaryText(data);
	}

	/**
	 * Finds the first summary child under the metadata root and returns null when there is none.
	 * If the summary element has children according to MaynstallElements, each one is serialized
	 * as markup and concatenated; otherwise its plain text is used. Runs of tabs, newlines,
	 * carriage returns and spaces then collapse to one space and the ends are trimmed, so "
	 * Fast\n\t tool " becomes "Fast tool".
	 */
	static String getSummaryText(MetaData data) {
		Document summaryContainer = data.asDocument();
		Element root = summaryContainer.getDocumentElement();
		Element sumElement = MaynstallElements.findFirstChild(root, SUMMARY_ELEMENT);

		if (sumElement == null) {
			return null;
		}

		StringBuffer summary = new StringBuffer();
		MaynstallElements children = new MaynstallElements(
				sumElement.getChildNodes());

		if (children.getLength() != 0) {
			Iterator iter = children.iterator();

			while (iter.hasNext()) {
				// Each entry from the iterator is cast to Element, so the iteration must yield
				// only elements.
				Element child = (Element) iter.next();
				summary.append(MaynstallElements
						.getElementAsString(child));
			}
		} else {
			summary.append(MaynstallElements.extractText(sumElement));
		}

		String preProcessedSummary = summary.toString();
		return preProcessedSummary.replaceAll("[\t\n\r ]+", " ").trim();
	}

	/**
	 * Details are read the same way as summaries, from the software's metadata.
	 */
	private String getDetails(RealmSoftware realmSoftware) {
		MetaData data = realmSoftware.getDataXML();

		return getDetailsText(data);
	}

	/**
	 * Customized blueprints take their details from the wrapped blueprint, just as getSummary
	 * does.
	 */
	private String getDetails(IRealmBlueprint realmBlueprint) {
		MetaData data = realmBlueprint.getDataXML();

		if (realmBlueprint instanceof RealmCustomizedBlueprint) {
			data = ((RealmCustomizedBlueprint) realmBlueprint).getBlueprint()
					.getDataXML();
		}

		return getDetailsText(data);
	}

	/**
	 * Applies the same extraction as getSummaryText to the first details child: markup of child
	 * elements or plain text, with whitespace collapsed and trimmed, and null when there is no
	 * details element.
	 */
	static String getDetailsText(MetaData data) {
		Document detailsContainer = data.asDocument();
		Element root = detailsContainer.getDocumentElement();
		Element detailElement = MaynstallElements.findFirstChild(root, DETAILS_ELEMENT);

		if (detailElement == null) {
			return null;
		}

		StringBuffer detail = new StringBuffer();
		MaynstallElements children = new MaynstallElements(
				detailElement.getChildNodes());

		if (children.getLength() != 0) {
			Iterator iter = children.iterator();

			while (iter.hasNext()) {
				Element child = (Element) iter.next();
				detail.append(MaynstallElements
						.getElementAsString(child));
			}
		} else {
			detail.append(MaynstallElements.extractText(detailElement));
		}

		String preProcessedSummary = detail.toString();
		return preProcessedSummary.replaceAll("[\t\n\r ]+", " ").trim();
	}

	/**
	 * Cuts the name at the last ".feature.group", so "org.x.feature.group" becomes "org.x". A name
	 * without that suffix, or with it at index 0, is returned unchanged.
	 */
	private String unmakep2Name(String recomposedNamespace) {
		int index = recomposedNamespace.lastIndexOf(".feature.group");

		if (index < 1) {
			return recomposedNamespace;
		}

		return recomposedNamespace.substring(0, index);
	}

	/**
	 * True when ".feature.group" occurs at an index above 1. For "org.x.feature.group" the index
	 * is 5, giving true; "org.x" gives -1 and false.
	 */
	private boolean isp2Name(String namespaceName) {
		if (namespaceName.lastIndexOf(".feature.group") > 1) {
			return true;
		}

		return false;
	}

	/**
	 * Keeps only the part of a trimmed icon name that follows its last illegal character, so
	 * directory parts and separators never reach the file name; "icons/app.png" gives "app.png". A
	 * single trailing illegal character is also dropped: "name:" gives "name" and "a/b/" gives
	 * "b". A name with no illegal character is returned exactly as passed, untrimmed.
	 */
	private String getLegalImageName(String potentialName) {
		boolean isAtEndOfName = false;
		int indexOfIllegalChar = -1;

		String trimmedName = potentialName.trim();
		char[] nameChars = trimmedName.toCharArray();
		// Scans from the end, so the first illegal character found that is not the final character
		// is the last separator in the name.
		for (int i = nameChars.length - 1; i >= 0; i--) {
			int indexOfCurrChar = ILLEGAL_CHARS.indexOf(nameChars[i]);

			if (indexOfCurrChar == -1) {
				continue;
			} else {
				indexOfIllegalChar = i;

				// a trailing illegal char is dropped and the search goes on
				if (i == nameChars.length - 1) {
					isAtEndOfName = true;
				} else {
					break;
				}
			}
		}

		if (indexOfIllegalChar < 0) {
			return potentialName;
		} else if (isAtEndOfName) {
			// start is 0 when the trailing character is the only illegal one; otherwise it is just
			// past the earlier separator. The end index always drops the final character.
			int start = indexOfIllegalChar == nameChars.length - 1 ? 0 : indexOfIllegalChar + 1;
			return trimmedName.substring(start, trimmedName.length() - 1);
		}

		return trimmedName.substring(indexOfIllegalChar + 1);
	}

	/**
	 * Writes the icon bytes to imagesHome under the given name, once per name per export. Write
	 * failures are printed to standard error rather than thrown. The name is recorded even after a
	 * failure, so a failed icon is not retried later in the same export.
	 */
	private void writeImageToFile(String iconName, RealmIcon realmIcon) {
		if (writtenImages.contains(iconName)) {
			return;
		}

		File iconFile = new File(imagesHome, iconName);

		// The result of delete is ignored; FileOutputStream opens the file for a truncating write
		// in any case.
		if (iconFile.exists()) {
			iconFile.delete();
		}

		byte[] rawIcon = realmIcon.getImage().asRawBytes();

		OutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(iconFile));
			stream.write(rawIcon, 0, rawIcon.length);
		} catch (FileNotFoundException fnfE) {
			System.err.println("Could not write image " + iconName);
			fnfE.printStackTrace();
		} catch (IOException ioE) {
			System.err.println("Could not write image " + iconName);
			ioE.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		writtenImages.add(iconName);
	}

	/**
	 * Marshals the whole Pulse root to the writer with a marshaller from the shared context, so
	 * the mapping and indent settings apply. The ten progress units are split 2, 2 and 6, with the
	 * actual marshal call weighted heaviest. The writer is neither flushed nor closed here; the
	 * caller owns it.
	 */
	private void marshalModel(Writer writer, SubMonitor monitorSrc) throws IOException, MarshalException, ValidationException {
		SubMonitor subMonitor = monitorSrc.newChild(10);

		Marshaller marshaller = xmlContext.createMarshaller();
		subMonitor.internalWorked(2);

		marshaller.setWriter(writer);
		subMonitor.internalWorked(2);

		marshaller.marshal(pulse);
		subMonitor.internalWorked(6.0);
	}

}
