/*
 * Shows a new OfferHelpPage in the GUI container and returns whatever result the container reports
 * once the page is done. The annotations declare CloseWithoutCancel, ModuleOn with the "upload"
 * requirement, and the contexts and key sets it consumes and provides. Compared with
 * OfferHelpOrCancelModule it adds CloseWithoutCancel and also consumes IUnexpectedErrorContext.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.ISupportUploadContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;

@CloseWithoutCancel
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class, ISupportBundleContext.class, IUnexpectedErrorContext.class })
@ContainerConsumer(IGUIContainer.class)
@ContextProvider({ ISupportUploadContext.class, IBundledBlueprintMetaContext.class, IUnexpectedErrorContext.class })
@ConfigurationConsumer({ OfferHelpKeys.class, ChoicePageKeys.class,
        GenericErrorKeys.class, ShellCloseKeys.class })
@ModuleOn( required = "upload" )
public class OfferHelpAfterCleanupModule extends Module {

    @Override
    public SequenceResult run(RunDirection currentDirection) {
        IGUIContainer container = this.getContextProvider().getContainer(IGUIContainer.class);
        // A fresh page is built on every run, so no page state carries over between runs.
        container.showPage(new OfferHelpPage());
        // The SequenceResult from the container becomes this module's result unchanged.
        return container.waitForModule();
    }
}
