/*
 * Plugin activator that publishes its bundle context and a singleton instance while the bundle
 * runs, resolves a mapping file inside its own bundle, and hands out empty TreeSets for the
 * catalog model types. Each set factory fixes the set's order through a comparator: most sort by
 * name ignoring case, then by id or URL, and the rest use an integer target, an id, a key or
 * several fields in turn. A TreeSet treats a comparator result of 0 as a duplicate, so each
 * comparator also decides which element is silently dropped on add. Callers fill these sets so
 * that exported collections come out in a stable order.
 */
package com.privavik.pulse2.tools.catalog;

import com.privavik.pulse2.tools.catalog.model.AccountFolder;
import com.privavik.pulse2.tools.catalog.model.AssignNode;
import com.privavik.pulse2.tools.catalog.model.BlueprintCatalogFolder;
import com.privavik.pulse2.tools.catalog.model.BlueprintNode;
import com.privavik.pulse2.tools.catalog.model.BrowserFolder;
import com.privavik.pulse2.tools.catalog.model.CatalogXML;
import com.privavik.pulse2.tools.catalog.model.CategoryXML;
import com.privavik.pulse2.tools.catalog.model.CustomFolder;
import com.privavik.pulse2.tools.catalog.model.ExcludedLicenseXML;
import com.privavik.pulse2.tools.catalog.model.GroupNode;
import com.privavik.pulse2.tools.catalog.model.GroupsFolder;
import com.privavik.pulse2.tools.catalog.model.ImpliedSoftwareXML;
import com.privavik.pulse2.tools.catalog.model.MyProfilesFolder;
import com.privavik.pulse2.tools.catalog.model.NotificationsFolder;
import com.privavik.pulse2.tools.catalog.model.OptionalNode;
import com.privavik.pulse2.tools.catalog.model.PropertyXML;
import com.privavik.pulse2.tools.catalog.model.RequiredNode;
import com.privavik.pulse2.tools.catalog.model.SharedWithYouFolder;
import com.privavik.pulse2.tools.catalog.model.SoftwareCatalogFolder;
import com.privavik.pulse2.tools.catalog.model.SoftwareExtensionNode;
import com.privavik.pulse2.tools.catalog.model.SoftwareNode;
import com.privavik.pulse2.tools.catalog.model.UpdateSiteXML;

