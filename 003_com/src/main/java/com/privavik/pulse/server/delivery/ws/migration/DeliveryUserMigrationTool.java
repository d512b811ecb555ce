/*
 * Migrates users only when the last-run version is absent, or at or below 4.4.0.v201205281130, and
 * differs from the current version. Inside one model transaction it makes sure a
 * DeliveryGroupUsers record exists. When there is no DeliveryUsers record with users, it builds
 * one from DeliverySystemAdmins, one user per admin, and saves both. The transaction is unlocked
 * in finally.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmin;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * This migration tool takes existing default data (administrators) and migrates them to the new delivery
 *  structural model (DeliveryUsers).
 */
public class DeliveryUserMigrationTool implements IMigrationTool {
	private Logger logger = Logger.getLogger(getClass().getName());
	
	@Override
	public void migrate(MigrationContext context) throws Exception {
		if (context.getLastRunVersion() != null && context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201205281130")) > 0)
			return;
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			return;
		
		logger.log(Level.INFO, "Migrating legacy delivery users");
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			DeliveryGroupUsers groupUsers = transaction.getImmutable(DeliveryGroupUsers.class, null);
			if (groupUsers == null) { 
				groupUsers = new DeliveryGroupUsers();
				groupUsers.setNonVCPath(new Path("system-config"));
				groupUsers.setGroups(new TreeSet<>());
				
				transaction.saveImmutable(groupUsers);
			}
			
			DeliveryUsers deliveryUsers = transaction.getImmutable(DeliveryUsers.class, null);
			// An existing non-empty user list is left as it is, so an earlier migration's users
			// are not rebuilt.
			if (deliveryUsers == null || deliveryUsers.getUsers() == null || deliveryUsers.getUsers().isEmpty()) {
				deliveryUsers = new DeliveryUsers();
				deliveryUsers.setNonVCPath(new Path("system-config"));
				deliveryUsers.setUsers(new TreeSet<DeliveryUser>());
				
				DeliverySystemAdmins systemAdmins = transaction.getImmutable(DeliverySystemAdmins.class, null);
				// A DeliverySystemAdmins record must exist here, because getAdmins is called on it
				// without a null check.
				for (DeliverySystemAdmin user : systemAdmins.getAdmins()) {
					DeliveryUser transformedUser = new DeliveryUser();
					transformedUser.setId(user.getId());
					// Only the id and assignedOn are read from each admin, so the id is also used
					// as the display name.
					transformedUser.setName(user.getId());
					// An assignedOn of zero or less is treated as unset and replaced by the
					// current time.
					if (user.getAssignedOn() > 0) {
						transformedUser.setCreatedOn(user.getAssignedOn());
					} else {
						transformedUser.setCreatedOn(System.currentTimeMillis());
					}
					deliveryUsers.getUsers().add(transformedUser);
				}
				
				transaction.saveImmutable(deliveryUsers);
				// The admins record is saved unchanged, alongside the new users.
				transaction.saveImmutable(systemAdmins);
			}
		} finally {
			transaction.unlock();
		}
	}
}
