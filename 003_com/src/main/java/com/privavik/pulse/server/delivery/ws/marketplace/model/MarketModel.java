package com.privavik.pulse.server.delivery.ws.marketplace.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * One market of the markets listing, with the categories offered in it.
 */
public class MarketModel extends IdentifiableModel {
    private List<CategoryModel> category;

    public MarketModel() {
    }

    public MarketModel(String id, String name) {
        setId(id);
        setName(name);
    }

    @XmlElement(name = "category")
    public List<CategoryModel> getCategory() {
        return category;
    }

    public void setCategory(List<CategoryModel> category) {
        this.category = category;
    }
}