import java.net.URL;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class CatalogToolsActivator extends Plugin {

	public static final String PLUGIN_ID = "com.privavik.pulse2.tools.catalog"; //$NON-NLS-1$
	/**
	 * Path relative to the bundle root, resolved by getMarshallingMappingURL.
	 */
	public static final String MAPPING_FILE = "castor/mapping.xml";

	/**
	 * Singleton instance: assigned in start and cleared in stop, so getDefault returns null before
	 * start and after stop.
	 */
	private static CatalogToolsActivator plugin;

	/**
	 * Package-visible static, assigned in start so other classes in this package can reach the
	 * framework.
	 */
	static BundleContext context;

	public void start(BundleContext context) throws Exception {
		// The superclass start runs before the instance is published, so getDefault never hands
		// out a plugin that the framework has not started.
		super.start(context);
		
		CatalogToolsActivator.context = context;
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so lookups made during shutdown see null rather than a
		// stopping plugin.
		plugin = null;
		super.stop(context);
	}

	public static CatalogToolsActivator getDefault() {
		return plugin;
	}

	/**
	 * Platform.getBundle returns null when no bundle with PLUGIN_ID is installed, which makes this
	 * throw; Bundle.getEntry returns null when the file is absent from the bundle.
	 */
	public URL getMarshallingMappingURL() {
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		return bundle.getEntry(MAPPING_FILE);
	}

	/**
	 * Names are compared only when both are non-null; if either is null, or the names match
	 * ignoring case, the ids decide, so ids must be non-null. Example: "Work" and "work" with ids
	 * 3 and 7 sort by id, 3 first; with equal ids they compare 0 and the second add is dropped.
	 */
	public static Set<AccountFolder>getAccountFolderExportSet() {
		return new TreeSet<AccountFolder>(new Comparator<AccountFolder>() {
			public int compare(AccountFolder a, AccountFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	/**
	 * Same name-then-id ordering as the account folder set.
	 */
	public static Set<BrowserFolder>getBrowserFolderExportSet() {
		return new TreeSet<BrowserFolder>(new Comparator<BrowserFolder>() {
			public int compare(BrowserFolder a, BrowserFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	/**
	 * Same name-then-id ordering as the account folder set.
	 */
	public static Set<CustomFolder>getCustomFolderExportSet() {
		return new TreeSet<CustomFolder>(new Comparator<CustomFolder>() {
			public int compare(CustomFolder a, CustomFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<GroupsFolder>getGroupsFolderExportSet() {
		return new TreeSet<GroupsFolder>(new Comparator<GroupsFolder>() {
			public int compare(GroupsFolder a, GroupsFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<MyProfilesFolder>getMyProfilesFolderExportSet() {
		return new TreeSet<MyProfilesFolder>(new Comparator<MyProfilesFolder>() {
			public int compare(MyProfilesFolder a, MyProfilesFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<NotificationsFolder>getNotificationsFolderExportSet() {
		return new TreeSet<NotificationsFolder>(new Comparator<NotificationsFolder>() {
			public int compare(NotificationsFolder a, NotificationsFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<SharedWithYouFolder>getSharedWithYouFolderExportSet() {
		return new TreeSet<SharedWithYouFolder>(new Comparator<SharedWithYouFolder>() {
			public int compare(SharedWithYouFolder a, SharedWithYouFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	/**
	 * Same name-then-id ordering as the account folder set.
	 */
	public static Set<BlueprintCatalogFolder>getBlueprintCatalogFolderExportSet() {
		return new TreeSet<BlueprintCatalogFolder>(new Comparator<BlueprintCatalogFolder>() {
			public int compare(BlueprintCatalogFolder a, BlueprintCatalogFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<SoftwareCatalogFolder>getSoftwareCatalogFolderExportSet() {
		return new TreeSet<SoftwareCatalogFolder>(new Comparator<SoftwareCatalogFolder>() {
			public int compare(SoftwareCatalogFolder a, SoftwareCatalogFolder b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	/**
	 * Same name ordering, but ties are broken by URL instead of id, so the URL must be non-null.
	 */
	public static Set<UpdateSiteXML>getUpdateSiteXMLExportSet() {
		return new TreeSet<UpdateSiteXML>(new Comparator<UpdateSiteXML>() {
			public int compare(UpdateSiteXML a, UpdateSiteXML b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getUrl().compareTo(b.getUrl());
			}
		});
	}
	
	public static Set<AssignNode>getAssignNodeExportSet() {
		return new TreeSet<AssignNode>(new Comparator<AssignNode>() {
			public int compare(AssignNode a, AssignNode b) {
				// Only the catalog target is compared, so two nodes with the same target count as
				// one and the later add is ignored.
				return Integer.valueOf(a.getCatalogtarget()).compareTo(Integer.valueOf(b.getCatalogtarget()));
			}
		});
	}
	
	/**
	 * Unlike the folder sets, this comparator accepts null ids, which it orders before non-null
	 * ones.
	 */
	public static Set<SoftwareNode>getSoftwareNodeExportSet() {
		return new TreeSet<SoftwareNode>(new Comparator<SoftwareNode>() {
			public int compare(SoftwareNode a, SoftwareNode b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				// null ids sort before non-null ones
				if(a.getId() != null && b.getId() != null) {
					return a.getId().compareTo(b.getId());
				} else if(a.getId() == null && b.getId() == null) {
					// Two nodes whose names tie and whose ids are both null compare equal, so only
					// the first one added is kept.
					return 0;
				} else {
					// Example: names "Editor" and "editor", ids null and "x": the names tie
					// ignoring case, a has the null id, and -1 places a first.
					if(a.getId() == null) return -1;
					return 1;
				}
			}
		});
	}

	public static Set<BlueprintNode>getBlueprintNodeExportSet() {
		return new TreeSet<BlueprintNode>(new Comparator<BlueprintNode>() {
			public int compare(BlueprintNode a, BlueprintNode b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<GroupNode>getGroupNodeExportSet() {
		return new TreeSet<GroupNode>(new Comparator<GroupNode>() {
			public int compare(GroupNode a, GroupNode b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
				}
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<CatalogXML>getCatalogXMLExportSet() {
		return new TreeSet<CatalogXML>(new Comparator<CatalogXML>() {
			public int compare(CatalogXML a, CatalogXML b) {
				// Ordered by target alone; categories sharing a target collapse to the first one
				// added.
				return Integer.valueOf(a.getTarget()).compareTo(Integer.valueOf(b.getTarget()));
			}
		});
	}
	
	public static Set<CategoryXML>getCategoryXMLExportSet() {
		return new TreeSet<CategoryXML>(new Comparator<CategoryXML>() {
			public int compare(CategoryXML a, CategoryXML b) {
				if(a.getName() != null && b.getName() != null) {
					int i = a.getName().compareToIgnoreCase(b.getName());
					if(i != 0) return i;
					// The case-sensitive tiebreak keeps names that differ only in case as separate
					// elements. Example: "ABC" versus "abc" gives 'A' (65) minus 'a' (97), which
					// is -32, so "ABC" sorts first.
					return a.getName().compareTo(b.getName());
				}
				// Null names sort first, and two null names compare equal, so a set keeps at most
				// one nameless category.
				if(a.getName() == null && b.getName() == null) return 0;
				return a.getName() == null ? -1 : 1;
			}
		});
	}
	
	public static Set<RequiredNode>getRequiredNodeExportSet() {
		return new TreeSet<RequiredNode>(new Comparator<RequiredNode>() {
			public int compare(RequiredNode a, RequiredNode b) {
				// Id is the only key; required nodes with equal ids collapse to one.
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<OptionalNode>getOptionalNodeExportSet() {
		return new TreeSet<OptionalNode>(new Comparator<OptionalNode>() {
			public int compare(OptionalNode a, OptionalNode b) {
				// Id is the only key; optional nodes with equal ids collapse to one.
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<ImpliedSoftwareXML>getImpliedSoftwareExportSet() {
		return new TreeSet<ImpliedSoftwareXML>(new Comparator<ImpliedSoftwareXML>() {
			public int compare(ImpliedSoftwareXML a, ImpliedSoftwareXML b) {
				// Id is the only key; implied software entries with equal ids collapse to one.
				return a.getId().compareTo(b.getId());
			}
		});
	}
	
	public static Set<ExcludedLicenseXML>getExcludedLicenseXMLExportSet() {
		return new TreeSet<ExcludedLicenseXML>(new Comparator<ExcludedLicenseXML>() {
			public int compare(ExcludedLicenseXML a, ExcludedLicenseXML b) {
				// Three-level ordering: id first, then namespace, then range, each through its own
				// compareTo; an entry counts as a duplicate only when all three match.
				int i = a.getId().compareTo(b.getId());
				if(i==0) {
					i = a.getNamespace().compareTo(b.getNamespace());
					if(i==0) {
						i = a.getRange().compareTo(b.getRange());
					}
				}
				return i;
			}
		});
	}
	
	public static Set<PropertyXML>getPropertyXMLExportSet() {
		return new TreeSet<PropertyXML>(new Comparator<PropertyXML>() {
			public int compare(PropertyXML a, PropertyXML b) {
				// Ordered by key, so a second property with an existing key is not added and the
				// first value stays.
				return a.getKey().compareTo(b.getKey());
			}
		});
	}
	
	public static Set<SoftwareExtensionNode>getSoftwareExtensionNodeSet() {
		return new TreeSet<SoftwareExtensionNode>(new Comparator<SoftwareExtensionNode>() {
			public int compare(SoftwareExtensionNode a, SoftwareExtensionNode b) {
				// Ordered by id alone; extension nodes with equal ids collapse to the first added.
				return a.getId().compareTo(b.getId());
			}
		});
	}
}
