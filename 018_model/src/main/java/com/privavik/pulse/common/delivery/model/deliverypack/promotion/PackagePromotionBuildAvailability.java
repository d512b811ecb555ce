/*
 * Holds three independent flags saying where a promoted build can be obtained, each written to and
 * read from XML as an attribute named on its getter.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlAttribute;

public class PackagePromotionBuildAvailability {

    /**
     * Defaults to false, like the other two flags, when it is never set or the attribute is absent
     * from the XML.
     */
    private boolean availableOnPortal;

    private boolean offlineInstaller;

    private boolean onlineInstaller;

    public PackagePromotionBuildAvailability() {
    }

    @XmlAttribute(name = "available-on-portal")
    public boolean isAvailableOnPortal() {
        return availableOnPortal;
    }

    public void setAvailableOnPortal(boolean availableOnPortal) {
        this.availableOnPortal = availableOnPortal;
    }

    public void setOfflineInstaller(boolean offlineInstaller) {
        this.offlineInstaller = offlineInstaller;
    }

    @XmlAttribute(name = "offline-installer")
    public boolean isOfflineInstaller() {
        return offlineInstaller;
    }

    public void setOnlineInstaller(boolean onlineInstaller) {
        this.onlineInstaller = onlineInstaller;
    }

    @XmlAttribute(name = "online-installer")
    public boolean isOnlineInstaller() {
        return onlineInstaller;
    }

}
