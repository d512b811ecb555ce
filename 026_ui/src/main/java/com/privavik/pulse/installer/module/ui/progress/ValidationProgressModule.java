/*
 * Sets up the progress module for the validation.progress keys, tied to the GUI container and a
 * required fatal-error entry in @ModuleOn; it adds no behavior to AbstractProgressModule.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * CodeAnalyzerIgnore
 *
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( ValidationProgressKeys.class )
@ModuleOn( required = { "fatal-error" } )
public class ValidationProgressModule extends AbstractProgressModule {

  public ValidationProgressModule() {
    // Passes the keys in the usual title, description, message order.
    super( ValidationProgressKeys.TITLE, ValidationProgressKeys.DESCRIPTION,
           ValidationProgressKeys.MESSAGE );
  }

}
