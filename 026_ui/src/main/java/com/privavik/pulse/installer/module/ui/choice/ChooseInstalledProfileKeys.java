/*
 * Declares the configuration keys consumed by the installed-profile choice page. They cover a flag
 * for using a blueprint's own image when one exists, the title and message text, and a default
 * profile image. Each key's configuration name comes from KeyMeta.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseInstalledProfileKeys extends ConsumedKeySet {

    @KeyMeta(name = "choose.profile.use.blueprint.image.if.available")
    BooleanKey USE_BLUEPRINT = new BooleanKey();

    @KeyMeta(name = "choose.installed.profile.title")
    TextKey TITLE = new TextKey();

    @KeyMeta(name = "choose.installed.profile.message")
    TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "choose.installed.profile.image")
    ImageKey PROFILE_IMAGE = new ImageKey();
}
