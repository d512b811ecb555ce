/*
 * Page that lists the categories of missing software and, below them, a clickable label and the
 * update sites that were checked. Each constructor argument goes to the superclass except the site
 * URIs, which addControlsAfter reads. Clicking the label moves the container forward. Going back
 * always jumps to the change-directory module, and the page never reports itself complete.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.net.URI;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;

public class SoftwareMissingForPluginPage extends AbstractIUCategoryPage {

    /**
     * Must not be null by the time addControlsAfter runs, because that method iterates over it.
     */
    private Collection<URI> updateSiteURIs;

    public SoftwareMissingForPluginPage( final ICategoryWrapper[] categoryWrappers, final TextKey titleKey,
                    final TextKey messageKey, final Collection<URI> updateSiteURIs ) {
        super( categoryWrappers, titleKey, messageKey );

        this.updateSiteURIs = updateSiteURIs;
    }

    @Override
    protected void addControlsBefore( final Composite parent ) {
    }

    @Override
    protected void addControlsAfter( final Composite parent ) {
        final IConfigurationContext configurationContext = getContextProvider().getContext(
                        IConfigurationContext.class );
        // The configured value is parsed below into the hyperlink color.
        final String color = configurationContext.get( SoftwareMissingForPluginKeys.MISSING_SOFTWARE_HYPERLINK_COLOR );

        Color clr = null;

        // Exactly three comma-separated integers from 0 to 255 are required; anything else, such as
        // "0, 0, 255" (Integer.parseInt rejects spaces), logs a warning and falls back to 0,0,220.
        final String[] parts = color.split( "," );

        if ( parts.length != 3 ) {
            InstallLog.sequence().log(
                            Level.WARNING,
                            "missing.software.for.plugin.hyperlink.color must be specified as <red>,<green>,<blue> but is specified as "
                                            + color );

            clr = new Color( parent.getDisplay(), 0, 0, 220 );
        } else {
            try {
                // One catch covers both the NumberFormatException from parseInt and the
                // IllegalArgumentException SWT raises for a component outside its range.
                clr = new Color( Display.getCurrent(), Integer.parseInt( parts[0] ), Integer.parseInt( parts[1] ),
                                Integer.parseInt( parts[2] ) );
            } catch ( final IllegalArgumentException e ) {
                InstallLog.sequence().log(
                                Level.WARNING,
                                "missing.software.for.plugin.hyperlink.color must be specified as <red>,<green>,<blue> but is specified as "
                                                + color );

                clr = new Color( parent.getDisplay(), 0, 0, 220 );
            }
        }

        // A final copy is needed because clr is reassigned above, and the anonymous listener may
        // only capture final or effectively final locals.
        final Color hyperlinkColor = clr;
        // SWT colors hold native resources that are not freed automatically, so the color is
        // disposed together with the parent composite.
        parent.addDisposeListener( new DisposeListener() {

            @Override
            public void widgetDisposed( final DisposeEvent e ) {
                hyperlinkColor.dispose();
            }
        } );

        final String hyperLinkLabel = configurationContext.get( SoftwareMissingForPluginKeys.MISSING_SOFTWARE_HYPERLINK_LABEL );

        final TransClickableLabel fLocationHyperlink = new TransClickableLabel( "missing", getToolkit().getBranding(), parent );
        final GridData hyperLinkGridData = new GridData( SWT.LEFT, SWT.TOP, false, false );
        hyperLinkGridData.verticalIndent = 6;
        fLocationHyperlink.setLayoutData( hyperLinkGridData );
        // The underline and the parsed color make this label look like a link; its text comes from
        // configuration.
        fLocationHyperlink.setUnderlined( true );
        fLocationHyperlink.setText( hyperLinkLabel );
        fLocationHyperlink.setForeground( clr );
        fLocationHyperlink.addSelectionListener( new HyperLinkSelection() );

        final TransLabel updateSiteLabel = getToolkit().createLocalizedMessageLabel( parent,
                        SoftwareMissingForPluginKeys.UPDATE_SITES_LABEL );
        // Bold text sets the update-site heading apart from the list below it.
        getToolkit().makeBold( updateSiteLabel );
        final GridData updateSiteLabelGridData = new GridData( SWT.LEFT, SWT.TOP, false, false );
        updateSiteLabelGridData.verticalIndent = 10;
        updateSiteLabel.setLayoutData( updateSiteLabelGridData );

        // A TreeSet sorts the site strings and drops duplicates, so two URIs that give the same
        // unencoded text appear only once.
        final SortedSet<String> updateSites = new TreeSet<String>();

        for ( final URI uri : this.updateSiteURIs ) {
            // toUnencodedString shows characters without escapes, for example a space instead of
            // %20.
            updateSites.add( URIUtil.toUnencodedString( uri ) );
        }

        final List updateSitesList = new List( parent, SWT.BORDER | SWT.V_SCROLL | SWT.FLAT );
        updateSitesList.setItems( updateSites.toArray( new String[updateSites.size()] ) );
        // Only the list grabs extra horizontal and vertical space, so it stretches to fill the
        // rest of the parent, which must use a GridLayout because GridData requires one.
        final GridData updateSitesListGridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        updateSitesListGridData.horizontalIndent = 4;
        updateSitesListGridData.verticalIndent = 4;
        updateSitesList.setLayoutData( updateSitesListGridData );
    }

    @Override
    public boolean canGoBack() {
        return true;
    }
    
    @Override
    public SequenceResult goBackward() {
        // Going back leaves this page by jumping to the module id change-directory.
        return createJumpResult("change-directory");
    }
    
    @Override
    public boolean isComplete() {
        // The page never reports itself complete; forward movement is triggered by the hyperlink
        // handler.
        return false;
    }

    /**
     * Handles clicks on the hyperlink label.
     */
    private final class HyperLinkSelection extends SelectionAdapter {

        @Override
        public void widgetSelected( final SelectionEvent e ) {
            // Asks the owning container to advance to the next step.
            getContainer().goForward();
        }
    }

}
