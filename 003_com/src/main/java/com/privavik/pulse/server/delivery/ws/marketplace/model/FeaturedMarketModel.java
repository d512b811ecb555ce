/*
 * Root wrapper written as a marketplace element with one featured child; the accessors are named
 * getCategory and setCategory but hold a FeaturedModel.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "marketplace")
public class FeaturedMarketModel {
    private FeaturedModel featured;

    @XmlElement(name = "featured")
    public FeaturedModel getCategory() {
        return featured;
    }

    public void setCategory(FeaturedModel category) {
        this.featured = category;
    }
}
