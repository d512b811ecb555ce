/*
 * Carries a single password string, mapped to the admin-password XML attribute, which it stores
 * and returns unchanged.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

public class PackagePromotionSecurity extends ModelObject {

    /**
     * Null until set; the setter neither checks nor transforms the value.
     */
    private String encodedPassword;

    public PackagePromotionSecurity() {
    }

    public void setEncodedPassword(String encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    @XmlAttribute(name = "admin-password")
    public String getEncodedPassword() {
        return encodedPassword;
    }

}
