/*
 * Declares the keys for the offer-help page: a title and message, a contact address field with its
 * placeholder and invalid message, and notes with their own placeholder and invalid message. It
 * also covers upload and show actions with labels, images and descriptions, a quit description,
 * and support request prefix and email text. Failure texts cover showing the bundle, a missing
 * bundle, and a folder opened instead of a file, plus a notice that the error message will be
 * uploaded. The key's class decides the type of value read: TextKey for text, ImageKey for images,
 * IntegerKey for a number.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OfferHelpKeys extends ConsumedKeySet {

    @KeyMeta(name = "offer.help.title")
    TextKey TITLE = new TextKey();

    @KeyMeta(name = "offer.help.message")
    TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "offer.help.contact.address.label")
    TextKey CONTACT_ADDRESS_LABEL = new TextKey();

    @KeyMeta(name = "offer.help.contact.address.placeholder")
    TextKey CONTACT_ADDRESS_PLACEHOLDER = new TextKey();
    
    @KeyMeta(name = "offer.help.contact.address.invalid")
    TextKey CONTACT_ADDRESS_INVALID = new TextKey();

    
    @KeyMeta(name = "offer.help.notes.placeholder")
    TextKey NOTES_PLACEHOLDER = new TextKey();
    
    @KeyMeta(name = "offer.help.notes.invalid")
    TextKey NOTES_INVALID = new TextKey();

    
    @KeyMeta(name = "offer.help.upload.label")
    TextKey UPLOAD_LABEL = new TextKey();
    
    /**
     * An ImageKey, so the images context resolves it to an image rather than text.
     */
    @KeyMeta(name = "offer.help.upload.image")
    ImageKey UPLOAD_IMAGE = new ImageKey();
    
    @KeyMeta(name = "offer.help.upload.description")
    TextKey UPLOAD_DESCRIPTION = new TextKey();

    
    @KeyMeta(name = "offer.help.show.label")
    TextKey SHOW_LABEL = new TextKey();
    
    /**
     * Paired with SHOW_LABEL and SHOW_DESCRIPTION like the upload trio above.
     */
    @KeyMeta(name = "offer.help.show.image")
    ImageKey SHOW_IMAGE = new ImageKey();

    @KeyMeta(name = "offer.help.show.description")
    TextKey SHOW_DESCRIPTION = new TextKey();

    
    @KeyMeta(name = "offer.help.quit.description")
    TextKey QUIT_DESCRIPTION = new TextKey();

    /**
     * Text put before the support request title.
     */
    @KeyMeta(name = "offer.help.support.title.prefix")
    TextKey SUPPORT_REQUEST_TITLE_PREFIX = new TextKey();

    @KeyMeta(name = "offer.help.support.report.to.email")
    TextKey SUPPORT_REQUEST_REPORT_TO_EMAIL = new TextKey();

    @KeyMeta(name = "offer.help.failed.to.show.bundle.message")
    TextKey FAILED_TO_SHOW_BUNDLE_MESSAGE = new TextKey();

    @KeyMeta(name = "offer.help.failed.to.show.bundle.title")
    TextKey FAILED_TO_SHOW_BUNDLE_TITLE = new TextKey();

    @KeyMeta(name = "offer.help.failed.to.show.missing.bundle.message")
    TextKey FAILED_TO_SHOW_MISSING_BUNDLE_MESSAGE = new TextKey();

    /**
     * The constant names shorten their configuration names by dropping the "not.file" part.
     */
    @KeyMeta(name = "offer.help.opened.folder.not.file.title")
    TextKey OPENED_FOLDER_TITLE = new TextKey();

    @KeyMeta(name = "offer.help.opened.folder.not.file.message")
    TextKey OPENED_FOLDER_MESSAGE = new TextKey();

    @KeyMeta(name = "offer.help.error.message.will.be.uploaded")
    TextKey ERROR_MESSAGE_WILL_BE_UPLOADED = new TextKey();

    /**
     * The only IntegerKey here, configured as a number giving the maximum error message length.
     */
    @KeyMeta(name = "offer.help.error.message.max.length")
    IntegerKey ERROR_MESSAGE_MAX_LENGTH = new IntegerKey();

}
