/*
 * Declares the configuration keys that give the images and placement rectangles used to draw
 * choice buttons and choice items. Each constant is an ImageKey or RectangleKey bound to its
 * configuration name through KeyMeta. The profile choice page reads the choice keys when it builds
 * its selectable group: images come from the images context and placements from the configuration
 * context.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.RectangleKey;

public interface ChoicePageKeys extends ConsumedKeySet {
    @KeyMeta(name = "button.background.normal")
    public static final ImageKey BUTTON_BACKGROUND_NORMAL = new ImageKey();

    @KeyMeta(name = "button.background.hover")
    public static final ImageKey BUTTON_BACKGROUND_HOVER = new ImageKey();

    @KeyMeta(name = "button.icon.placement")
    public static final RectangleKey BUTTON_ICON_PLACEMENT = new RectangleKey();

    @KeyMeta(name = "button.title.placement")
    public static final RectangleKey BUTTON_TITLE_PLACEMENT = new RectangleKey();

    /**
     * Together with the hover and selected-overlay keys, this is the default background passed to
     * every selectable in the profile choice group.
     */
    @KeyMeta(name = "choice.background.normal")
    public static final ImageKey BACKGROUND_NORMAL = new ImageKey();

    @KeyMeta(name = "choice.background.hover")
    public static final ImageKey BACKGROUND_HOVER = new ImageKey();

    @KeyMeta(name = "choice.selected.overlay")
    public static final ImageKey SELECTED_OVERLAY = new ImageKey();

    /**
     * The placement keys are read as int arrays and handed to the selectable group to position
     * each item's icon, title and subtitle.
     */
    @KeyMeta(name = "choice.item.icon.placement")
    public static final RectangleKey ITEM_ICON_PLACEMENT = new RectangleKey();

    @KeyMeta(name = "choice.item.title.placement")
    public static final RectangleKey ITEM_TITLE_PLACEMENT = new RectangleKey();

    /**
     * Marked not required, so a configuration may omit the subtitle placement.
     */
    @KeyMeta(name = "choice.item.subtitle.placement", required = false)
    public static final RectangleKey ITEM_SUBTITLE_PLACEMENT = new RectangleKey();
}
