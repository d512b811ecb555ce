/*
 * Text keys for the page shown when no architectures are found: title, message, cancel button
 * label and quit description, each bound to a configuration name via KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface NoArchitecturesFoundKeys extends ConsumedKeySet {
    @KeyMeta( name="no.architectures.found.title")
    TextKey TITLE = new TextKey();
    
    @KeyMeta( name="no.architectures.found.message")
    TextKey MESSAGE = new TextKey();

    @KeyMeta( name="no.architectures.found.cancel.button")
    TextKey CANCEL_BUTTON = new TextKey();
    
    @KeyMeta(name = "no.architectures.found.quit.description")
    TextKey QUIT_DESCRIPTION = new TextKey();    
}
