/*
 * Fills the memory error page's message with required and available memory figures taken as
 * ready-made strings from the available-memory context.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.context.base.IAvailableMemoryContext;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

import java.text.MessageFormat;

/**
 * Displays memory information on a {@linkplain GenericErrorPage} with the help
 * of the builtin context {@linkplain IAvailableMemoryContext}.
 */
public class InsufficientMemoryPage extends GenericErrorPage {

    public InsufficientMemoryPage() {
        super(
            InsufficientMemoryKeys.TITLE,
            InsufficientMemoryKeys.MESSAGE
        );
    }
    
    @Override
    protected String handleParameterizationIfNeeded(String pattern) {
        final IAvailableMemoryContext context = 
            getContextProvider().getContext(IAvailableMemoryContext.class);
        
        // The values are passed through unchanged, so any units or formatting come from the
        // context itself.
        String requiredSwapMemory = context.getRequiredSwapMemory();
        String availableSwapMemory = context.getAvailableSwapMemory();
        
        String requiredTotalMemory  = context.getRequiredTotalMemory();
        String availableTotalMemory = context.getAvailableTotalMemory();
        
        // Argument order differs from the order of reading: total memory fills {0} required and
        // {1} available, swap fills {2} required and {3} available, so patterns must follow this
        // order.
        return MessageFormat.format(
                pattern,
                requiredTotalMemory, availableTotalMemory, requiredSwapMemory, availableSwapMemory
        );
    }

}
