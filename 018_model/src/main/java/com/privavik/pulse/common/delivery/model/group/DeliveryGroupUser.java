/*
 * One member of a user group, identified by a lower-cased id and optionally carrying an admin
 * flag. Ids are lower-cased on entry and idMatches lower-cases its argument, so matching ignores
 * case. equals, hashCode and compareTo all read id directly, so each needs setId to have been
 * called first.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DeliveryGroupUser extends ModelObject implements
        Comparable<DeliveryGroupUser> {

    private String id;
    private FlagValue admin;

    public DeliveryGroupUser() {
    }

    @XmlAttribute(required = true)
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        // Lower-casing here makes "User1" and "user1" the same member; a null id throws
        // NullPointerException.
        this.id = id.toLowerCase();
    }

    @XmlElement(name = "admin")
    public FlagValue getAdmin() {
        return admin;
    }

    public void setAdmin(FlagValue value) {
        this.admin = value;
    }

    public boolean hasAdminCapability() {
        // Admin capability means only that a flag object is present, whatever value it holds.
        if (this.admin != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof DeliveryGroupUser))
            return false;
        DeliveryGroupUser other = (DeliveryGroupUser) obj;
        // Both ids must be non-null; because setId lower-cases, this comparison is effectively
        // case-insensitive.
        return this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id.hashCode();
        return result;
    }

    public int compareTo(DeliveryGroupUser e2) {
        if (this == e2)
            return 0;
        // Ordering is on the lower-cased id, so a SortedSet of these holds one entry per id.
        return this.id.compareTo(e2.getId());
    }

    @Override
    public String toString() {
        return "Group User(" + id + ")";
    }

    public boolean idMatches(String id) {
        // A null argument never matches rather than throwing.
        if (id == null)
            return false;
        // For example, a stored "user1" matches "USER1".
        return getId().equals(id.toLowerCase());
    }
}
