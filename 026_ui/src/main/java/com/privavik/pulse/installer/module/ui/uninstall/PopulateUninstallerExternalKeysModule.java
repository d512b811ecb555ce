/*
 * Copies three values, passed to the uninstaller as JVM system properties, into configuration
 * overrides under public.version, internal.version and product.name. It then moves straight on
 * without showing a page, so later modules can read these values from the configuration context.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@CloseWithoutCancel
@ContextConsumer( IConfigurationContext.class )
@ContainerConsumer( IContainer.class )
public class PopulateUninstallerExternalKeysModule extends Module
{
    @Override
    public SequenceResult run(RunDirection direction)
    {
        IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
        
        // System.getProperty returns null when the property was not set, and that null is handed
        // to setOverrideValue unchanged.
        config.setOverrideValue("public.version", System.getProperty("pulse.installer.public.version"));
        config.setOverrideValue("internal.version", System.getProperty("pulse.installer.internal.version"));
        config.setOverrideValue("product.name", System.getProperty("pulse.installer.product.name"));
        
        return SequenceResult.createNext();
    }
}
