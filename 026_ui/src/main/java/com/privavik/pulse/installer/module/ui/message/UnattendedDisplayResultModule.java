/*
 * Ends an unattended install by running each common processor, then showing the result page and
 * returning whatever the GUI container yields for this module. Processors run before the page
 * appears, and a failure in one does not stop the others.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Module used to signal the end result of an unattended install.<br/>
 * It starts by running all common {@linkplain Processor}s; a failing processor is logged and skipped.
 * Afterwards the {@linkplain UnattendedDisplayResultPage} is shown and the module waits for the user.
 */
@CloseWithoutCancel
@ContextConsumer({
    IConfigurationContext.class,
    IImagesContext.class,
    IShellBrandingContext.class,
    IUnexpectedErrorContext.class,
})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(UnattendedDisplayResultKeys.class)
public class UnattendedDisplayResultModule extends Module {

    @Override
    public SequenceResult run(RunDirection direction) {
        // A null list means there is nothing to run and the loop is skipped.
        List<Processor> processors = getCommonProcessors();
        if (processors != null) {
            for (Processor processor : processors) {
                try {
                    // Each run gets its own no-op progress monitor, so no progress is reported.
                    processor.run(new NullProgressMonitor());
                } catch (Exception e) {
                    InstallLog.sequence().log(Level.WARNING, "Unable to run processor on unattended completion", e);
                }
            }
        }
        IGUIContainer container = 
                getContextProvider().getContainer(IGUIContainer.class);
        // Forward and backward both show a fresh page; any other direction shows nothing new but
        // still waits on the container.
        switch (direction) {
        case FORWARD:
            container.showPage(new UnattendedDisplayResultPage());
            break;
        case BACKWARD:
            container.showPage(new UnattendedDisplayResultPage());
            break;
        default:
            break;
        }
        // The container's result becomes this module's sequence result.
        return container.waitForModule();
    }

}
