/*
 * Sets up the progress module for the upgrade.progress keys, tied to the GUI container and a
 * required fatal-error entry in @ModuleOn, with no behavior added to AbstractProgressModule.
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
@ConfigurationConsumer( UpgradeProgressKeys.class )
@ModuleOn( required = { "fatal-error" } )
public class UpgradeProgressModule extends AbstractProgressModule {

  public UpgradeProgressModule() {
    super( UpgradeProgressKeys.TITLE, UpgradeProgressKeys.DESCRIPTION, UpgradeProgressKeys.MESSAGE );
  }

}
