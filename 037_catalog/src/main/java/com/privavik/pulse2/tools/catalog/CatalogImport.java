/*
 * Brings a realm in line with a catalog export file. The file is unmarshalled into a Pulse tree,
 * and the realm is found by its realm id or its database id. Each catalog target in the file is
 * tied to the realm catalog whose parent folder has the same path. Update sites, then software,
 * then blueprints are added or updated in one model context. Every difference is written to
 * changes and every unresolved reference to errors, both lists kept on a shared instance. The
 * context is persisted only at the end and only when asked, so an exception thrown earlier skips
 * the persist.
 */
package com.privavik.pulse2.tools.catalog;

import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.UpdateSiteMetaCache;
import com.privavik.pulse2.tools.catalog.model.AbstractUnitNode;
import com.privavik.pulse2.tools.catalog.model.BlueprintNode;
import com.privavik.pulse2.tools.catalog.model.CatalogXML;
import com.privavik.pulse2.tools.catalog.model.Pulse;
import com.privavik.pulse2.tools.catalog.model.AssignNode;
import com.privavik.pulse2.tools.catalog.model.OptionalNode;
import com.privavik.pulse2.tools.catalog.model.SoftwareNode;
import com.privavik.pulse2.tools.catalog.model.UpdateSiteXML;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.common.type.Image;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.ModelContext;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.w3c.dom.Element;

/**
 * Reads a catalog export (CatalogExport's XML and its images) into a realm: the update sites,
 * software and blueprints it names are added to the realm or brought in line with it, each change
 * and error noted. With persist the realm is stored on the server; without, it is left as it was.
 */
public class CatalogImport {

	/**
	 * A single shared instance, so every caller of getInstance reads and adds to the same two
	 * lists.
	 */
	private static final CatalogImport INSTANCE = new CatalogImport();

	/**
	 * Human-readable messages for each addition, change and removal. Nothing in this class clears
	 * the list, so entries gather across importFile calls, and callers get the live list rather
	 * than a snapshot.
	 */
	private final List<String> changes = new ArrayList<String>();
	/**
	 * Problems that skip a single item while the import goes on. Only a missing realm ends
	 * importFile early.
	 */
	private final List<String> errors = new ArrayList<String>();

	private CatalogImport() {
	}

	public static CatalogImport getInstance() {
		return INSTANCE;
	}

