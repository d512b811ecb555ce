/*
 * Declares the configuration keys read by the P2 engine install processors; each constant is a
 * typed key whose @KeyMeta gives its configuration name. They cover progress weights, the
 * add/remove uninstaller entry's display details, the I/O error text and an optional extra copy
 * from a source to a target.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Identifies the configuration keys used by the P2 engine install processors.
 */
public interface AbstractP2EngineInstallKeys extends ConsumedKeySet
{
    /**
     * Both weights are integer keys and optional, as are most keys here.
     */
    @KeyMeta(
        name = "install.profile.processor.weight",
        required = false)
    public static IntegerKey PROCESSOR_WEIGHT = new IntegerKey();

    @KeyMeta(
        name = "install.profile.phase.weight",
        required = false)
    public static IntegerKey PHASE_WEIGHT = new IntegerKey();

    @KeyMeta(
        name = "uninstaller.add.remove.display.name",
        required = false)
    public static TextKey ADD_REMOVE_DISPLAY_NAME = new TextKey();

    /**
     * Unlike the optional display keys around it, publisher carries no required=false.
     */
    @KeyMeta(
        name = "uninstaller.add.remove.publisher")
    public static TextKey ADD_REMOVE_PUBLISHER = new TextKey();

    @KeyMeta(
        name = "uninstaller.add.remove.help.link",
        required = false)
    public static TextKey ADD_REMOVE_HELP_LINK = new TextKey();

    @KeyMeta(
        name = "uninstaller.add.remove.help.telephone",
        required = false)
    public static TextKey ADD_REMOVE_HELP_TELEPHONE = new TextKey();

    @KeyMeta(
        name = "uninstaller.add.remove.url.info.about",
        required = false)
    public static TextKey ADD_REMOVE_URL_INFO_ABOUT = new TextKey();

    @KeyMeta(
        name = "uninstaller.add.remove.readme.location",
        required = false)
    public static TextKey ADD_REMOVE_README_LOCATION = new TextKey();

    /**
     * The icon is an image key and, like publisher, has no required=false.
     */
    @KeyMeta(
        name = "uninstaller.add.remove.product.icon")
    public static ImageKey ADD_REMOVE_PRODUCT_ICON = new ImageKey();

    @KeyMeta(
        name = "uninstaller.add.remove.comments",
        required = false)
    public static TextKey ADD_REMOVE_COMMENTS = new TextKey();

    /**
     * Text for I/O error descriptions; no required=false is set on it.
     */
    @KeyMeta(
        name = "install.error.description.io")
    public static TextKey ERROR_DESCRIPTION_IO = new TextKey();

    /**
     * Source, target and the warn-if-missing flag together describe the optional extra copy; all
     * three are optional.
     */
    @KeyMeta(
        name = "install.copy.extra.source",
        required = false)
    public static TextKey COPY_EXTRA_SRC = new TextKey();

    @KeyMeta(
        name = "install.copy.extra.target",
        required = false)
    public static TextKey COPY_EXTRA_TARGET = new TextKey();

    /**
     * The only boolean key in this set.
     */
    @KeyMeta(
        name = "install.copy.extra.warn.if.missing",
        required = false)
    public static BooleanKey COPY_EXTRA_WARN_IF_MISSING = new BooleanKey();

}
