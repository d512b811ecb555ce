package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;

/**
 * CodeAnalyzerIgnore
 *
 */
@ConfigurationConsumer(RetrieveProgressKeys.class)
@ModuleOn( required = { "fatal-error" } )
public class RetrieveProgressModule extends AbstractProgressModule {

  // This is the only module here without a ContainerConsumer annotation; the constructor uses the
  // usual key order.
  public RetrieveProgressModule() {
    super( RetrieveProgressKeys.TITLE, RetrieveProgressKeys.DESCRIPTION,
           RetrieveProgressKeys.MESSAGE );
  }

}
