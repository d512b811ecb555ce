/*
 * Fills the disk space error page's message with the needed and available space read from the
 * required-diskspace context, each formatted as a readable size.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.context.base.IRequiredDiskspaceContext;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;
import com.privavik.pulse2.client.common.download.StorageUnit;

import java.text.MessageFormat;

/**
 * Displays disksize information on a {@linkplain GenericErrorPage} with the help
 * of the builtin context {@linkplain IRequiredDiskspaceContext}.
 */
public class InsufficientDiskspacePage extends GenericErrorPage {

    public InsufficientDiskspacePage() {
        super(
            InsufficientDiskspaceKeys.TITLE,
            InsufficientDiskspaceKeys.MESSAGE
        );
    }
    
    @Override
    protected String handleParameterizationIfNeeded(String pattern) {
        final IRequiredDiskspaceContext context = 
            getContextProvider().getContext(IRequiredDiskspaceContext.class);
        
        final long neededDiskspace = context.getNeededDiskspace();
        final long availableDiskspace = context.getAvailableDiskspace();

        // Needed space fills {0} and available space fills {1}, so a pattern like "Need {0}, have
        // {1}" receives both as formatted strings.
        return MessageFormat.format(
            pattern,
            formatDisksize(neededDiskspace),
            formatDisksize(availableDiskspace)
        );
    }
    
    /**
     * The unit is chosen from the same value that is then formatted in it.
     */
    private String formatDisksize(long size) {
        return StorageUnit.of(size).format(size); 
    }

}
