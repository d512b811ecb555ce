package com.privavik.pulse2.model;

/**
 * A unit that software requires (or takes when available, if optional).
 */
public class RealmSoftwareRequiredCapability extends AbstractRequiredCapability {
}
