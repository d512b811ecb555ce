/*
 * Declares the configuration keys read by the install-mode choice page: a title, a message, a
 * forward-button text and, for each of six options, an image, a label, a description, notes and a
 * needs-blueprint flag. Each constant is a key object tagged through KeyMeta with its
 * configuration name. The page passes these constants to the configuration and image contexts to
 * get values, and picks an option's keys by switching on its ModeType.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The strings here are configuration key names, so externalisation warnings for string literals
 * are silenced.
 */
@SuppressWarnings("nls")
public interface InstallModeKeys extends ConsumedKeySet {

    /**
     * Passed to the page's superclass constructor as the page's title key.
     */
    @KeyMeta(name = "install.mode.title")
    final public static TextKey TITLE = new TextKey();

    /**
     * Shown in a full-width label above the option tiles.
     */
    @KeyMeta(name = "install.mode.message")
    final public static TextKey MESSAGE = new TextKey();

    /**
     * Option keys follow the pattern install.mode.optionN.field, where N matches the ids of
     * InstallModePage.ModeType. The image is looked up through the images context, not the
     * configuration context.
     */
    @KeyMeta(name = "install.mode.option1.image")
    final public static ImageKey OPTION1_IMAGE = new ImageKey();

    /**
     * The label is used as a MessageFormat pattern with the public version as argument {0}, so a
     * literal apostrophe in it must be written twice.
     */
    @KeyMeta(name = "install.mode.option1.label")
    final public static TextKey OPTION1_LABEL = new TextKey();

    /**
     * The description is marked optional for every option.
     */
    @KeyMeta(name = "install.mode.option1.description", required = false)
    final public static TextKey OPTION1_DESCRIPTION = new TextKey();

    /**
     * The notes are formatted the same way as the label, with the public version as {0}.
     */
    @KeyMeta(name = "install.mode.option1.notes")
    final public static TextKey OPTION1_NOTES = new TextKey();

    /**
     * The needs-blueprint flags are boolean keys and are marked optional for every option.
     */
    @KeyMeta(name = "install.mode.option1.needs.blueprint", required = false)
    final public static BooleanKey OPTION1_NEEDS_BLUEPRINT = new BooleanKey();

    @KeyMeta(name = "install.mode.option2.image")
    final public static ImageKey OPTION2_IMAGE = new ImageKey();

    @KeyMeta(name = "install.mode.option2.label")
    final public static TextKey OPTION2_LABEL = new TextKey();

    @KeyMeta(name = "install.mode.option2.description", required = false)
    final public static TextKey OPTION2_DESCRIPTION = new TextKey();

    @KeyMeta(name = "install.mode.option2.notes")
    final public static TextKey OPTION2_NOTES = new TextKey();

    @KeyMeta(name = "install.mode.option2.needs.blueprint", required = false)
    final public static BooleanKey OPTION2_NEEDS_BLUEPRINT = new BooleanKey();

    @KeyMeta(name = "install.mode.option3.image")
    final public static ImageKey OPTION3_IMAGE = new ImageKey();

    @KeyMeta(name = "install.mode.option3.label")
    final public static TextKey OPTION3_LABEL = new TextKey();

    @KeyMeta(name = "install.mode.option3.description", required = false)
    final public static TextKey OPTION3_DESCRIPTION = new TextKey();

    @KeyMeta(name = "install.mode.option3.notes")
    final public static TextKey OPTION3_NOTES = new TextKey();

    @KeyMeta(name = "install.mode.option3.needs.blueprint", required = false)
    final public static BooleanKey OPTION3_NEEDS_BLUEPRINT = new BooleanKey();

    @KeyMeta(name = "install.mode.option4.image")
    final public static ImageKey OPTION4_IMAGE = new ImageKey();

    @KeyMeta(name = "install.mode.option4.label")
    final public static TextKey OPTION4_LABEL = new TextKey();

    @KeyMeta(name = "install.mode.option4.description", required = false)
    final public static TextKey OPTION4_DESCRIPTION = new TextKey();

    @KeyMeta(name = "install.mode.option4.notes")
    final public static TextKey OPTION4_NOTES = new TextKey();

    @KeyMeta(name = "install.mode.option4.needs.blueprint", required = false)
    final public static BooleanKey OPTION4_NEEDS_BLUEPRINT = new BooleanKey();

    @KeyMeta(name = "install.mode.option5.image")
    final public static ImageKey OPTION5_IMAGE = new ImageKey();

    @KeyMeta(name = "install.mode.option5.label")
    final public static TextKey OPTION5_LABEL = new TextKey();

    @KeyMeta(name = "install.mode.option5.description", required = false)
    final public static TextKey OPTION5_DESCRIPTION = new TextKey();

    /**
     * From option5 on, the notes are optional too, while option5's image and label still carry no
     * required = false.
     */
    @KeyMeta(name = "install.mode.option5.notes", required = false)
    final public static TextKey OPTION5_NOTES = new TextKey();

    @KeyMeta(name = "install.mode.option5.needs.blueprint", required = false)
    final public static BooleanKey OPTION5_NEEDS_BLUEPRINT = new BooleanKey();

    /**
     * Every option6 key is marked optional, including the image and label that options 1 to 5
     * declare without that flag.
     */
    @KeyMeta(name = "install.mode.option6.image", required = false)
    final public static ImageKey OPTION6_IMAGE = new ImageKey();

    @KeyMeta(name = "install.mode.option6.label", required = false)
    final public static TextKey OPTION6_LABEL = new TextKey();

    @KeyMeta(name = "install.mode.option6.description", required = false)
    final public static TextKey OPTION6_DESCRIPTION = new TextKey();

    @KeyMeta(name = "install.mode.option6.notes", required = false)
    final public static TextKey OPTION6_NOTES = new TextKey();

    @KeyMeta(name = "install.mode.option6.needs.blueprint", required = false)
    final public static BooleanKey OPTION6_NEEDS_BLUEPRINT = new BooleanKey();

    /**
     * The page shows this text on its forward button.
     */
    @KeyMeta(name = "install.mode.forward")
    final public static TextKey FORWARD = new TextKey();

}
