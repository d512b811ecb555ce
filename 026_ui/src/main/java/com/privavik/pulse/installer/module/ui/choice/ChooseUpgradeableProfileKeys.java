/*
 * Declares the configuration keys for the upgradeable-profile choice page: a title, a message, a
 * default profile image and a blueprint-image flag. ChooseUpgradeableProfilePage hands all four to
 * ChooseActionableProfilePage.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseUpgradeableProfileKeys extends ConsumedKeySet {

    /**
     * Unlike the other keys here, its name lacks the "upgradeable" segment.
     */
    @KeyMeta(name="choose.profile.use.blueprint.image.if.available")
    BooleanKey USE_BLUEPRINT = new BooleanKey();
    
    @KeyMeta(name="choose.upgradeable.profile.title")
    TextKey TITLE = new TextKey();
    
    @KeyMeta(name="choose.upgradeable.profile.message")
    TextKey MESSAGE = new TextKey();
    
    @KeyMeta(name="choose.upgradeable.profile.image")
    ImageKey PROFILE_IMAGE = new ImageKey();
}