	public List<String> getChanges() {
		return changes;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void importFile(String realmId, File source, File images, boolean persist, IProgressMonitor monitor) throws Exception {
		// Four ticks: reading the file, finding the realm and catalogs, importing the entries, and
		// persisting.
		SubMonitor progress = SubMonitor.convert(monitor, "Importing " + source.getName(), 4);
		Pulse pulse = read(source);
		progress.worked(1);
		ModelContext context = ModelContext.createModelContext();
		Realm realm = findRealm(realmId, context);
		// Without a realm nothing is imported or persisted, and the remaining ticks are never
		// reported.
		if (realm == null) {
			errors.add(source.getName() + ": no realm " + realmId + " is visible");
			return;
		}
		// Maps each catalog target number used in the file to a realm catalog. When two
		// assignments share a path, they map to the same catalog. When two catalogs share a parent
		// path, the one listed later wins for that target.
		Map<Integer, RealmCatalog> catalogs = new HashMap<Integer, RealmCatalog>();
		for (Object object : context.execute(Realm.class, "getRealmCatalogsForRealm", new String[] { realm.getRealmId() }).getAllObjects()) {
			RealmCatalog catalog = (RealmCatalog) object;
			for (AssignNode assign : each(pulse.getAssignnodes())) {
				// For example, an assignment with path "a::b" and target 3 matches a catalog whose
				// parent is folder b under folder a under the root, giving catalogs[3] = that
				// catalog.
				if (assign.getPath().equals(path(catalog.getParent())))
					catalogs.put(assign.getCatalogtarget(), catalog);
			}
		}
		// An unmatched target is reported once here. Every category entry that uses it is reported
		// again later by importCategories.
		for (AssignNode assign : each(pulse.getAssignnodes())) {
			if (!catalogs.containsKey(assign.getCatalogtarget()))
				errors.add("Realm " + realm.getRealmId() + " has no catalog at " + assign.getPath());
		}
		progress.worked(1);

		// The realm's site set is created on demand, so importSites can always add to it.
		if (realm.getUpdateSites() == null)
			realm.setUpdateSites((RealmUpdateSiteSet) context.create(RealmUpdateSiteSet.class));
		importSites(context, each(pulse.getUpdatesites()), realm.getUpdateSites(), "realm " + realm.getRealmId());
		// Software is imported before blueprints because importSoftwareEntries looks up realm
		// software by id. This order lets a blueprint refer to software added from the same file.
		for (SoftwareNode node : each(pulse.getSoftwarenodes()))
			importSoftware(context, realm, node, catalogs, images);
		for (BlueprintNode node : each(pulse.getBlueprintnodes()))
			importBlueprint(context, realm, node, catalogs, images);
		progress.worked(1);
		// Without persist, the model objects are still changed in this context, but they are not
		// stored.
		if (persist)
			context.persist();
		progress.worked(1);
	}

	private Pulse read(File source) throws Exception {
		// The Castor mapping comes from the activator's URL and is loaded with this class's
		// loader, so the mapped model classes resolve.
		Mapping mapping = new Mapping(getClass().getClassLoader());
		mapping.loadMapping(CatalogToolsActivator.getDefault().getMarshallingMappingURL());
		XMLContext xmlContext = new XMLContext();
		xmlContext.addMapping(mapping);
		Unmarshaller unmarshaller = xmlContext.createUnmarshaller();
		unmarshaller.setClass(Pulse.class);
		// Try-with-resources closes the reader even when unmarshalling throws, and the exception
		// then reaches importFile's caller.
		try (Reader reader = new FileReader(source)) {
			return (Pulse) unmarshaller.unmarshal(reader);
		}
	}

	/** The visible realm of that realm id, else the realm of that database id. */
	private Realm findRealm(String realmId, ModelContext context) throws Exception {
		// A match on the realm id among visible realms wins over the numeric fallback below.
		for (Object object : context.execute(Realm.class, "getVisibleRealms", null).getAllObjects()) {
			if (realmId.equals(((Realm) object).getRealmId()))
				return (Realm) object;
		}
		try {
			// The id is tried as a database key only when no visible realm carries it. For
			// example, "42" is looked up as key 42, while "demo" throws NumberFormatException and
			// yields null.
			return (Realm) context.get(Realm.class, Integer.parseInt(realmId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The folder ids from the tree's root to folder, joined by "::" (CatalogExport's paths). */
	private static String path(NavigationFolder folder) {
		// A null folder and the root both give "". So a folder a under the root gives "a", and
		// folder b under it gives "a::b".
		if (folder == null || folder.getType() == NavigationFolderType.ROOT)
			return "";
		String parent = path(folder.getParentFolder());
		return parent.length() == 0 ? folder.getFolderId() : parent + "::" + folder.getFolderId();
	}

	private void importSites(ModelContext context, Set<UpdateSiteXML> sites, RealmUpdateSiteSet target, String owner) throws Exception {
		for (UpdateSiteXML site : sites) {
			boolean known = false;
			// A site counts as present when any existing entry's update-site id equals the URL.
			// Existing entries are never renamed, updated or removed here; sites only get added.
			for (RealmUpdateSite realmSite : target.getUpdateSites())
				known |= realmSite.getUpdateSite() != null && realmSite.getUpdateSite().getId().equals(site.getUrl());
			if (known)
				continue;
			// The meta cache is looked up by URL and reused when found, so the realm and its
			// software can point at the same cache object.
			UpdateSiteMetaCache cache = (UpdateSiteMetaCache) context.get(UpdateSiteMetaCache.class, site.getUrl());
			if (cache == null) {
				cache = (UpdateSiteMetaCache) context.create(UpdateSiteMetaCache.class);
				cache.setId(site.getUrl());
			}
			RealmUpdateSite realmSite = (RealmUpdateSite) context.create(RealmUpdateSite.class);
			realmSite.setName(site.getName());
			realmSite.setPubliclyShown(site.isShownPublicly());
			realmSite.setUpdateSite(cache);
			target.getUpdateSites().add(realmSite);
			changes.add("Added update site [" + site.getUrl() + "] to " + owner);
		}
	}

	private void importSoftware(ModelContext context, Realm realm, SoftwareNode node, Map<Integer, RealmCatalog> catalogs, File images) throws Exception {
		RealmSoftware software = software(realm, node.getId());
		String what = "software [" + node.getId() + "]";
		// New software is attached to the realm in both directions before its fields are set.
		// Because of this, every non-null field of a new entry is logged as changed from [null].
		if (software == null) {
			software = (RealmSoftware) context.create(RealmSoftware.class);
			software.setSoftwareId(node.getId());
			software.setRealm(realm);
			realm.getSoftware().add(software);
			changes.add("Added " + what);
		}
		software.setTitle(change(what, "name", software.getTitle(), node.getName()));
		software.setProvider(change(what, "provider", software.getProvider(), node.getProvider()));
		software.setAudience(change(what, "audience", software.getAudience(), node.getAudience()));
		software.setLicense(change(what, "license", software.getLicense(), node.getLicense()));
		software.setDescription(change(what, "description", software.getDescription(), node.getDescription()));
		// Summary and details are stored inside the data XML rather than as fields; see data and
		// text.
		software.setDataXML(data(what, software.getDataXML(), node.getSummary(), node.getDetails()));
		// Freelance is a primitive flag, so it is compared directly and logged only when it flips.
		if (software.requiresFreelance() != node.isFreelance()) {
			changes.add("Changed freelance of " + what + " to [" + node.isFreelance() + "]");
			software.setFreelance(node.isFreelance());
		}
		software.setIcon(icon(context, what, software.getIcon(), node.getIcon(), images));
		importCategories(what, software.getCategories(), each(node.getCatalogs()), catalogs);
		// When the node lists no sites, the existing additional sites stay untouched and no empty
		// set is created.
		if (!each(node.getUpdatesites()).isEmpty()) {
			if (software.getAdditionalUpdateSites() == null)
				software.setAdditionalUpdateSites((RealmUpdateSiteSet) context.create(RealmUpdateSiteSet.class));
			importSites(context, node.getUpdatesites(), software.getAdditionalUpdateSites(), what);
		}
		importRequirements(context, what, software.getRequiredCapabilities(), node);
	}

	private void importBlueprint(ModelContext context, Realm realm, BlueprintNode node, Map<Integer, RealmCatalog> catalogs, File images) throws Exception {
		RealmBlueprint blueprint = null;
		// The loop does not break, so if several blueprints share the catalog id, the last one is
		// updated.
		for (RealmBlueprint candidate : realm.getBlueprints()) {
			if (node.getId().equals(candidate.getCatalogID()))
				blueprint = candidate;
		}
		String what = "blueprint [" + node.getId() + "]";
		if (blueprint == null) {
			blueprint = (RealmBlueprint) context.create(RealmBlueprint.class);
			blueprint.setCatalogID(node.getId());
			blueprint.setRealm(realm);
			realm.getBlueprints().add(blueprint);
			changes.add("Added " + what);
		}
		AbstractRealmBlueprint target = blueprint;
		target.setTitle(change(what, "name", target.getTitle(), node.getName()));
		target.setProvider(change(what, "provider", target.getProvider(), node.getProvider()));
		target.setAudience(change(what, "audience", target.getAudience(), node.getAudience()));
		target.setLicense(change(what, "license", target.getLicense(), node.getLicense()));
		target.setDescription(change(what, "description", target.getDescription(), node.getDescription()));
		target.setDataXML(data(what, target.getDataXML(), node.getSummary(), node.getDetails()));
		// Besides the fields it shares with software, a blueprint takes only the public version;
		// the node's freelance flag and update sites are not read here.
		target.setPublicVersion(change(what, "public version", target.getPublicVersion(), node.getPublicversion()));
		target.setIcon(icon(context, what, target.getIcon(), node.getIcon(), images));
		importCategories(what, target.getCategories(), each(node.getCatalogs()), catalogs);
		// Blueprint requirements come from the node's software entries rather than from unit
		// lists.
		importSoftwareEntries(context, realm, what, target.getRequiredCapabilities(), node);
	}

	/** The realm's software of that id, else null. */
	private static RealmSoftware software(Realm realm, String id) {
		for (RealmSoftware candidate : realm.getSoftware()) {
			if (candidate.getSoftwareId().equals(id))
				return candidate;
		}
		return null;
	}

	/** The new value, noting a change when it differs from the old. */
	private String change(String what, String field, String old, String value) {
		// Objects.equals treats two nulls as equal. For example, old "A" and new "B" logs "Changed
		// name of software [x] from [A] to [B]", and the new value is returned either way.
		if (!Objects.equals(old, value))
			changes.add("Changed " + field + " of " + what + " from [" + old + "] to [" + value + "]");
		return value;
	}

	/** The data XML with the summary and details the file gives, each put in where it is another than CatalogExport reads. */
	private MetaData data(String what, MetaData data, String summary, String details) {
		// Missing data starts from an empty data element, so summary and details can be added to
		// it.
		if (data == null)
			data = new MetaData("<data/>");
		Element root = data.asDocument().getDocumentElement();
		// The old text is read the way CatalogExport reads it. A file exported from the same realm
		// therefore produces no change for these elements.
		text(what, root, "summary", CatalogExport.getSummaryText(data), summary);
		text(what, root, "details", CatalogExport.getDetailsText(data), details);
		// A new MetaData is built from the serialized root on every call, even when neither text
		// changed.
		return new MetaData(MaynstallElements.getElementAsString(root));
	}

	/** Puts the text into the data's element of that name (none for null) when it is another than CatalogExport reads, noting the change. */
	private void text(String what, Element root, String name, String old, String text) {
		// change returns the new text. When it equals the old text, nothing was logged and the XML
		// is left as it is.
		if (Objects.equals(change(what, name, old, text), old))
			return;
		// Only the first element of that name is replaced. A null text leaves the element removed
		// and adds none.
		Element element = MaynstallElements.findFirstChild(root, name);
		if (element != null)
			root.removeChild(element);
		if (text != null)
			MaynstallElements.encodeText(MaynstallElements.createElement(root, name), text);
	}

	/** Makes the software's required capabilities the required and optional units the file lists (feature="false": the unit's own name, else its feature group). */
	private void importRequirements(ModelContext context, String what, Set<RealmSoftwareRequiredCapability> current, SoftwareNode node) throws Exception {
		// Existing capabilities are keyed by the same description used for the file's units. A
		// unit that matches one reuses that object and produces no change message.
		Map<String, RealmSoftwareRequiredCapability> old = new LinkedHashMap<String, RealmSoftwareRequiredCapability>();
		for (RealmSoftwareRequiredCapability capability : current)
			old.put(describe(capability.isOptional(), capability.getNamespace(), capability.getName(), capability.getRange(), capability.getFilter()), capability);
		// Required units come before optional ones, and the LinkedHashMap keeps that order in the
		// change messages.
		List<AbstractUnitNode> units = new ArrayList<AbstractUnitNode>(each(node.getRequirednodes()));
		units.addAll(each(node.getOptionalnodes()));
		Map<String, RealmSoftwareRequiredCapability> wanted = new LinkedHashMap<String, RealmSoftwareRequiredCapability>();
		for (AbstractUnitNode unit : units) {
			// For example, unit "org.x" with feature null or "true" becomes "org.x.feature.group".
			// With feature "false" it stays "org.x".
			String name = "false".equals(unit.getFeature()) ? unit.getId() : unit.getId() + ".feature.group";
			String key = describe(unit instanceof OptionalNode, unit.getNamespace(), name, unit.getRange(), unit.getFilter());
			RealmSoftwareRequiredCapability capability = old.get(key);
			if (capability == null) {
				capability = (RealmSoftwareRequiredCapability) context.create(RealmSoftwareRequiredCapability.class);
				capability.setName(name);
				capability.setNamespace(unit.getNamespace());
				capability.setRange(unit.getRange());
				capability.setFilter(unit.getFilter());
				capability.setOptional(unit instanceof OptionalNode);
			}
			// Units whose description is the same collapse into one capability.
			wanted.put(key, capability);
		}
		importCapabilities(what, current, old, wanted);
	}

	/**
	 * Makes the blueprint's required capabilities the software entries the file lists (CatalogExport's:
	 * with an id the realm's software of that id, without one the unit by its name, range, namespace
	 * and filter); those it writes as groups stay as they are.
	 */
	private void importSoftwareEntries(ModelContext context, Realm realm, String what, Set<RealmBlueprintRequiredCapability> current, BlueprintNode node) throws Exception {
		Map<String, RealmBlueprintRequiredCapability> old = new LinkedHashMap<String, RealmBlueprintRequiredCapability>();
		for (RealmBlueprintRequiredCapability capability : current) {
			RealmSoftware related = capability.getRelatedSoftware();
			// Capabilities tied to software marked as a catalog group are kept out of old. Because
			// of this, importCapabilities neither reports nor removes them.
			if (related == null)
				old.put(describe(false, capability.getNamespace(), capability.getName(), capability.getRange(), capability.getFilter()), capability);
			else if (!related.isCatalogGroup())
				old.put("software [" + related.getSoftwareId() + "]", capability);
		}
		Map<String, RealmBlueprintRequiredCapability> wanted = new LinkedHashMap<String, RealmBlueprintRequiredCapability>();
		for (SoftwareNode entry : each(node.getSoftwarenodes())) {
			RealmSoftware related = entry.getId() == null ? null : software(realm, entry.getId());
			// An id that names no realm software is reported and skipped. It is neither added nor
			// counted as wanted.
			if (entry.getId() != null && related == null) {
				errors.add("No software [" + entry.getId() + "] in realm " + realm.getRealmId() + " for " + what);
				continue;
			}
			// For example, entry id "s1" gives key "software [s1]". An entry without an id gives a
			// description such as "required unit [ns/name 1.0]".
			String key = related == null ? describe(false, entry.getNamespace(), entry.getName(), entry.getRange(), entry.getFilter()) : "software [" + entry.getId() + "]";
			RealmBlueprintRequiredCapability capability = old.get(key);
			if (capability == null) {
				capability = (RealmBlueprintRequiredCapability) context.create(RealmBlueprintRequiredCapability.class);
				capability.setRelatedSoftware(related);
				capability.setName(entry.getName());
				// Software-linked capabilities get a fixed namespace. Only unlinked ones keep the
				// entry's namespace.
				capability.setNamespace(related == null ? entry.getNamespace() : "com.privavik.pulse2.realmSoftwareNamespace");
				capability.setRange(entry.getRange());
				capability.setFilter(entry.getFilter());
			}
			wanted.put(key, capability);
		}
		importCapabilities(what, current, old, wanted);
	}

	/** Puts the capabilities wanted (by their description) in place of the old ones, noting each added and removed. */
	private <T> void importCapabilities(String what, Set<T> current, Map<String, T> old, Map<String, T> wanted) {
		for (String key : wanted.keySet()) {
			if (!old.containsKey(key))
				changes.add("Added " + key + " to " + what);
		}
		for (String key : old.keySet()) {
			if (!wanted.containsKey(key))
				changes.add("Removed " + key + " from " + what);
		}
		// The set is touched only when the key sets differ. Removing before adding matters: in the
		// reverse order, reused capabilities held in both maps would be dropped.
		if (!wanted.keySet().equals(old.keySet())) {
			current.removeAll(old.values());
			current.addAll(wanted.values());
		}
	}

	private static String describe(boolean optional, String namespace, String name, String range, String filter) {
		// For example, describe(true, "ns", "a", "1.0", null) gives "optional unit [ns/a 1.0]". A
		// null filter is left out, while a null range prints as "null".
		return (optional ? "optional" : "required") + " unit [" + namespace + "/" + name + " " + range + (filter == null ? "" : " " + filter) + "]";
	}

	/** The icon named, read from the images directory when it is another than the entry's. */
	private RealmIcon icon(ModelContext context, String what, RealmIcon icon, String name, File images) throws Exception {
		// With no name, or the same name as the current icon, the icon is kept without rereading
		// the file, so a changed image under an unchanged name is not picked up.
		if (name == null || (icon != null && name.equals(icon.getName())))
			return icon;
		File file = new File(images, name);
		// A missing file is reported, and the current icon stays in place.
		if (!file.isFile()) {
			errors.add("No image " + file + " for " + what);
			return icon;
		}
		// A changed icon always gets a new RealmIcon, and the previous one is not reused.
		RealmIcon newIcon = (RealmIcon) context.create(RealmIcon.class);
		newIcon.setName(name);
		newIcon.setImage(new Image(Files.readAllBytes(file.toPath())));
		changes.add("Changed icon of " + what + " to [" + name + "]");
		return newIcon;
	}

	/** Makes the entry's categories those the export lists (catalog target and category title). */
	private void importCategories(String what, Set<RealmCategory> current, Set<CatalogXML> wanted, Map<Integer, RealmCatalog> catalogs) {
		Map<Integer, RealmCategory> categories = new LinkedHashMap<Integer, RealmCategory>();
		for (CatalogXML entry : wanted) {
			// An unknown target or title is reported and treated as absent. If the entry is
			// already in that category, it is then removed from it.
			RealmCatalog catalog = catalogs.get(entry.getTarget());
			RealmCategory category = catalog == null ? null : find(catalog.getCategories(), entry.getCategory());
			if (category == null)
				errors.add("No category [" + entry.getCategory() + "] in catalog " + entry.getTarget() + " for " + what);
			else
				categories.put(category.getId(), category);
		}
		// Categories are compared by id, not by object or title.
		Map<Integer, RealmCategory> old = new LinkedHashMap<Integer, RealmCategory>();
		for (RealmCategory category : current)
			old.put(category.getId(), category);
		for (RealmCategory category : categories.values()) {
			if (!old.containsKey(category.getId()))
				changes.add("Added " + what + " to category [" + category.getTitle() + "]");
		}
		for (RealmCategory category : old.values()) {
			if (!categories.containsKey(category.getId()))
				changes.add("Removed " + what + " from category [" + category.getTitle() + "]");
		}
		// The whole set is replaced only when the ids differ.
		if (!categories.keySet().equals(old.keySet())) {
			current.clear();
			current.addAll(categories.values());
		}
	}

	/** The elements read, none when the file has none of that kind. */
	private static <T> Set<T> each(Set<T> elements) {
		// The empty set is fresh each time and is not stored on the node, so adding to it has no
		// effect.
		return elements == null ? new LinkedHashSet<T>() : elements;
	}

	private static RealmCategory find(Set<RealmCategory> categories, String title) {
		// The search is depth-first: each category is checked before its children, and the first
		// title match wins.
		for (RealmCategory category : categories) {
			if (category.getTitle().equals(title))
				return category;
			RealmCategory child = find(category.getChildCategories(), title);
			if (child != null)
				return child;
		}
		return null;
	}
}
