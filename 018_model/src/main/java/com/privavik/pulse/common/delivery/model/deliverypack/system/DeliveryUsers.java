/*
 * Holds the sorted set of users as the users XML root, with one user element each, and looks up a
 * user by id. doReload adopts another instance's set, and validate accepts any state.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement( name = "users" )
@MetaDataPath( base = "system-config", name = "users.xml", nesting = 0, singleFile = true )
public class DeliveryUsers extends ImmutableModelObject {

    private SortedSet<DeliveryUser> users;

    public DeliveryUsers() {
    }

    @XmlElement( name = "user" )
    public SortedSet<DeliveryUser> getUsers() {
        return users;
    }
    
    /**
     * Scans linearly, ignoring case; returns null for a null set, a null id or no match.
     */
    public DeliveryUser getUserByID( String id ) {
        if ( users == null ) {
            return null;
        }
        for ( DeliveryUser user : users ) {
            if ( user.getId().equalsIgnoreCase( id ) ) {
                return user;
            }
        }
        return null;
    }

    public void setUsers( SortedSet<DeliveryUser> users ) {
        this.users = users;
    }

    @Override
    public void doReload( ImmutableModelObject original ) {
        DeliveryUsers typed = (DeliveryUsers) original;
        // Shares the original's set rather than copying it, so changes made through one object are
        // seen through the other.
        this.users = typed.users;
    }

    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }

}
