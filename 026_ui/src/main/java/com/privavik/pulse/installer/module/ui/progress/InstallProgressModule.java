/*
 * Sets up the progress module for the install.progress keys, tied to the GUI container and a
 * required fatal-error entry in @ModuleOn; it adds nothing to AbstractProgressModule's behavior.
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
@ConfigurationConsumer( InstallProgressKeys.class )
@ModuleOn( required = { "fatal-error" } )
public class InstallProgressModule extends AbstractProgressModule {

  public InstallProgressModule() {
    // Passes the keys to the superclass in title, description, message order.
    super( InstallProgressKeys.TITLE, InstallProgressKeys.DESCRIPTION,
           InstallProgressKeys.MESSAGE );
  }

}
