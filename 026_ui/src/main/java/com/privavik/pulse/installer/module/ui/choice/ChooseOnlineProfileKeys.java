/*
 * Declares the keys consumed by the online profile choice page: title, message, default profile
 * image and the label for the new-install checkbox. Each maps to a configuration name through
 * KeyMeta. There is no blueprint-image flag here.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseOnlineProfileKeys extends ConsumedKeySet {

    @KeyMeta(name = "choose.online.profile.title")
    TextKey TITLE = new TextKey();

    @KeyMeta(name = "choose.online.profile.message")
    TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "choose.online.profile.image")
    ImageKey PROFILE_IMAGE = new ImageKey();

    @KeyMeta(name = "choose.online.profile.new.install.label")
    TextKey NEW_INSTALL_LABEL = new TextKey();
}
