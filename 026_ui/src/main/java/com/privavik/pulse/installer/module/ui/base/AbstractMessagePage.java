/*
 * Shows one configured message under the page title, and the page is always complete, so it never
 * blocks navigation. The body text is read from the configuration context through the message key
 * when the body is built. It passes through a hook that subclasses can override to rewrite it.
 * Back is allowed on every step except the sequence's first.
 */
package com.privavik.pulse.installer.module.ui.base;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Composite;

public class AbstractMessagePage extends TitledContentPage {
    /**
     * Looked up only when the body is built, so the text comes from whatever configuration is
     * active at that moment.
     */
    private TextKey textMessageKey;

    public AbstractMessagePage(TextKey textTitleKey, TextKey textMessageKey) {
        super(textTitleKey);
        this.textMessageKey = textMessageKey;
    }

    @Override
    public boolean canGoBack() {
        return !(getContextProvider().getSequenceMachine().isFirstStep());
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public SequenceResult goForward() {
        return SequenceResult.createNext();
    }

    @Override
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    @Override
    public void createBodyContents(Composite body) {
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        String message = configurationContext.get(textMessageKey);
        // The base hook returns the text unchanged; subclasses override it to fill in placeholders
        // before the label is created.
        message = handleParameterizationIfNeeded(message);
        TransLabel label = getToolkit().createDirectLabel(body, message, branding.isFlatTheme());
        getToolkit().adjustForFullWidth(label);
    }

    /**
     * Receives the raw configured text and must return the string to display.
     */
    protected String handleParameterizationIfNeeded(String text) {
        return text;
    }
}
