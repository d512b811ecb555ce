/*
 * Builds the page model for a single delivery group. `initialize` first tries to resolve the
 * logged-in user, then reads the `group.id` request parameter and resolves it to a group. That
 * parameter is filled by `HomeServlet` from `/g/` and `/migrated` addresses. When the group
 * exists, `initialize` also loads the installer descriptions that user may see in it. The getters
 * are meant for use after `initialize` has returned true.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.util.SortedSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupContext extends AbstractContext {

    private ResolvedUser userLoggedIn;

    private DeliveryGroup group;
    private SortedSet<AvailableInstallersDescription> installersDescriptions;
    
    @Override
    public boolean initialize(HttpServletRequest request, HttpServletResponse response) {
        //Try to validate login
        try {
            // A failed login check is only logged, so the page can still render for an anonymous
            // visitor with `userLoggedIn` left null.
            userLoggedIn = AuthenticationService.getInstance()
                .getOrValidateUserForWebRequest(request, response);
        } catch (Exception e) {
            DeliveryLog.io()
                .log(Level.WARNING, "Unable to validate login", e);
        }

        String groupID = request.getParameter("group.id"); 
        group = getGroupInfo(groupID);
        
        // Installer descriptions are loaded only for a resolved group, so `installersDescriptions`
        // stays null whenever `initialize` returns false.
        if (group != null) {
            installersDescriptions = PortalHelper
                .getInstance()
                .getInstallersDescriptionsForGroup(userLoggedIn,
                        groupID);
        }

        if (group == null)
            return false;
        
        return true;
    }

    public ResolvedUser getUserLoggedIn() {
        return userLoggedIn;
    }
    
    /**
     * Relies on `initialize` having returned true, since `group` is null otherwise.
     */
    public String getID() {
        return group.getId();
    }
    
    public boolean hasVisiblePackages() {
        return !installersDescriptions.isEmpty();
    }
    
    /**
     * Returns null for a missing id; otherwise resolves either the "migrated" pseudo group or a
     * group from the model cache, which also yields null for unknown ids.
     */
    private DeliveryGroup getGroupInfo(String groupId) {
        if (groupId == null) {
            return null;
        }

        /*
         * Pseudo group for migrated packages
         */
        if (groupId.equals("migrated")) {
            // A fresh pseudo group is built on every call; its id "migrated" matches the
            // `group.id` that `HomeServlet` sets for `/migrated` addresses.
            DeliveryGroup group = new DeliveryGroup();
            group.setId("migrated");
            group
                    .setDescription("Migrated packages pending promotion after upgrade of the Secure Delivery Center from the 2012 release. Once promoted, packages will no longer be visible here. Web install flows will not be available until packages have been promoted.");
            group.setName("Migrated Packages");
            group.setWebAddress("migrated");
            return group;
        }

        return ModelCache.getInstance().getGroups().get(groupId);

    }
    
    public SortedSet<AvailableInstallersDescription> getInstallersDescriptions() {
        return installersDescriptions;
    }
    
    public boolean isAuthorizedForGroup() {
        return PortalHelper.getInstance().isAuthorizedForGroup(userLoggedIn, group);
    }
    
    public DeliveryGroup getGroup() {
        return group;
    }

}
