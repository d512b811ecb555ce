/*
 * Converts BundledDeliveryAuthenticationLevel values to and from their XML text, using the enum
 * constant names.
 */
package com.privavik.pulse.common.delivery.model.available.installers;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BundledDeliveryAuthenticationLevelAdapter extends XmlAdapter<String, BundledDeliveryAuthenticationLevel> {

    @Override
    public BundledDeliveryAuthenticationLevel unmarshal(String authenticationLevel) throws Exception {
        BundledDeliveryAuthenticationLevel level = null;
        
        // match by name; unknown names yield null instead of an exception
        for( BundledDeliveryAuthenticationLevel l: BundledDeliveryAuthenticationLevel.values() ) {
            // The comparison is exact and case-sensitive, e.g. 'public' does not match the
            // constant PUBLIC.
            if( authenticationLevel.equals(l.name()) ) {
                level = l;
                break;
            }
        }
        
        return level;
    }

    @Override
    public String marshal(BundledDeliveryAuthenticationLevel authenticationLevel) throws Exception {
        // Writes name(), the same text that unmarshal matches, so a level comes back unchanged
        // after a write and a read.
        return authenticationLevel.name();
    }
}
