/*
 * Holds the settings of one bundled delivery package and converts them to and from a DOM element.
 * toXML writes scalar settings as attributes on the given element and nested data as child
 * elements, handing each image, version, workspace task, shortcut, add/remove, security,
 * notification and snapshot to that object's own toXML. fromXML reads the same layout back into a
 * new instance through the matching fromXML factories. Some getters derive their result:
 * getAuthenticationLevel falls back on adminsOnly, getLatestVersion scans and then caches, and
 * getTasks(arch) filters by OS. Most missing or unrecognised values are read as defaults.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackage {

    /**
     * Reports the number of version entries as 0 when versions is null, so logging a partly built
     * instance does not throw; for example, three versions give "{g: T with 3 version/archs}".
     */
    public String toString() {
        return "{" + guid + ": " + title + " with " + (versions == null ? 0 : versions.size()) + " version/archs}";
    }

	public boolean isMarketplaceEnabled() {
		return marketplaceEnabled;
	}



	public void setMarketplaceEnabled(boolean marketplaceEnabled) {
		this.marketplaceEnabled = marketplaceEnabled;
	}



	private String guid;



	private String title;



	private String shortTitle;


	private String description;



	private String productName;



	private boolean applicationLayoutIs45x;



	private String basedOn;



	private boolean adminsOnly;



	private String packageVersion;



	private String deliveryRuntimeVersion;



	private SortedSet<BundledSizedImage> images;



	private String portalImage;



	private SortedSet<BundledDeliveryPackageVersion> versions;



	private List<BundledDeliveryPackageWorkspaceTask> tasks;



	private BundledDeliveryPackageShortcut shortcuts;



	private BundledDeliveryPackageAddRemove addRemove;



	private BundledDeliveryPackageSecurity security;



	/**
	 * Group ids that the inclusion mode applies to. It stays null until set or until fromXML meets
	 * a group element, and toXML writes the groups block only when it is non-null.
	 */
	private SortedSet<String> groupsForInclusionMode;



	private BundledGroupInclusionMode inclusionMode;



    private SortedSet<BundledDeliveryPackageNotification> notifications;



    private SortedSet<BundledDeliveryPackageSnapshot> snapshots;



    /**
     * Promotion time written as decimal text in the promotedOn element. fromXML leaves it at 0
     * when that element is absent or its text does not parse as a long.
     */
    private long promotedOn;



    private String primaryPackID;



    /**
     * Written by toXML only when it holds non-whitespace text; fromXML turns a blank attribute
     * back into null, so null and blank read the same after a round trip.
     */
    private String marketplaceGUID;



	private boolean marketplaceEnabled = false;



	/**
	 * May stay null, in which case getAuthenticationLevel derives a level from adminsOnly instead
	 * of returning null.
	 */
	private BundledDeliveryAuthenticationLevel authenticationLevel;



	private boolean allowOtherMarketplaces;



	private boolean alwaysCheckP2StyleUpdates;



	/**
	 * Defaults to true, and fromXML only overwrites it when the show-group attribute is present,
	 * so elements without that attribute keep the package visible on its group.
	 */
	private boolean showOnGroup = true;



	private boolean showOnHomePage = false;



	private boolean allowDrag;



	private Version basedOnVersion;



	private String basedOnVersionQualifier;



	/**
	 * Cache for getLatestVersion, filled on the first call; setVersions does not clear it, so
	 * later calls return whatever that first scan found.
	 */
	private BundledDeliveryPackageVersion latestVersionFound;



	private boolean macCleanShowLocation;



	private String releaseNotes;



	private boolean silentUpdate;



	public String getGUID() {
		return guid;
	}



	public void setGUID(String packageId) {
		this.guid = packageId;
	}



	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public String getShortTitle() {
		return shortTitle;
	}



	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}



	public String getBasedOn() {
		return basedOn;
	}



	public void setBasedOn(String basedOn) {
		this.basedOn = basedOn;
	}



	public SortedSet<BundledDeliveryPackageVersion> getVersions() {
		return versions;
	}



	public void setVersions(SortedSet<BundledDeliveryPackageVersion> versions) {
		this.versions = versions;
	}



	public void setAddRemove(BundledDeliveryPackageAddRemove addRemove) {
		this.addRemove = addRemove;
	}



	public BundledDeliveryPackageAddRemove getAddRemove() {
		return addRemove;
	}



	public void setShortcuts(BundledDeliveryPackageShortcut shortcuts) {
		this.shortcuts = shortcuts;
	}



	public BundledDeliveryPackageShortcut getShortcuts() {
		return shortcuts;
	}



	public List<BundledDeliveryPackageWorkspaceTask> getTasks() {
		return tasks;
	}

	/**
	 * Returns null, not an empty list, when no tasks are set; otherwise returns a new list with
	 * the tasks whose matchesOs accepts arch, keeping their order. The list is empty when none
	 * match, and changes to it do not affect the stored tasks.
	 */
	public List<BundledDeliveryPackageWorkspaceTask> getTasks(String arch) {
	    if (tasks == null) return null;
		List<BundledDeliveryPackageWorkspaceTask> result = new ArrayList<BundledDeliveryPackageWorkspaceTask>();
		for (BundledDeliveryPackageWorkspaceTask t: tasks) {
		    if (t.matchesOs(arch)) {
		        result.add(t);
		    }
		}
		return result;
	}

	public void setTasks(List<BundledDeliveryPackageWorkspaceTask> tasks) {
		this.tasks = tasks;
	}



	/**
	 * Picks the entry with the highest Version by scanning every element, so it does not depend on
	 * how the set orders its elements. For versions 1.0, 2.1 and 1.5 it returns 2.1. The strict
	 * greater-than test keeps the first of equal versions met in iteration order. An empty set
	 * yields null, and a null result is not cached, so the scan reruns on the next call.
	 */
	public BundledDeliveryPackageVersion getLatestVersion() {
		if (latestVersionFound != null)
			return latestVersionFound;

		BundledDeliveryPackageVersion latest = null;
		Version latestVersion = null;
		for (BundledDeliveryPackageVersion ver: versions) {
			if (latestVersion == null || ver.getVersion().compareTo(latestVersion) > 0) {
				latestVersion = ver.getVersion();
				latest = ver;
			}
		}

		latestVersionFound = latest;
		return latest;
	}



	public void setSecurity(BundledDeliveryPackageSecurity security) {
		this.security = security;
	}



	public BundledDeliveryPackageSecurity getSecurity() {
		return security;
	}


	/**
	 * Writes onto an element the caller has already created, and appends children through parent's
	 * owner document. Nested objects serialise themselves into the child element created for them.
	 */
	public void toXML(Element parent) {
		parent.setAttribute("guid", guid);
		parent.setAttribute("title", title);
		parent.setAttribute("shortTitle", shortTitle);
		if (productName != null)
			parent.setAttribute("productName", productName);
		parent.setAttribute("osxbundled", String.valueOf(applicationLayoutIs45x));

		parent.setAttribute("based-on", basedOn);
		if (basedOnVersion != null)
			parent.setAttribute("based-on-version", basedOnVersion.toString());
		if (basedOnVersionQualifier != null)
			parent.setAttribute("based-on-version-qualifier", basedOnVersionQualifier);

		parent.setAttribute("description", description);
		// A null version string is written as the OSGi empty version text, 0.0.0, so the attribute
		// is always present and always holds a version.
		parent.setAttribute("packageVersion", packageVersion == null
				? Version.emptyVersion.toString() : packageVersion);
		parent.setAttribute("deliveryRuntimeVersion", deliveryRuntimeVersion == null
				? Version.emptyVersion.toString() : deliveryRuntimeVersion);
		// When the field is null this writes the fallback that getAuthenticationLevel derives
		// from adminsOnly.
		parent.setAttribute("authentication-level", getAuthenticationLevel().name());
		parent.setAttribute("show-group", String.valueOf(showOnGroup));
		parent.setAttribute("show-homepage", String.valueOf(showOnHomePage));
		parent.setAttribute("allow-drag", String.valueOf(allowDrag));

		parent.setAttribute("portal-image", portalImage);

		// A null inclusion mode is written as INCLUDE_ITEMS_IN_SET, which is the value fromXML
		// falls back to when the attribute is absent.
		parent.setAttribute("groups-inclusion-mode", inclusionMode == null
				? BundledGroupInclusionMode.INCLUDE_ITEMS_IN_SET.name()
				: inclusionMode.name());

		parent.setAttribute("marketplace-enabled", marketplaceEnabled ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

		parent.setAttribute("osx-clean-showlocation", String.valueOf(macCleanShowLocation));
		parent.setAttribute("silent-update", String.valueOf(silentUpdate));

		if (primaryPackID != null)
			parent.setAttribute("primary-pack", primaryPackID);

		// Trimming only decides whether to write; the value written is the untrimmed
		// marketplaceGUID.
		if (marketplaceGUID != null && marketplaceGUID.trim().length() > 0)
			parent.setAttribute("marketplace", marketplaceGUID);


		if (adminsOnly)
			parent.setAttribute("admins-only", "true");
		else
			parent.setAttribute("admins-only", "false");

		// Groups go under a single wrapper element as group children carrying a groupId attribute.
		// fromXML also accepts bare delivery-group elements with an id attribute.
		if (groupsForInclusionMode != null) {
			Element groupsForInclusionModeNode = parent.getOwnerDocument()
				.createElement("groups-for-inclusion-mode");
			parent.appendChild(groupsForInclusionModeNode);
			for (String groupId: groupsForInclusionMode) {
				Element groupNode =
					parent.getOwnerDocument()
						.createElement("group");
				groupsForInclusionModeNode.appendChild(groupNode);
				groupNode.setAttribute("groupId", groupId);
			}
		}

		// Images, versions and workspace tasks are appended straight under parent with no wrapper,
		// in the iteration order of their collections; notifications and snapshots below use
		// wrapper elements.
		if (images != null) {
			for (BundledSizedImage image: images) {
				Element child =
					parent.getOwnerDocument()
						.createElement("image");
				parent.appendChild(child);
				image.toXML(child);
			}
		}

		if (versions != null) {
			for (BundledDeliveryPackageVersion version: versions) {
				Element child =
					parent.getOwnerDocument()
						.createElement("version");
				parent.appendChild(child);
				version.toXML(child);
			}
		}

		if (tasks != null) {
			for (BundledDeliveryPackageWorkspaceTask task: tasks) {
				Element child =
					parent.getOwnerDocument()
						.createElement("workspace-task");
				parent.appendChild(child);
				task.toXML(child);
			}
		}

		if (shortcuts != null) {
			Element child =
				parent.getOwnerDocument()
					.createElement("shortcuts");
			parent.appendChild(child);
			shortcuts.toXML(child);
		}

		if (addRemove != null) {
			Element child =
				parent.getOwnerDocument()
					.createElement("addRemove");
			parent.appendChild(child);
			addRemove.toXML(child);
		}

		if (security != null) {
			Element child =
				parent.getOwnerDocument()
					.createElement("security");
			parent.appendChild(child);
			security.toXML(child);
		}

		// The notifications wrapper is written even when the set is empty, and fromXML then
		// replaces the field with a new empty set, keeping empty distinct from null.
		if (notifications != null) {
            Element group = parent.getOwnerDocument().createElement("notifications");
            parent.appendChild(group);
			for (BundledDeliveryPackageNotification notification: notifications) {
				Element child =
					parent.getOwnerDocument()
						.createElement("notification");
	            group.appendChild(child);
				notification.toXML(child);
			}
		}

        if (snapshots != null) {
            Element group = parent.getOwnerDocument().createElement("snapshots");
            parent.appendChild(group);
            for (BundledDeliveryPackageSnapshot snapshot: snapshots) {
                Element child =
                    parent.getOwnerDocument()
                        .createElement("snapshot");
                group.appendChild(child);
                snapshot.toXML(child);
            }
        }

	    // Unlike the boolean attributes above, these two flags are child elements carrying a value
	    // attribute, and fromXML reads them from the children in the same form.
	    Element item = parent.getOwnerDocument().createElement("allow-other-markets");
	    
	    parent.appendChild(item);
	    
        if (allowOtherMarketplaces) {
            item.setAttribute("value", "true");
        } else {
            item.setAttribute("value", "false");
        }
        
        item = parent.getOwnerDocument().createElement("always-check-for-p2-updates");
        parent.appendChild(item);
        if (alwaysCheckP2StyleUpdates) {
            item.setAttribute("value", "true");
        } else {
            item.setAttribute("value", "false");
        }
        
        // Long.valueOf(...).toString() yields plain decimal digits, for example 1700000000000,
        // which Long.parseLong in fromXML reads back.
        Element promotedOnEl = parent.getOwnerDocument().createElement("promotedOn");
        promotedOnEl.setTextContent(Long.valueOf(promotedOn).toString());
        parent.appendChild(promotedOnEl);

        Element releaseNotesEl = parent.getOwnerDocument().createElement("release-notes");
        releaseNotesEl.setTextContent(releaseNotes);
        parent.appendChild(releaseNotesEl);

	}



	/**
	 * Builds a new instance rather than filling an existing one. Absent attributes come back from
	 * DOM getAttribute as empty strings, so the equals("true") tests read them as false. A
	 * malformed based-on-version makes the OSGi Version constructor throw
	 * IllegalArgumentException, which ends the whole parse.
	 */
	public static BundledDeliveryPackage fromXML(Element parent) {
		BundledDeliveryPackage result = new BundledDeliveryPackage();

		result.guid = parent.getAttribute("guid");
		result.title = parent.getAttribute("title");
		result.shortTitle = parent.getAttribute("shortTitle");
		// Maps an empty productName to null, matching toXML, which writes the attribute only when
		// productName is non-null.
		result.productName = (parent.getAttribute("productName") == null
				|| "".equals(parent.getAttribute("productName")))
				? null 
				: parent.getAttribute("productName");
		result.applicationLayoutIs45x = "true".equals(parent.getAttribute("osxbundled"));

		result.basedOn = parent.getAttribute("based-on");
		String basedOnVersionString = parent.getAttribute("based-on-version");
		if (basedOnVersionString != null && basedOnVersionString.length() > 0) {
			result.basedOnVersion = new Version(basedOnVersionString);
		}

		String qualifier = parent.getAttribute("based-on-version-qualifier");
		if (qualifier != null && qualifier.length() > 0) {
			result.basedOnVersionQualifier = qualifier;
		}

		result.description = parent.getAttribute("description");
		result.packageVersion = parent.getAttribute("packageVersion");
		result.deliveryRuntimeVersion = parent.getAttribute("deliveryRuntimeVersion");
		result.marketplaceGUID = parent.getAttribute("marketplace");
		result.macCleanShowLocation = "true".equals(parent.getAttribute("osx-clean-showlocation"));
		result.silentUpdate = "true".equals(parent.getAttribute("silent-update"));
		// A blank marketplace value, such as one made only of spaces, becomes null, so
		// getMarketplaceGUID never returns whitespace after parsing.
		if (result.marketplaceGUID != null && result.marketplaceGUID.trim().length() == 0)
			result.marketplaceGUID = null;

		result.portalImage = parent.getAttribute("portal-image");
		result.marketplaceEnabled = "true".equals(parent.getAttribute("marketplace-enabled"));
		// These three flags and primary-pack are assigned only when their attribute exists, so
		// field defaults (show on group true, home page and drag false) survive elements written
		// without them.
		if (parent.hasAttribute("show-homepage"))
            result.showOnHomePage = "true".equals(parent.getAttribute("show-homepage"));
		if (parent.hasAttribute("show-group"))
		    result.showOnGroup = "true".equals(parent.getAttribute("show-group"));
		if (parent.hasAttribute("allow-drag"))
            result.allowDrag = "true".equals(parent.getAttribute("allow-drag"));
		if (parent.hasAttribute("primary-pack"))
		       result.primaryPackID = parent.getAttribute("primary-pack");

		result.adminsOnly = "true".equals(parent.getAttribute("admins-only"));

		// Collected locally and stored only after the loop, so after fromXML versions, tasks and
		// images are never null, just empty when no matching children exist. The TreeSets drop
		// entries their ordering treats as equal.
		SortedSet<BundledDeliveryPackageVersion> versions =
			new TreeSet<BundledDeliveryPackageVersion>();
		List<BundledDeliveryPackageWorkspaceTask> tasks =
			new ArrayList<BundledDeliveryPackageWorkspaceTask>();
		SortedSet<BundledSizedImage> images =
		    new TreeSet<BundledSizedImage>();

		NodeList children = parent.getChildNodes();
		// Only direct children are examined, and each tag is tested by a separate if. For
		// single-valued tags such as shortcuts, security or release-notes, a later occurrence
		// overwrites an earlier one.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element)child;
				if (childElement.getTagName().equals("version")) {
					BundledDeliveryPackageVersion version =
						BundledDeliveryPackageVersion.fromXML(childElement);
					versions.add(version);
				}
				if (childElement.getTagName().equals("workspace-task")) {
					BundledDeliveryPackageWorkspaceTask task =
						BundledDeliveryPackageWorkspaceTask.fromXML(childElement);
					tasks.add(task);
				}
				if (childElement.getTagName().equals("image")) {
				    BundledSizedImage image = BundledSizedImage.fromXML(childElement);
				    images.add(image);
				}
				if (childElement.getTagName().equals("delivery-group")) {
				    // Both this tag and groups-for-inclusion-mode add to the same set, so ids from
				    // either form are merged and duplicates collapse.
				    if (result.groupsForInclusionMode == null) {
				        result.groupsForInclusionMode = new TreeSet<String>();
				    }
					result.groupsForInclusionMode.add(childElement.getAttribute("id"));
				}
                if (childElement.getTagName().equals("groups-for-inclusion-mode")) {
                    if (result.groupsForInclusionMode == null) {
                        result.groupsForInclusionMode = new TreeSet<String>();
                    }
                    NodeList groupChildren = childElement.getChildNodes();
                    for (int j = 0; j < groupChildren.getLength(); j++) {
                        Node groupChild = groupChildren.item(j);
                        if (groupChild instanceof Element) {
                            Element groupChildElement = (Element) groupChild;
                            if (groupChildElement.getTagName().equals("group")) {
                                String groupId = groupChildElement.getAttribute("groupId");
                                result.groupsForInclusionMode.add(groupId);
                            }
                        }
					}
				}
				if (childElement.getTagName().equals("shortcuts")) {
					result.shortcuts =
						BundledDeliveryPackageShortcut.fromXML(childElement);
				}
				if (childElement.getTagName().equals("addRemove")) {
					result.addRemove =
						BundledDeliveryPackageAddRemove.fromXML(childElement);
				}
				if (childElement.getTagName().equals("security")) {
					result.security =
						BundledDeliveryPackageSecurity.fromXML(childElement);
				}
				if (childElement.getTagName().equals("promotedOn")) {
				    String epochText = childElement.getTextContent();
	                // Reset before parsing so that a parse failure leaves 0 rather than a value
	                // from an earlier promotedOn element; the failure is logged at WARNING and
	                // parsing continues.
	                result.promotedOn = 0;
				    try {
	                    result.promotedOn = Long.parseLong(epochText);
	                } catch (NumberFormatException e) {
	                    Logger.getLogger(BundledDeliveryPackage.class.getName())
	                        .log(Level.WARNING, "Could not get the update time from bundled delivery package", e);
	                    // ignore, we'll use 0, meaning its the beginning of time
	                }
                }
				if (childElement.getTagName().equals("notifications")) {
				    // Every element child of the wrapper is parsed as a notification whatever its
				    // tag name; a second notifications element replaces the set built from the
				    // first.
				    result.notifications = new TreeSet<BundledDeliveryPackageNotification>();
	                NodeList groupChildren = childElement.getChildNodes();
	                for (int j = 0; j < groupChildren.getLength(); j++) {
	                    Node groupChild = groupChildren.item(j);
	                    if (groupChild instanceof Element) {
	                        result.notifications.add(BundledDeliveryPackageNotification.fromXML((Element) groupChild));
	                    }
                    }
                }
                if (childElement.getTagName().equals("snapshots")) {
                    // Same handling as notifications: each element child becomes a snapshot, and a
                    // repeated wrapper replaces the previous set.
                    result.snapshots = new TreeSet<BundledDeliveryPackageSnapshot>();
                    NodeList groupChildren = childElement.getChildNodes();
                    for (int j = 0; j < groupChildren.getLength(); j++) {
                        Node groupChild = groupChildren.item(j);
                        if (groupChild instanceof Element) {
                            result.snapshots.add(BundledDeliveryPackageSnapshot.fromXML((Element) groupChild));
                        }
                    }
                }
                if (childElement.getTagName().equals("always-check-for-p2-updates")) {
                    result.alwaysCheckP2StyleUpdates = "true".equals(childElement.getAttribute("value"));
                }
                if (childElement.getTagName().equals("allow-other-markets")) {
                    result.allowOtherMarketplaces = "true".equals(childElement.getAttribute("value"));
                }
                if (childElement.getTagName().equals("release-notes")) {
                    result.releaseNotes = childElement.getTextContent();
                }
			}
		}

		// Matches the attribute against enum names without regard to case, so "public" and
		// "PUBLIC" both select PUBLIC. A value that matches no constant leaves the field null, and
		// getAuthenticationLevel then derives the level from admins-only.
		if (parent.getAttribute("authentication-level") != null) {
			String levelName = parent.getAttribute("authentication-level")
				.toString().toUpperCase();
			for (BundledDeliveryAuthenticationLevel authenticationLevel: BundledDeliveryAuthenticationLevel.values()) {
				if (levelName.equals(authenticationLevel.name().toUpperCase())) {
					result.authenticationLevel = authenticationLevel;
					break;
				}
			}
		} else {
			result.authenticationLevel = BundledDeliveryAuthenticationLevel.PUBLIC;
		}

		// Case-insensitive like the level above; an unmatched or empty value leaves inclusionMode
		// null, and getInclusionMode returns that null while toXML writes INCLUDE_ITEMS_IN_SET for
		// it.
		if (parent.getAttribute("groups-inclusion-mode") != null) {
			String modeName = parent.getAttribute("groups-inclusion-mode")
				.toString().toUpperCase();
			for (BundledGroupInclusionMode mode: BundledGroupInclusionMode.values()) {
				if (modeName.equals(mode.name().toUpperCase())) {
					result.inclusionMode = mode;
					break;
				}
			}
		} else {
			result.inclusionMode = BundledGroupInclusionMode.INCLUDE_ITEMS_IN_SET;
		}

		result.setImages(images);
		result.setVersions(versions);
		result.setTasks(tasks);
		return result;
	}



	public long getPromotedOn() {
		return promotedOn;
	}



	public void setPromotedOn(long promotedOn) {
		this.promotedOn = promotedOn;
	}



	public void setImages(SortedSet<BundledSizedImage> images) {
		this.images = images;
	}



	public SortedSet<BundledSizedImage> getImages() {
		return images;
	}



	/**
	 * Returns the first image, in the set's iteration order, whose size is the same as size by ==,
	 * or null when images is null or none matches.
	 */
	public BundledSizedImage getImageBySize(BundledImageSize size) {
		if (this.images == null)
			return null;

		for (BundledSizedImage image: this.images)
			if (image.getSize() == size)
				return image;

		return null;
	}



	public void setPortalImage(String portalImage) {
		this.portalImage = portalImage;
	}



	public String getPortalImage() {
		return portalImage;
	}



	public void setDescription(String description) {
		this.description = description;
	}



	public String getDescription() {
		return description;
	}



	public void setAdminsOnly(boolean adminsOnly) {
		this.adminsOnly = adminsOnly;
	}



	public boolean isAdminsOnly() {
		return adminsOnly;
	}



	public String getPrimaryPackID() {
		return primaryPackID;
	}



	public void setPrimaryPackID(String primaryPackID) {
		this.primaryPackID = primaryPackID;
	}



    public SortedSet<BundledDeliveryPackageNotification> getNotifications() {
        return notifications;
    }



    public void setNotifications(SortedSet<BundledDeliveryPackageNotification> notifications) {
        this.notifications = notifications;
    }



    public SortedSet<BundledDeliveryPackageSnapshot> getSnapshots() {
        return snapshots;
    }



    public void setSnapshots(SortedSet<BundledDeliveryPackageSnapshot> snapshots) {
        this.snapshots = snapshots;
    }



    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }



    public String getPackageVersion() {
        return packageVersion;
    }



    public String getDeliveryRuntimeVersion() {
        return deliveryRuntimeVersion;
    }



    public void setDeliveryRuntimeVersion(String deliveryRuntimeVersion) {
        this.deliveryRuntimeVersion = deliveryRuntimeVersion;
    }



    public void setMarketplaceGUID(String marketGUID) {
        this.marketplaceGUID = marketGUID;
    }



    public String getMarketplaceGUID() {
        return marketplaceGUID;
    }



    public void setAuthenticationLevel(BundledDeliveryAuthenticationLevel authenticationLevel) {
        this.authenticationLevel = authenticationLevel;
    }



    /**
     * With no explicit level set, adminsOnly true yields ADMINS_ONLY and false yields PUBLIC. The
     * field itself is left null, so later changes to adminsOnly still change the result.
     */
    public BundledDeliveryAuthenticationLevel getAuthenticationLevel() {
        if (this.authenticationLevel == null) {
            return adminsOnly ? BundledDeliveryAuthenticationLevel.ADMINS_ONLY : BundledDeliveryAuthenticationLevel.PUBLIC;
        }
        return authenticationLevel;
    }



    public void setGroupsForInclusionMode(SortedSet<String> groupsForInclusionMode) {
		this.groupsForInclusionMode = groupsForInclusionMode;
	}



	/**
	 * A null field yields a new empty set each call; that set is not stored, so adding to it
	 * leaves the package unchanged until setGroupsForInclusionMode is called.
	 */
	public SortedSet<String> getGroupsForInclusionMode() {
		if (this.groupsForInclusionMode == null)
			return new TreeSet<String>();
		return groupsForInclusionMode;
	}



	/**
	 * Returns the raw field, which may be null; unlike toXML, it does not substitute
	 * INCLUDE_ITEMS_IN_SET.
	 */
	public BundledGroupInclusionMode getInclusionMode() {
		return inclusionMode;
	}



	public void setInclusionMode(BundledGroupInclusionMode inclusionMode) {
		this.inclusionMode = inclusionMode;
	}



	public boolean isAllowOtherMarketplaces() {
		return this.allowOtherMarketplaces;
	}



	public void setAllowOtherMarketplaces(boolean allowOtherMarketplaces) {
		this.allowOtherMarketplaces = allowOtherMarketplaces;
	}



	public boolean isAlwaysCheckP2StyleUpdates() {
		return this.alwaysCheckP2StyleUpdates;
	}



	public void setAlwaysCheckP2StyleUpdates(boolean alwaysCheckP2StyleUpdates) {
		this.alwaysCheckP2StyleUpdates = alwaysCheckP2StyleUpdates;
	}



	public void setShowOnGroup(boolean showOnGroup) {
		this.showOnGroup = showOnGroup;
	}



    public void setShowOnHomePage(boolean showOnHomePage) {
        this.showOnHomePage = showOnHomePage;
    }



	public boolean isShowOnGroup() {
		return showOnGroup;
	}



    public boolean isShowOnHomePage() {
        return showOnHomePage;
    }

    public boolean isAllowDrag() {
        return allowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

	public Version getBasedOnVersion() {
		return basedOnVersion;
	}



	public void setBasedOnVersion(Version basedOnVersion) {
		this.basedOnVersion = basedOnVersion;
	}



	public String getBasedOnVersionQualifier() {
		return basedOnVersionQualifier;
	}



	public void setBasedOnVersionQualifier(String basedOnVersionQualifier) {
		this.basedOnVersionQualifier = basedOnVersionQualifier;
	}



	public String getProductName() {
		return productName;
	}



	public void setProductName(String productName) {
		this.productName = productName;
	}



	/**
	 * Written and read as the osxbundled attribute; only the exact text "true" reads back as true.
	 */
	public boolean isApplicationLayoutIs45x() {
		return applicationLayoutIs45x;
	}



	public void setApplicationLayoutIs45x(boolean applicationLayoutIs45x) {
		this.applicationLayoutIs45x = applicationLayoutIs45x;
	}



	/**
	 * Written and read as the osx-clean-showlocation attribute; only the exact text "true" reads
	 * back as true.
	 */
	public boolean isMacCleanShowLocation() {
		return this.macCleanShowLocation;
	}



	public void setMacCleanShowLocation(boolean macCleanShowLocation) {
		this.macCleanShowLocation = macCleanShowLocation;
	}



	/**
	 * Serialised as the text content of a release-notes child element, which toXML writes on every
	 * call.
	 */
	public String getReleaseNotes() {
		return releaseNotes;
	}



	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}



	/**
	 * Written and read as the silent-update attribute; only the exact text "true" reads back as
	 * true.
	 */
	public boolean isSilentUpdate() {
		return silentUpdate;
	}



	public void setSilentUpdate(boolean silentUpdate) {
		this.silentUpdate = silentUpdate;
	}

}
