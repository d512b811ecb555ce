package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys for choosing an existing Eclipse directory. All different messages that
 * occur in the context of choosing an existing Eclipse installation are offered via this single keyset.
 */
public interface ChooseExistingEclipseDirectoryKeys extends ConsumedKeySet {

    /**
     * The title text.
     */
    @KeyMeta(name = "existing.eclipse.directory.title")
    TextKey TITLE = new TextKey();

    /**
     * The message text.
     */
    @KeyMeta(name = "existing.eclipse.directory.message")
    TextKey MESSAGE = new TextKey();
    
    /**
     * The directory caption.
     */
    @KeyMeta(name = "existing.eclipse.directory.directory")
    TextKey DIRECTORY = new TextKey();

    /**
     * The directory dialog text.
     */
    @KeyMeta(name = "existing.eclipse.directory.browse.message")
    TextKey BROWSE_MESSAGE = new TextKey();

    /**
     * The error string displayed if the eclipse location is not specified.
     */
    @KeyMeta(name = "existing.eclipse.directory.error.location.missing")
    TextKey ERROR_LOCATION_MISSING = new TextKey();

    /**
     * The error string displayed if the selected eclipse location is a file and not a directory
     */
    @KeyMeta(name = "existing.eclipse.directory.error.location.is.file")
    TextKey ERROR_LOCATION_IS_FILE = new TextKey();

    /**
     * The error string displayed if the selected eclipse location is not an absolute path.
     */
    @KeyMeta(name = "existing.eclipse.directory.error.location.not.absolute")
    TextKey ERROR_LOCATION_NOT_ABSOLUTE = new TextKey();
    
    /**
     * The error string displayed if the selected eclipse location is not actually an Eclipse directory.
     */
    @KeyMeta(name = "existing.eclipse.directory.error.location.not.eclipse.directory")
    TextKey ERROR_LOCATION_NOT_ECLIPSE_DIRECTORY = new TextKey();

    /**
     * The error string displayed if the selected eclipse location does not exist.
     */
    @KeyMeta(name = "existing.eclipse.directory.error.location.not.found")
    TextKey ERROR_LOCATION_NOT_FOUND = new TextKey();

    /**
     * The label used in front of Eclipse directory suggestions.
     */
    @KeyMeta(name = "existing.eclipse.directory.did.you.mean.label")
    TextKey DID_YOU_MEAN_LABEL = new TextKey();

    /**
     * Helper to add "and x more" suggestion if more than 6 Eclipse file directories
     * are detected.
     */
    @KeyMeta(name = "existing.eclipse.directory.did.you.mean.x.more")
    TextKey DID_YOU_MEAN_X_MORE = new TextKey();

    /**
     * The value must be three comma-separated integers in red,green,blue order, each passed
     * straight to Integer.parseInt, so it must be a plain number with no spaces. If the count of
     * parts is not three, a warning is logged and the colour falls back to 0,0,220. The label key
     * is shown above the links, and the "x more" key is formatted with the count of suggestions
     * beyond the first six.
     */
    @KeyMeta(name = "existing.eclipse.directory.did.you.mean.hyperlink.color")
    TextKey DID_YOU_MEAN_HYPERLINK_COLOR = new TextKey();
}
