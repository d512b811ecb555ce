/*
 * Groups the versions of six related sources of a promotion package, each mapped to its own child
 * XML element by its getter's annotation. Every field is independent and may stay null, and
 * nothing here checks that a source is present or that versions agree.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlElement;

public class PackageSources {
    
    private PackageSourceVersion accessPolicy;
    
    private PackageSourceVersion deliveryGroup;
    
    private PackageSourceVersion securityPolicy;
    
    private PackageSourceVersion deliveryPackage;
    
    private PackageSourceVersion environmentalPolicy;

    private PackageSourceVersion marketplace;

    public PackageSources() {
    }
    
    /**
     * A null value is left out when written, and the field stays null when the element is missing
     * on read.
     */
    @XmlElement(name = "delivery-package")
    public PackageSourceVersion getDeliveryPackage() {
        return deliveryPackage;
    }

    public void setDeliveryPackage(PackageSourceVersion deliveryPackage) {
        this.deliveryPackage = deliveryPackage;
    }

    @XmlElement(name = "access-policy")
    public PackageSourceVersion getAccessPolicy() {
        return accessPolicy;
    }

    public void setAccessPolicy(PackageSourceVersion accessPolicy) {
        this.accessPolicy = accessPolicy;
    }

    @XmlElement(name = "security-policy")
    public PackageSourceVersion getSecurityPolicy() {
        return securityPolicy;
    }
    
    public void setSecurityPolicy(PackageSourceVersion securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    @XmlElement(name = "environmental-policy")
    public PackageSourceVersion getEnvironmentalPolicy() {
        return environmentalPolicy;
    }
    
    public void setEnvironmentalPolicy(PackageSourceVersion environmentalPolicy) {
        this.environmentalPolicy = environmentalPolicy;
    }

    public void setMarketplace(PackageSourceVersion marketplace) {
        this.marketplace = marketplace;
    }

    /**
     * Marketplace follows the same pattern as the other five sources; changing an element name
     * here changes the XML format that existing files were written with.
     */
    @XmlElement(name = "marketplace")
    public PackageSourceVersion getMarketplace() {
        return marketplace;
    }

}
