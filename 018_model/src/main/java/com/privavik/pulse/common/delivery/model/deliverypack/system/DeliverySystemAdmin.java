/*
 * Represents one system admin by a lower-cased id and a long timestamp, for use in sorted sets.
 * equals, hashCode and compareTo all rely on the id alone, so two admins with the same id count as
 * the same entry whatever their timestamps.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

public class DeliverySystemAdmin extends ModelObject implements
        Comparable<DeliverySystemAdmin> {

    private String id;

    private long assignedOn;

    public DeliverySystemAdmin() {
    }

    @XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Lower-cases on the way in, so "ABC" is stored as "abc". A null id throws
        // NullPointerException, and equals, hashCode and compareTo also need the id to be set
        // first.
        this.id = id.toLowerCase();
    }

    /**
     * The XML attribute is named created-on although the property is assignedOn.
     */
    @XmlAttribute(required = true, name = "created-on")
    public long getAssignedOn() {
        return assignedOn;
    }

    public void setAssignedOn(long assignedOn) {
        this.assignedOn = assignedOn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {//NOSONAR
            return true;
        }
        if (!(obj instanceof DeliverySystemAdmin)) {
            return false;
        }
        DeliverySystemAdmin admin = (DeliverySystemAdmin) obj;
        return id.equals(admin.id);
    }

    @Override
    public int hashCode() {
        return 17 * id.hashCode();
    }

    public int compareTo(DeliverySystemAdmin o) {
        if (this == o) {//NOSONAR
            return 0;
        }
        return id.compareTo(o.getId());
    }

    @Override
    public String toString() {
        return new StringBuilder("Admin(").append(id).append(")").toString();
    }

    /**
     * Lower-cases the argument to match the stored form, so "ABC" matches an id set as "abc"; null
     * returns false.
     */
    public boolean idMatches(String value) {
        if (value == null) {
            return false;
        }
        value = value.toLowerCase();
        return getId().equals(value);
    }
}
