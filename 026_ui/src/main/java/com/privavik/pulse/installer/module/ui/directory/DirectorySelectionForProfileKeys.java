package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Publicly visible keys for the DirectorySelectionForProfile module.
 */
public interface DirectorySelectionForProfileKeys extends ConsumedKeySet {

    /**
     * Marked required=false, so configurations may leave it out. Every other key in this set uses
     * the default.
     */
    @KeyMeta( name = "profile.coexistence.enabled", required=false )
    BooleanKey COEXISTENCE_ENABLED = new BooleanKey();

    /**
     * The profile title.
     */
    @KeyMeta(name = "profile.destination.title")
    TextKey PROFILE_TITLE = new TextKey();
    
    /**
     * The profile message.
     */
    @KeyMeta(name = "profile.destination.message")
    TextKey PROFILE_MESSAGE = new TextKey();
    
    /**
     * The profile directory caption.
     */
    @KeyMeta(name = "profile.destination.directory")
    TextKey PROFILE_DIRECTORY = new TextKey();

    /**
     * The error string displayed if the selected location is already used by another profile.
     */
    @KeyMeta(name = "destination.error.already.used.by.another.profile")
    TextKey ERROR_LOCATION_ALREADY_USED_BY_ANOTHER_PROFILE = new TextKey();

    /**
     * The error string displayed if the location is known to be restricted.
     */
	@KeyMeta(name="destination.error.location.known.restricted")
	TextKey ERROR_LOCATION_KNOWN_RESTRICTED = new TextKey();
	
    /**
     * The warning string displayed if the location is typically restricted.
     */
    @KeyMeta(name="destination.warning.location.typically.restricted")
    TextKey WARNING_LOCATION_TYPICALLY_RESTRICTED = new TextKey();
    
    /**
     * If true the occurrence of a restricted location is a fatal error.
     */
    @KeyMeta(name="destination.restricted.location.fatal.error")
    BooleanKey RESTRICTED_LOCATION_FATAL_ERROR = new BooleanKey();

    /**
     * The error string displayed if the location contains internationalized characters.
     */
    @KeyMeta(name="destination.error.location.contains.i18n.chars")
    TextKey ERROR_LOCATION_CONTAINS_I18N_CHARS = new TextKey();
    
    /**
     * Unlike the restricted-location and i18n errors, this message has no companion fatal-error
     * flag in this set.
     */
    @KeyMeta(name="destination.error.location.needs.additional.parent.on.mac")
    TextKey ERROR_LOCATION_NEEDS_ADDITIONAL_PARENT_ON_MAC = new TextKey();

    /**
     * If true the occurrence of a internationalized location is a fatal error.
     */
    @KeyMeta(name="destination.i18n.location.fatal.error")
    BooleanKey I18N_LOCATION_FATAL_ERROR = new BooleanKey();

}
