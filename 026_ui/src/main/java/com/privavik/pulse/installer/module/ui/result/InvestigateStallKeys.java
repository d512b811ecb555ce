/*
 * Declares the text keys for the stall investigation page: title, message, and descriptions for
 * the resume, details and quit options, each bound to its configuration name through KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InvestigateStallKeys extends ConsumedKeySet {
    
    @KeyMeta( name = "investigate.stall.title" )
    TextKey TITLE = new TextKey();
    
    @KeyMeta( name = "investigate.stall.message" )
    TextKey MESSAGE = new TextKey();
    
    @KeyMeta( name = "investigate.stall.resume.description" )
    TextKey RESUME_DESCRIPTION = new TextKey();
    
    @KeyMeta( name = "investigate.stall.details.description" )
    TextKey DETAILS_DESCRIPTION = new TextKey();

    @KeyMeta( name = "investigate.stall.quit.description" )
    TextKey QUIT_DESCRIPTION = new TextKey();
}
