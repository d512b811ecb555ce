/*
 * Two text keys, looked up under the @KeyMeta names "welcome.title" and "welcome.message", supply
 * the page's title and its body message.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys used by the welcome page.
 * 
 */
public interface WelcomeKeys extends ConsumedKeySet {

    @KeyMeta( name = "welcome.title" )
    public static final TextKey TITLE = new TextKey();

    @KeyMeta( name = "welcome.message" )
    public static final TextKey MESSAGE = new TextKey();
}
