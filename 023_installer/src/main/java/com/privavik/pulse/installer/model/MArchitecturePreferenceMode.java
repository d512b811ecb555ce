/*
 * The three architecture modes that MArchitecturePreference maps its mode strings to.
 */
package com.privavik.pulse.installer.model;

public enum MArchitecturePreferenceMode {

    REQUIRE_32, PREFER_64, SAME_AS_INSTALLER
    
}
