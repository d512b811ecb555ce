/*
 * Builds the closing page shown after an install that succeeded but recorded warnings. The page
 * shows a bold centered message, labels, a scrollable two-column table of the warnings from the
 * warning context and, when the module has common processors, a launch checkbox. The page is
 * always complete, cannot go back and cannot be cancelled, so moving forward is the path it
 * offers. The shouldLaunch field starts true and is changed only by the checkbox listener;
 * shouldLaunch() reports it. createBodyContents expects its parent to already carry a GridLayout.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class InstallSuccessWithWarningsPage extends AbstractInstallSuccessPage {

    /**
     * Starts true, so when no checkbox is created the launch still goes ahead; only the checkbox
     * listener writes it afterwards.
     */
    protected boolean shouldLaunch = true;

    public InstallSuccessWithWarningsPage() {
        super( InstallSuccessWithWarningsKeys.TITLE );
    }

    public boolean canGoBack() {
        return false;
    }

    public boolean isComplete() {
        return true;
    }

    public SequenceResult goForward() {
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    @Override
    public String getForwardText() {
        // The forward button caption is read from configuration under the FORWARD key instead of
        // being fixed text.
        IConfigurationContext config = this.getContextProvider().getContext(
                IConfigurationContext.class );
        return config.get( InstallSuccessWithWarningsKeys.FORWARD );
    }

    public void createBodyContents( Composite parent ) {
        // The cast requires the parent's layout to be a GridLayout, otherwise it throws
        // ClassCastException; zero vertical spacing packs the rows tightly.
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.verticalSpacing = 0;
        TransLabel introduction;
        introduction = getToolkit().createLocalizedMessageLabel( parent,
                        InstallSuccessWithWarningsKeys.DESCRIPTION );
        // The toolkit may return null here, so the description label is optional and gets layout
        // data only when it exists.
        if ( introduction != null ) {
            introduction.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true,
                            false ) );
            getToolkit().adjustForFullWidth(introduction);
        }

        // Unlike the description, the title label is used with no null check, so the MESSAGE label
        // must always be produced.
        TransLabel introductionTitle = getToolkit().createLocalizedMessageLabel( parent,
                InstallSuccessWithWarningsKeys.MESSAGE );
        // This GridData is later handed to addLaunchProfileButton, which may switch it to top
        // alignment with vertical grab.
        GridData introductionTitleData = new GridData( SWT.CENTER, SWT.CENTER, true,
                false );
        introductionTitle.setLayoutData( introductionTitleData );
        introductionTitle.setDropEffect( true );
        // The bold font copies the name and height from the first FontData entry of the label's
        // current font and changes only the style.
        FontData[] baseFontData = introductionTitle.getFont().getFontData();
        final Font boldFont = new Font( introductionTitle.getDisplay(),
                baseFontData[0].getName(), baseFontData[ 0 ].getHeight(), SWT.BOLD);
        introductionTitle.setFont( boldFont );
        // The page creates the bold font itself, so it releases the native font when the label is
        // disposed; without this listener the font would leak.
        introductionTitle.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                boldFont.dispose();
            }
        } );
        getToolkit().adjustForFullWidth(introductionTitle);
        
        getToolkit().createLocalizedMessageLabel( parent,
                    InstallSuccessWithWarningsKeys.LABEL ).setLayoutData(
                    new GridData( SWT.FILL, SWT.TOP, true, false ) );
        
        // The composite fills and grabs both directions so the warnings table takes the spare
        // space; one column, no horizontal margin.
        TransComposite warningsComposite = new TransComposite("warning", (ITransBrandingProvider)getContextProvider().getContext(IShellBrandingContext.class), parent);
        warningsComposite.setLayoutData( new GridData( GridData.FILL,
                GridData.FILL, true, true ) );
        GridLayout composite_layout = new GridLayout( 1, false );
        composite_layout.marginWidth = 0;
        warningsComposite.setLayout( composite_layout );

        IInstallerWarningContext warningCtx = getWarningContext();
        
        TableViewer tv;
        // Border plus vertical scrolling only, so a long list of warnings scrolls instead of
        // growing the page.
        tv = new TableViewer(warningsComposite, SWT.BORDER | SWT.V_SCROLL );

        tv.setContentProvider( new SuccessWithWarningsContentProvider() );
        IImagesContext imgCtx = this.getContextProvider().getContext(
                IImagesContext.class );
        // The label provider gets both the normal image and the error image from the images
        // context.
        tv.setLabelProvider( new SuccessWithWarningsLabelProvider( imgCtx
                .get( InstallSuccessWithWarningsKeys.IMAGE ), imgCtx
                .get( InstallSuccessWithWarningsKeys.ERROR_IMAGE ) ) );
        Table t = tv.getTable();
        t.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 6, 1 ) );

        // The first column starts at 38 pixels; the second column allows wrapped text.
        TableColumn first = new TableColumn( t, SWT.LEFT );
        first.setWidth( 38 );
        TableColumn second = new TableColumn( t, SWT.LEFT | SWT.WRAP );

        // Input is set after both columns exist so each row fills both; the packs that follow size
        // the columns to that content, and pack(true) recomputes the table size.
        tv.setInput( warningCtx.getWarnings() );

        second.pack();
        first.pack();
        t.pack( true );
        
        // Called last so the checkbox lands below the table.
        addLaunchProfileButton( parent, introductionTitleData );
    }

    private IInstallerWarningContext getWarningContext() {
        return getContextProvider().getContext(
                IInstallerWarningContext.class );
    }

    /**
     * Adds a launch checkbox only when the module has at least one common processor and the
     * toolkit returns a checkbox; in every other case the title's GridData is set to top alignment
     * and grabs spare vertical space.
     */
    private void addLaunchProfileButton( Composite parent, GridData data ) {
        if ( !getModule().getCommonProcessors().isEmpty() ) {
            final TransCheckbox button = getToolkit().createLocalizedCheckbox(
                    "launch", parent, InstallSuccessWithWarningsKeys.LAUNCH );
            if ( button != null ) {
                final GridData bdata = new GridData( SWT.CENTER, SWT.TOP,
                        true, false );
                // Indent is 8 pixels on every OS except macOS, where it is 4.
                if ( !Platform.getOS().equals( Platform.OS_MACOSX ) )
                    bdata.verticalIndent = 8;
                else
                    bdata.verticalIndent = 4;
                button.setLayoutData( bdata );
                button.addSelectionListener( new SelectionAdapter() {
                    @Override
                    public void widgetSelected( SelectionEvent e ) {
                        shouldLaunch = button.getSelection();
                    }
                } );
                // In SWT a programmatic setSelection fires no selection event, so shouldLaunch
                // keeps its initial true, which matches the checked box.
                button.setSelection( true );
            }
            else {
                data.verticalAlignment = SWT.TOP;
                data.grabExcessVerticalSpace = true;
            }
        }
        else {
            data.verticalAlignment = SWT.TOP;
            data.grabExcessVerticalSpace = true;
        }
    }
    
    @Override
    public boolean shouldLaunch() {
        return shouldLaunch;
    }

    public boolean canCancel() {
        return false;
    }

}
