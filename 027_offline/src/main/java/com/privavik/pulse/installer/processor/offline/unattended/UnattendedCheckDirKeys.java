/*
 * Declares the configuration text keys for the error messages shown when a chosen install
 * directory fails validation. Each constant is resolved through IConfigurationContext.get under
 * the name in its KeyMeta annotation, so changing a name changes which configured message is
 * found. UnattendedCheckPluginDirProcessor.validateDirectory picks one of the first five keys,
 * depending on which check fails first.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedCheckDirKeys extends ConsumedKeySet {
	
    /**
     * Chosen when the given path is the empty string.
     */
    @KeyMeta( name = "destination.error.location.missing" )
    TextKey ERROR_LOCATION_MISSING = new TextKey();
    
    @KeyMeta( name = "destination.error.location.root" )
    TextKey ERROR_LOCATION_ROOT = new TextKey();
    
    @KeyMeta( name = "destination.error.location.is.file" )
    TextKey ERROR_LOCATION_IS_FILE = new TextKey();

    @KeyMeta( name = "destination.error.location.not.absolute" )
    TextKey ERROR_LOCATION_NOT_ABSOLUTE = new TextKey();
    
    @KeyMeta( name = "destination.error.location.not.valid" )
    TextKey ERROR_LOCATION_NOT_VALID = new TextKey();
    
    @KeyMeta( name = "destination.error.location.known.restricted" )
    TextKey ERROR_LOCATION_KNOWN_RESTRICTED = new TextKey();
    
    @KeyMeta( name = "destination.error.location.incompatible" )
    TextKey ERROR_LOCATION_INCOMPATIBLE = new TextKey();
    
    @KeyMeta( name = "destination.error.location.invalid.characters" )
    TextKey ERROR_LOCATION_INVALID_CHARACTERS = new TextKey();
    
    @KeyMeta( name = "destination.error.location.chars.not.valid" )
    TextKey ERROR_LOCATION_CHARS_NOT_VALID = new TextKey();

}
