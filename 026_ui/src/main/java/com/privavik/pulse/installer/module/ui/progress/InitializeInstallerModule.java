/*
 * Sets up a progress module that uses the initialize.install text keys. Its annotations tie it to
 * the GUI container, the instance and data source contexts, and a required fatal-error entry in
 * @ModuleOn; all behavior is inherited from AbstractProgressModule.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;

/**
 * CodeAnalyzerIgnore
 *
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( InitializeInstallerKeys.class )
@ContextConsumer( { IInstallerInstanceContext.class, IInstallerDataSourceContext.class } )
@ModuleOn( required = { "fatal-error" } )
public class InitializeInstallerModule extends AbstractProgressModule {

  public InitializeInstallerModule() {
    // The keys go in title, description, message order, which most sibling modules follow;
    // SupportBundleUploadProgressModule passes its message key second instead.
    super( InitializeInstallerKeys.TITLE, InitializeInstallerKeys.DESCRIPTION,
           InitializeInstallerKeys.MESSAGE );
  }

}
