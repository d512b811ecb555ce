package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * What the portal shows to a user (null for an anonymous visitor): the groups and promoted
 * packages the user may see, from the portal's ModelCache. A package is seen by everyone when it
 * is PUBLIC, by any signed-in user when AUTHENTICIATED, by the members of one of its groups when
 * RESTRICTED and by the administrators of one of its groups when ADMINS_ONLY; system
 * administrators see everything. Groups follow the same levels with their own id.
 */
public class PortalHelper {

	private static final PortalHelper instance = new PortalHelper();

	public static PortalHelper getInstance() {
		return instance;
	}

	private PortalHelper() {
	}

	public boolean isAuthorizedForPackage(ResolvedUser user, AvailableInstallersDescription description) {
		BundledDeliveryAuthenticationLevel level = description.getAuthenticationLevel();
		if (level == null || level == BundledDeliveryAuthenticationLevel.PUBLIC) {
			return true;
		}
		if (user == null) {
			return false;
		}
		if (user.isSystemAdmin() || level == BundledDeliveryAuthenticationLevel.AUTHENTICIATED) {
			return true;
		}
		Set<String> groups = ModelCache.getInstance().getGroupsFor(description);
		Set<String> userGroups = level == BundledDeliveryAuthenticationLevel.RESTRICTED ? user.getMembersOfGroups() : user.getAdminsOfGroups();
		return userGroups != null && containsAny(groups, userGroups);
	}

	public boolean isAuthorizedForGroup(ResolvedUser user, DeliveryGroup group) {
		DeliveryAuthenticationLevel level = group.getAuthenticationLevel();
		if (level == null || level == DeliveryAuthenticationLevel.PUBLIC) {
			return true;
		}
		if (user == null) {
			return false;
		}
		if (user.isSystemAdmin() || level == DeliveryAuthenticationLevel.AUTHENTICIATED || level == DeliveryAuthenticationLevel.INHERITED) {
			return true;
		}
		Set<String> userGroups = level == DeliveryAuthenticationLevel.RESTRICTED ? user.getMembersOfGroups() : user.getAdminsOfGroups();
		return userGroups != null && userGroups.contains(group.getId());
	}

	private static boolean containsAny(Set<String> set, Set<String> candidates) {
		for (String candidate : candidates) {
			if (set.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The groups the user may open.
	 */
	public SortedSet<DeliveryGroup> getGroupsForUser(ResolvedUser user) {
		SortedSet<DeliveryGroup> result = new TreeSet<DeliveryGroup>();
		for (DeliveryGroup group : ModelCache.getInstance().getAllGroups()) {
			if (isAuthorizedForGroup(user, group)) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * The promoted packages shown on the home page that the user may see.
	 */
	public SortedSet<AvailableInstallersDescription> getInstallersDescriptionsForHome(ResolvedUser user) {
		SortedSet<AvailableInstallersDescription> result = new TreeSet<AvailableInstallersDescription>();
		for (AvailableInstallersDescription description : ModelCache.getInstance().getAllPackageInstallers()) {
			if (description.isShowOnHomePage() && isAuthorizedForPackage(user, description)) {
				result.add(description);
			}
		}
		return result;
	}

	/**
	 * The promoted packages of a group (or of the pseudo group "migrated") that the user may see.
	 */
	public SortedSet<AvailableInstallersDescription> getInstallersDescriptionsForGroup(ResolvedUser user, String groupId) {
		SortedSet<AvailableInstallersDescription> result = new TreeSet<AvailableInstallersDescription>();
		for (AvailableInstallersDescription description : ModelCache.getInstance().getAllPackageInstallers()) {
			if (ModelCache.getInstance().getGroupsFor(description).contains(groupId) && isAuthorizedForPackage(user, description)) {
				result.add(description);
			}
		}
		return result;
	}

	/**
	 * The delivery packages behind getInstallersDescriptionsForGroup.
	 */
	public SortedSet<DeliveryPackage> getDeliveryPackagesForGroup(ResolvedUser user, String groupId) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (AvailableInstallersDescription description : getInstallersDescriptionsForGroup(user, groupId)) {
			DeliveryPackage deliveryPackage = ModelCache.getInstance().getPackageByID(description.getId());
			if (deliveryPackage != null) {
				result.add(deliveryPackage);
			}
		}
		return result;
	}

	/**
	 * The description a snapshot of a package keeps beside its promotion
	 * (artifacts/promoted-packages/<id>/<version>/snapshot-installers-description.xml), or null
	 * when there is none.
	 */
	public AvailableInstallersDescription getSnapshotInstallersDescription(String snapshotId, String version) {
		if (snapshotId == null || version == null || !isSegment(snapshotId) || !isSegment(version)) {
			return null;
		}
		File descriptor = new File(ModelTransaction.getDataDirectory(),
				"artifacts/promoted-packages/" + snapshotId + "/" + version + "/snapshot-installers-description.xml");
		if (!descriptor.isFile()) {
			return null;
		}
		try {
			return DeliveryMarshaller.getInstance().unmarshalFromFile(AvailableInstallersDescription.class, descriptor, false);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to read snapshot " + descriptor, e);
			return null;
		}
	}

	private static boolean isSegment(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.contains("..");
	}
}
