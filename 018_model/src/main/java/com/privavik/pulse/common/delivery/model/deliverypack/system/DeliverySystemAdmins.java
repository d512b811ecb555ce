/*
 * Holds the sorted set of system admins as the admins XML root, with one admin element per entry,
 * and finds an admin by id. doReload takes over another instance's set, and validate accepts any
 * state.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement( name = "admins" )
@MetaDataPath( base = "system-config", name = "admins.xml", nesting = 0, singleFile = true )
public class DeliverySystemAdmins extends ImmutableModelObject {

    private SortedSet<DeliverySystemAdmin> admins;

    public DeliverySystemAdmins() {
    }
    
    @XmlElement( name = "admin" )
    public SortedSet<DeliverySystemAdmin> getAdmins() {
        return admins;
    }
    
    /**
     * Scans linearly with equalsIgnoreCase, so "ABC" finds an admin stored as "abc". It returns
     * null when the set is null, the id is null, or no id matches.
     */
    public DeliverySystemAdmin getAdminByID( String id ) {
        if ( admins == null ) {
            return null;
        }
        for ( DeliverySystemAdmin admin : admins ) {
            if ( admin.getId().equalsIgnoreCase( id ) ) {
                return admin;
            }
        }
        return null;
    }

    public void setAdmins(SortedSet<DeliverySystemAdmin> admins) {
        this.admins = admins;
    }

    @Override
    public void doReload( ImmutableModelObject original ) {
        DeliverySystemAdmins typed = (DeliverySystemAdmins) original;
        // Takes the original's set reference itself, so both objects then share one set.
        this.admins = typed.admins;
    }

    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }

}
