/*
 * Declares the configuration keys the repair-mode choice page reads: a title and a message, then
 * an image, a label and notes for each of the two modes. Each key is bound to its configuration
 * name by KeyMeta. The page formats the label and notes texts with MessageFormat, passing the
 * public version as {0}.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseRepairModeKeys extends ConsumedKeySet {

    @KeyMeta(name="choose.repair.mode.title")
    TextKey TITLE = new TextKey();
    
    @KeyMeta(name="choose.repair.mode.message")
    TextKey MESSAGE = new TextKey();
    
    @KeyMeta(name="choose.repair.mode.factory.reset.image")
    ImageKey FACTORY_RESET_IMAGE = new ImageKey();
    
    @KeyMeta(name="choose.repair.mode.factory.reset.label")
    TextKey FACTORY_RESET_LABEL = new TextKey();
    
    @KeyMeta(name="choose.repair.mode.factory.reset.notes")
    TextKey FACTORY_RESET_NOTES = new TextKey();

    @KeyMeta(name="choose.repair.mode.repair.configuration.image")
    ImageKey REPAIR_CONFIGURATION_IMAGE = new ImageKey();
    
    @KeyMeta(name="choose.repair.mode.repair.configuration.label")
    TextKey REPAIR_CONFIGURATION_LABEL = new TextKey();
    
    @KeyMeta(name="choose.repair.mode.repair.configuration.notes")
    TextKey REPAIR_CONFIGURATION_NOTES = new TextKey();
}
