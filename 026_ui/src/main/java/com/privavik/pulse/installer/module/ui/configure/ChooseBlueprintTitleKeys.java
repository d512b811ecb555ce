/*
 * Text keys for the blueprint-title step: the page title, message and field label, plus the two
 * validation errors the page shows for an empty title and for a title that an installed blueprint
 * already uses.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseBlueprintTitleKeys extends ConsumedKeySet {
    
    @KeyMeta(name = "choose.blueprint.title.title")
    TextKey TITLE = new TextKey();
    @KeyMeta(name = "choose.blueprint.title.message")
    TextKey MESSAGE = new TextKey();
    @KeyMeta(name = "choose.blueprint.title.label")
    TextKey LABEL = new TextKey();
    @KeyMeta(name = "choose.blueprint.title.error.required")
    TextKey ERROR_BLUEPRINT_TITLE_REQUIRED = new TextKey();
    @KeyMeta(name = "choose.blueprint.title.error.not.unique")
    TextKey ERROR_BLUEPRINT_TITLE_NOT_UNIQUE = new TextKey();
    
}
