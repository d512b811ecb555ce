package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

/**
 * Displays the selected directory on a {@linkplain GenericErrorPage} with the help
 * of the builtin context {@linkplain IStandaloneEclipseDirectoryContext}.
 */
public class SoftwareUpToDateForPluginInstallPage extends GenericErrorPage {

    public SoftwareUpToDateForPluginInstallPage() {
        super(
            SoftwareUpToDateForPluginInstallKeys.TITLE,
            SoftwareUpToDateForPluginInstallKeys.MESSAGE
        );
    }

    
    /**
     * The empty body replaces the base page's content before the controls, so nothing is drawn
     * there.
     */
    @Override
    protected void createContentsBeforeControls(Composite composite) {
        // no content is shown before the controls on this page
    }
    
    
    /**
     * Only {0} is filled, with the absolute path of the user-selected directory. The context and
     * its selected path must both be non-null.
     */
    @Override
    protected String handleParameterizationIfNeeded(String pattern) {
        final IStandaloneEclipseDirectoryContext context = 
            getContextProvider().getContext(IStandaloneEclipseDirectoryContext.class);
        
        String path = context.getStandaloneUserSelectedPath().getAbsolutePath();

        return MessageFormat.format(
            pattern,
            path
        );
    }

    
}
