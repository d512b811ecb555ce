/*
 * Builds the model for the portal home page. `initialize` resolves the user, then collects the
 * groups and home-page installer descriptions that user may see, adding a "migrated" pseudo group
 * when any installer belongs to it. Later queries work from those two sets. `shouldPromptForLogin`
 * additionally scans the whole model cache to decide whether logging in would reveal packages to
 * an anonymous visitor. `getPackagesCountFor` and `hasVisibleGroups` ask the portal helper afresh
 * on every call.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.util.Collection;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HomeContext extends AbstractContext {

    SortedSet<DeliveryGroup> groups;
    SortedSet<AvailableInstallersDescription> installersDescriptions;
	ResolvedUser userLoggedIn;
	
	@Override
	public boolean initialize(HttpServletRequest request, HttpServletResponse response) {
		//Try to validate login
		try {
			// As on the group page, a failed login check is logged and the user stays null.
			userLoggedIn = AuthenticationService.getInstance()
				.getOrValidateUserForWebRequest(request, response);
		} catch (Exception e) {
			DeliveryLog.io()
				.log(Level.WARNING, "Unable to validate login", e);
		}

		this.groups = PortalHelper
			.getInstance().getGroupsForUser(userLoggedIn);

	    this.installersDescriptions = PortalHelper
			.getInstance().getInstallersDescriptionsForHome(userLoggedIn);
		
	    // Returning false signals that the user has neither groups nor home-page installers to
	    // show.
	    if (this.groups.isEmpty() && this.installersDescriptions.isEmpty())
	    	return false;

		if (this.installersDescriptions != null) {
			for (AvailableInstallersDescription dp : this.installersDescriptions){
		    	// Any installer assigned to the "migrated" group adds a pseudo group to `groups`,
		    	// so migrated packages get their own entry on the home page.
		    	for (String groupID : ModelCache.getInstance().getGroupsFor(dp)) {
		    		if (groupID.equals("migrated"))
		    			groups.add(newMigratedGroup(groupID));
		    	}
		    }
		}
		return true;
	}
	
	/**
	 * The pseudo group uses "migrated" for every field, unlike the longer name and description
	 * that `GroupContext` gives it.
	 */
	DeliveryGroup newMigratedGroup(String groupID) {
		DeliveryGroup group = new DeliveryGroup();
		group.setId("migrated");
		group.setDescription("migrated");
		group.setName("migrated");
		group.setWebAddress("migrated");
		
		return group;
	}
	
	public boolean isNothingAvailableToUser() {
		if (this.groups.isEmpty() && this.installersDescriptions.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prompts only an anonymous user on a non-clean install who currently sees nothing, and then
	 * only if some package would become visible after login.
	 */
	public boolean shouldPromptForLogin() {
		if (userLoggedIn == null) {
			if (!isCleanInstall() && !isSomethingavailabletoUser()) {
				return arePackagesAvailableIfLogIn();
			}
		}
		
		return false;
	}
	
	public boolean isSomethingavailabletoUser() {
		return !isNothingAvailableToUser();
	}
	
	
	/**
	 * True if a promoted home-page installer needs more than public access, or if any group would
	 * gain packages after login.
	 */
	private boolean arePackagesAvailableIfLogIn() {
		for (AvailableInstallersDescription availableInstaller : ModelCache.getInstance().getPromotedPackages().values()) {
			if (availableInstaller.isShowOnHomePage()) {
				// found package on front page
				if (availableInstaller.getAuthenticationLevel() != BundledDeliveryAuthenticationLevel.PUBLIC)
					return true;
			}
		}
		
		for (DeliveryGroup group : ModelCache.getInstance().getAllGroups()) {
			if (hasPackagesIfLogin(group))
				return true;
		}
		
		return false;
	}
	
	/**
	 * A package counts when it and the group are not both public and the package's inclusion mode
	 * places it in this group.
	 */
	private boolean hasPackagesIfLogin(DeliveryGroup group) {
		Collection<DeliveryPackage> packages = ModelCache
				.getInstance().getAllPackages();

		for (DeliveryPackage dp : packages) {
			if (!(group.getAuthenticationLevel() == DeliveryAuthenticationLevel.PUBLIC && dp.getAuthenticationLevel() == DeliveryAuthenticationLevel.PUBLIC)
					&& isGroupIncluded(dp.getGroupsForInclusionMode(), dp.getGroupsInclusionMode(), group.getId()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Example: ids {a, b}, mode `EXCLUDE_ITEMS_IN_SET`, groupId c gives included false and returns
	 * true. Any mode other than the two handled here, including null, returns false.
	 */
	private boolean isGroupIncluded(SortedSet<IDValue> ids, GroupsInclusionMode mode, String groupId)  {
        boolean included = false;
        for (IDValue value : ids) {
            if (value.getId().equals(groupId)) {
                included = true;
                break;
            }
        }

        if (mode==GroupsInclusionMode.INCLUDE_ITEMS_IN_SET) {
            // return the inclusion 
            return included;
        } else if (mode==GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET) {
            // return the exclusion
            return !included;
        }
        return false;
    }
	
	public boolean isCleanInstall() {
		return ModelCache.getInstance().isCleanInstall();
	}
	
	public SortedSet<DeliveryGroup> getGroups() {
		return this.groups;
	}
	
	public SortedSet<AvailableInstallersDescription> getInstallersDescriptions() {
		return this.installersDescriptions;
	}
	
    /**
     * Recomputed through the portal helper on every call, so page loops that call it per group
     * repeat the lookup.
     */
    public int getPackagesCountFor(String groupID) {
    	return PortalHelper
			.getInstance().getDeliveryPackagesForGroup(this.userLoggedIn, groupID).size();
    }
    
    /**
     * Stops at the first group with at least one package for the user.
     */
    public boolean hasVisibleGroups() {
    	for (DeliveryGroup group : this.groups)
    		if (getPackagesCountFor(group.getId()) > 0)
    			return true;
    	
    	return false;
    }


}
