package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Defines the various keys needed to customize this module's user interface
 * @see UnattendedDisplayResultModule
 */
public interface UnattendedDisplayResultKeys extends ConsumedKeySet {

    /**
     * Title of the message page
     */
    @KeyMeta(name = "unattended.display.result.title")
    TextKey TITLE = new TextKey();

    /**
     * Contains the unattended message, if a message has been successfully obtained.<br>
     * Otherwise the general message when an exit code cannot be obtained
     */
    @KeyMeta(name = "unattended.display.result.message")
    TextKey MESSAGE = new TextKey();

    /**
     * The label to display before the kernel failure code
     */
    @KeyMeta(name = "unattended.display.result.code")
    TextKey CODE = new TextKey();

    /**
     * The label to display for the exit code description
     */
    @KeyMeta(name = "unattended.display.result.description")
    TextKey DESCRIPTION = new TextKey();

    /**
     * The label to display if an exit code cannot be obtained
     */
    @KeyMeta(name = "unattended.display.result.error")
    TextKey ERROR = new TextKey();

    /**
     * Text for the next button
     */
    @KeyMeta(name = "unattended.display.result.next.button")
    TextKey NEXT_BUTTON = new TextKey();

    /**
     * The label to advance automatically in a few seconds.<br/>
     * This UI key has the auto advance counter as a parameterization "{0}"
     */
    @KeyMeta(name = "unattended.display.result.auto.advance.label")
    TextKey AUTO_ADVANCE_LABEL = new TextKey();

    /**
     * The count of seconds for auto advance
     */
    @KeyMeta(name = "unattended.display.result.auto.advance.time")
    IntegerKey AUTO_ADVANCE_TIME = new IntegerKey();

    /**
     * Could be used in a UI spot to output the unattended message
     */
    @KeyMeta(required = false, name = "unattended.result.message")
    TextKey UNATTENDED_RESULT_MESSAGE = new TextKey();

    /**
     * Could be used in a UI spot to output the unattended kernel failure code
     */
    @KeyMeta(required = false, name = "unattended.result.code")
    IntegerKey UNATTENDED_RESULT_CODE = new IntegerKey();

}
