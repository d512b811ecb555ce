/*
 * Builds an error page with a title, a message, a retry option and a quit option, and fills the
 * message's first placeholder with the absolute path of the user's home directory. The page is a
 * private subclass whose only change is the message parameterization hook, so the path is looked
 * up each time that hook runs.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;
import com.privavik.pulse.installer.runtime.OSServices;

import java.text.MessageFormat;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer( {
        IConfigurationContext.class,
        IShellBrandingContext.class,
        ICommonDirectoriesContext.class
} )
@ConfigurationConsumer(HomeNotWritableKeys.class)
public class HomeNotWritableModule extends AbstractErrorModule {

    @Override
    protected GenericErrorPage createErrorPage() {
        GenericErrorPage page = new HomeNotWritablePage(HomeNotWritableKeys.TITLE, HomeNotWritableKeys.MESSAGE);
        page.addRetryOption(HomeNotWritableKeys.RETRY_DESCRIPTION, "retry");
        page.addQuitOption(HomeNotWritableKeys.QUIT_DESCRIPTION);
        return page;
    }

    private static class HomeNotWritablePage extends GenericErrorPage {

        public HomeNotWritablePage(TextKey title, TextKey message) {
            super(title, message);
        }
        
        @Override
        protected String handleParameterizationIfNeeded(String message) {
            // MessageFormat treats single quotes as quoting, so an apostrophe in the configured
            // message must be doubled to show. A message without {0} comes back unchanged apart
            // from that quote handling. Unbalanced braces make this constructor throw
            // IllegalArgumentException.
            MessageFormat format = new MessageFormat(message);
            Object[] arguments = new Object[] {
                    OSServices.getUserHome().getAbsolutePath()
            };
            message = format.format(arguments);
            return message;
        }
    }

}
