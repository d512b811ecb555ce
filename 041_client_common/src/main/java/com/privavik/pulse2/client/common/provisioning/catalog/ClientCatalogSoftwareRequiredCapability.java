package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;

/**
 * A unit that catalog software requires, as the catalog's software model holds it; its filter says
 * on which platforms the requirement applies.
 */
public class ClientCatalogSoftwareRequiredCapability extends RealmSoftwareRequiredCapability {
}
