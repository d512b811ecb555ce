/*
 * Variant of OfferHelpOrCancelModule whose run shows OfferHelpWithBackPage instead of
 * OfferHelpPage.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContainerConsumer(IGUIContainer.class)
public class OfferHelpOrCancelWithBackModule extends OfferHelpOrCancelModule {

    @Override
    public SequenceResult run(Module.RunDirection currentDirection) {
        IGUIContainer container = this.getContextProvider().getContainer(IGUIContainer.class);
        container.showPage(new OfferHelpWithBackPage());
        return container.waitForModule();
    }
}
