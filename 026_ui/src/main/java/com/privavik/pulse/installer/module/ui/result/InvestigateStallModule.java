/*
 * Supplies the error page for a stalled install, built from InvestigateStallKeys.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( InvestigateStallKeys.class )
public class InvestigateStallModule extends AbstractErrorModule {

    @Override
    protected GenericErrorPage createErrorPage() {
        // Options are added in the order resume, details, quit.
        GenericErrorPage errorPage = new GenericErrorPage( InvestigateStallKeys.TITLE, InvestigateStallKeys.MESSAGE );
        // Besides its description key, the resume option takes the fixed identifier string
        // "resume".
        errorPage.addResumeOption( InvestigateStallKeys.RESUME_DESCRIPTION, "resume" );
        errorPage.addDetailsOption( InvestigateStallKeys.DETAILS_DESCRIPTION );
        errorPage.addQuitOption( InvestigateStallKeys.QUIT_DESCRIPTION );
        return errorPage;
    }

}
