/*
 * Represents one user with a lower-cased id, a name and a creation timestamp. equals, hashCode and
 * compareTo use only the id, so in a sorted set users are ordered by id, and two users with the
 * same id count as one even if their names differ.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

public class DeliveryUser extends ModelObject implements
    Comparable<DeliveryUser> {

    private String id;
    private String name;
    private long createdOn;

    public DeliveryUser() {
    }

    @XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Stores the id lower-cased, so "ABC" becomes "abc". A null argument throws
        // NullPointerException, and equals, hashCode and compareTo also need the id to be set
        // first.
        this.id = id.toLowerCase();
    }

    @XmlAttribute(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(required = true, name = "created-on")
    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {//NOSONAR
            return true;
        }
        if (!(obj instanceof DeliveryUser)) {
            return false;
        }
        DeliveryUser user = (DeliveryUser) obj;
        return id.equals(user.id);
    }

    @Override
    public int hashCode() {
        return 17 * id.hashCode();
    }

    public int compareTo(DeliveryUser o) {
        if (this == o) {//NOSONAR
            return 0;
        }
        return id.compareTo(o.getId());
    }

    @Override
    public String toString() {
        return new StringBuilder("Admin(").append(id).append(")").toString();
    }

    public boolean idMatches(String value) {
        if (value == null) {
            return false;
        }
        // Lower-cases the argument so the comparison ignores case; null returns false.
        value = value.toLowerCase();
        return getId().equals(value);
    }

}
