package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

/**
 * CodeAnalyzerIgnore
 *
 */
@ConfigurationConsumer(RetrieveProgressKeys.class)
@ModuleOn( required = { "fatal-error" } )
@ContainerConsumer(IGUIContainer.class)
public class RetrieveProgressModule extends AbstractProgressModule {

  // The container check reads the module's own @ContainerConsumer (it is not inherited), as on
  // the other progress modules; the constructor uses the usual key order.
  public RetrieveProgressModule() {
    super( RetrieveProgressKeys.TITLE, RetrieveProgressKeys.DESCRIPTION,
           RetrieveProgressKeys.MESSAGE );
  }

}
