/*
 * Answers the admin console's lookups and id-uniqueness checks from the objects
 * DeliveryDataService returns for each type, and reports the signed-in user from the web service
 * client's authentication. Every lookup goes through find, which asks DeliveryDataService for the
 * whole list of the type on each call and scans it linearly. The single shared instance keeps no
 * state of its own.
 */
package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import java.util.function.Function;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The admin console's model: the objects of the local meta area, as DeliveryDataService loads
 * them, looked up by id, and the user signed in to the server.
 */
public class AdminConsoleRoot {

	/**
	 * ACTIVE leaves out the objects marked deleted.
	 */
	public enum VersionedModelObjectFilter {
		/**
		 * The only filter; a null filter keeps deleted objects.
		 */
		ACTIVE
	}

	/**
	 * Created eagerly. It holds no fields, so all callers share the same view of
	 * DeliveryDataService.
	 */
	private static final AdminConsoleRoot root = new AdminConsoleRoot();

	public static AdminConsoleRoot getRoot() {
		return root;
	}

	/**
	 * The user of the console's sign-in, the author of its commits; null when not signed in.
	 */
	public String getUserId() {
		// The authentication is read again on each call, so a sign-in or sign-out is reflected at
		// once.
		AuthenticationKey key = DeliveryWebServiceClient.getInstance().getAuthentication();
		return key == null ? null : key.getUser();
	}

	/**
	 * Unlike getPackageByID, these lookups take no filter and can return objects marked deleted.
	 */
	public SoftwarePack getPackByID(String id) {
		return find(SoftwarePack.class, SoftwarePack::getId, id);
	}

	public DeliveryPackage getPackageByID(String id, VersionedModelObjectFilter filter) {
		// For example, a package marked deleted comes back with a null filter but gives null with
		// ACTIVE.
		return filter(find(DeliveryPackage.class, DeliveryPackage::getId, id), filter);
	}

	public AccessPolicy getAccessPolicy(String id) {
		return find(AccessPolicy.class, AccessPolicy::getId, id);
	}

	public SecurityPolicy getSecurityPolicy(String id) {
		return find(SecurityPolicy.class, SecurityPolicy::getId, id);
	}

	public DeliveryGroup getDeliveryGroup(String id) {
		return find(DeliveryGroup.class, DeliveryGroup::getId, id);
	}

	// an id is unique when no object of the type has it, deleted ones included

	public boolean isPackageIDUnique(String id) {
		return find(DeliveryPackage.class, DeliveryPackage::getId, id) == null;
	}

	public boolean isThirdPartyLibraryIDUnique(String id) {
		return find(ThirdPartyLibrary.class, ThirdPartyLibrary::getId, id) == null;
	}

	public boolean isAccessPolicyIDUnique(String id) {
		// Reuses the unfiltered getter, which also finds deleted policies.
		return getAccessPolicy(id) == null;
	}

	public boolean isDelegationPolicyIDUnique(String id) {
		return find(DelegationPolicy.class, DelegationPolicy::getId, id) == null;
	}

	public boolean isEnvironmentalPolicyIDUnique(String id) {
		return find(EnvironmentalPolicy.class, EnvironmentalPolicy::getId, id) == null;
	}

	public boolean isSecurityPolicyIDUnique(String id) {
		return getSecurityPolicy(id) == null;
	}

	public boolean isMarketplaceIDUnique(String id) {
		return find(Marketplace.class, Marketplace::getId, id) == null;
	}

	public boolean isDeliveryGroupIDUnique(String id) {
		return getDeliveryGroup(id) == null;
	}

	/**
	 * A null object passes through unchanged, and only the pairing of ACTIVE with a deleted object
	 * gives null.
	 */
	private static <E extends VersionedModelObject> E filter(E object, VersionedModelObjectFilter filter) {
		if (object != null && filter == VersionedModelObjectFilter.ACTIVE && object.isDeleted()) {
			return null;
		}
		return object;
	}

	/**
	 * Returns the first object, in list order, whose id equals the given one. A null id matches
	 * nothing, so every isXIDUnique(null) returns true. Each call passes a fresh
	 * NullProgressMonitor, so the lookup can be neither cancelled nor followed.
	 */
	private static <E extends ModelObject> E find(Class<E> type, Function<E, String> idOf, String id) {
		for (E object : DeliveryDataService.getInstance().get(type, new NullProgressMonitor())) {
			if (id != null && id.equals(idOf.apply(object))) {
				return object;
			}
		}
		return null;
	}
}
