/*
 * Builds the page that asks for a user name and password for one requested location.
 * createBodyContents reads the next requested location, and any earlier credentials for it, from
 * IRequestedAuthenticationContext. It then lays out a two-column grid of message, location, user
 * name and password. When earlier credentials exist, it prefills the fields from them and adds an
 * invalid-credentials notice. isComplete runs validate, which shows or hides warning decorations
 * on empty fields. goForward jumps to the parent sequence with an AuthInfo of the entered values,
 * and Return in the password field triggers the same forward step.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AuthenticationCallbackPage extends TitledContentPage
{
    /**
     * Set in createUserName, so getUserName and validate need createBodyContents to have run
     * first.
     */
    protected Text userNameText;
    protected ControlDecoration userNameDecoration;
    protected Text passwordText;
    protected ControlDecoration passwordDecoration;
    private TextKey message = AuthenticationCallbackKeys.AUTHENTICATION_MESSAGE;
    /**
     * Read from the context when the body is built, shown as bold text and used as the key for the
     * earlier-credentials lookup.
     */
    private String requestedLocation;
    /**
     * Credentials already tried for requestedLocation, or null if there are none; when non-null
     * the fields are prefilled and the invalid-credentials notice is shown.
     */
    private IRequestedAuthenticationContext.AuthInfo previousAuthInfo;

    public AuthenticationCallbackPage()
    {
        super( AuthenticationCallbackKeys.AUTHENTICATION_TITLE );
    }

    @Override
    public boolean canGoBack()
    {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    @Override
    public boolean isComplete()
    {
        return validate();
    }

    @Override
    public SequenceResult goForward()
    {
        // The user name is trimmed, so "  bob " is sent as "bob"; the password is sent exactly as
        // typed.
        return SequenceResult.createJump( ISequenceIdentifier.RETURN_TO_PARENT, new IRequestedAuthenticationContext.AuthInfo(
            getUserName(), getPassword(), false ) );
    }

    private String getPassword()
    {
        return passwordText.getText();
    }

    private String getUserName()
    {
        // An entry of only spaces trims to an empty string and so triggers the user name warning
        // in validate.
        return userNameText.getText().trim();
    }

    @Override
    public SequenceResult goBackward()
    {
        return SequenceResult.createBack();
    }

    @Override
    protected void createBodyContents( Composite composite )
    {
        // The context is read before any widget is built, because createUserName and
        // createPassword use previousAuthInfo to prefill their fields.
        IRequestedAuthenticationContext context = getContextProvider().getContext(
            IRequestedAuthenticationContext.class );
        requestedLocation = context.getNextRequestedLocation();
        previousAuthInfo = context.getPreviousAuthInfo( requestedLocation );

        Composite bodyComposite = new TransComposite( "body",
            (ITransBrandingProvider) getContextProvider().getContext( IShellBrandingContext.class ),
            composite );
        {
            // Two columns: labels on the left, values or fields on the right; full-row items span
            // both.
            GridLayout layout = new GridLayout( 2, false );
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            // Rows are 2 pixels apart on macOS and 8 pixels elsewhere.
            layout.verticalSpacing = "macosx".equals( Platform.getOS() ) ? 2 : 8;
            bodyComposite.setLayout( layout );
            bodyComposite.setLayoutData( new GridData( GridData.FILL, SWT.TOP, true, true ) );
        }

        TransLabel label = getToolkit().createLocalizedMessageLabel( bodyComposite, message );
        // Spans both columns so the message fills the row above the label and field pairs.
        label.setLayoutData( new GridData( GridData.FILL, SWT.TOP, true, false, 2, 1 ) );
        getToolkit().adjustForFullWidth( label );

        label = getToolkit()
            .createLocalizedMessageLabel( bodyComposite, AuthenticationCallbackKeys.LOCATION );
        label.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );

        // The location is plain text rather than a localized key, placed in the right column next
        // to the LOCATION label.
        label = getToolkit().createDirectLabel( bodyComposite, requestedLocation );
        GridData labelData = new GridData( GridData.FILL, SWT.CENTER, true, false );
        // The indent is 6 pixels, or 9 on macOS.
        labelData.horizontalIndent = 6;
        if ("macosx".equals( Platform.getOS() ))
        {
            labelData.horizontalIndent += 3;
        }
        label.setLayoutData( labelData );
        getToolkit().adjustForFullWidth( label );
        getToolkit().makeBold( label );
        
        // Each call adds one label cell and one field cell, so each fills exactly one grid row.
        createUserName( bodyComposite );
        createPassword( bodyComposite );

        if (previousAuthInfo != null)
        {
            IShellBrandingContext shellBrandingContext = getContextProvider().getContext( IShellBrandingContext.class );
            // The notice spans both columns below the password row, with an 8-pixel gap above it.
            TransNotification tn = getToolkit().createLocalizedNotification( "notification",  bodyComposite, CredentialsKeys.ERROR_IMAGE, AuthenticationCallbackKeys.INVALID_CREDENTIALS_MESSAGE, null, null, null);
            GridData data = new GridData( GridData.FILL, SWT.CENTER, true, false, 2, 1 );
            data.verticalIndent = 8;
            tn.setLayoutData( data );
            getToolkit().adjustForFullWidth( tn );
        }
        // Focus starts in the user name field even when it is prefilled.
        userNameText.setFocus();
        composite.layout( true );
    }

    protected void createUserName( Composite composite )
    {
        TransLabel hostLabel = getToolkit().createLocalizedMessageLabel( composite,
            AuthenticationCallbackKeys.LOGIN_LABEL );
        GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        // A 10-pixel gap (13 on macOS) separates the login row from the location row; the label
        // and the field get the same indent so they stay level.
        gridData.verticalIndent = 10;
        if ("macosx".equals( Platform.getOS() ))
        {
            gridData.verticalIndent += 3;
        }
        hostLabel.setLayoutData( gridData );

        userNameText = new Text( composite, SWT.BORDER | SWT.TRANSPARENT );
        gridData = new GridData( GridData.FILL, SWT.CENTER, true, false );
        // A preferred width of 100 pixels; the FILL alignment with horizontal grab still stretches
        // the field to the spare width.
        gridData.widthHint = 100;
        gridData.horizontalIndent = 6;
        gridData.verticalIndent = 10;
        if ("macosx".equals( Platform.getOS() ))
        {
            gridData.verticalIndent += 3;
        }
        userNameText.setLayoutData(gridData);

        // The decoration sits at the field's top left and stays hidden until validate finds the
        // field empty.
        userNameDecoration = new ControlDecoration(userNameText, SWT.LEFT | SWT.TOP);
        userNameDecoration.hide();
        
        // Prefilling comes before the modify listener is attached, so this setText does not call
        // updateButtons.
        if (previousAuthInfo != null)
        {
            userNameText.setText( previousAuthInfo.getUserName() );
        }
        userNameText.addModifyListener( new AcceptModifyListener() );
    }

    protected void createPassword( Composite composite )
    {
        TransLabel passwordLabel = getToolkit().createLocalizedMessageLabel( composite,
            CredentialsKeys.PASSWORD_LABEL );
        GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        if ("macosx".equals( Platform.getOS() ))
        {
            gridData.verticalIndent = 3;
        }
        passwordLabel.setLayoutData( gridData );

        // SWT.PASSWORD masks the typed characters.
        passwordText = new Text( composite, SWT.BORDER | SWT.PASSWORD | SWT.TRANSPARENT );
        gridData = new GridData( GridData.FILL, SWT.CENTER, true, false );
        gridData.widthHint = 100;
        gridData.horizontalIndent = 6;
        if ("macosx".equals( Platform.getOS() ))
        {
            gridData.verticalIndent = 3;
        }
        passwordText.setLayoutData(gridData);

        passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
        passwordDecoration.hide();

        if (previousAuthInfo != null)
        {
            passwordText.setText( previousAuthInfo.getPassword() );
        }
        passwordText.addModifyListener( new AcceptModifyListener() );
        // Only the password field listens for Return, so Enter submits from there but not from the
        // user name field.
        passwordText.addTraverseListener( new AcceptTraverseListener() );
    }

    protected boolean validate()
    {
        IConfigurationContext configuration = getContextProvider().getContext(
            IConfigurationContext.class );

        // An empty value gives a warning text. A null text hides the decoration.
        updateDecoration( userNameDecoration, getUserName().length() == 0 ? configuration
            .get( AuthenticationCallbackKeys.WARNING_USER_NAME_USUALLY_RQUIRED ) : null,
            FieldDecorationRegistry.DEC_WARNING );
        updateDecoration( passwordDecoration, getPassword().length() == 0 ? configuration
            .get( AuthenticationCallbackKeys.WARNING_PASSWORD_USUALLY_REQUIRED ) : null,
            FieldDecorationRegistry.DEC_WARNING );

        // The result does not depend on the fields, so the warnings never block completion.
        return true;
    }

    protected void updateDecoration( ControlDecoration decoration, String message, String type )
    {
        if (message != null)
        {
            decoration.setDescriptionText( message );
            // The image is set once, on the first show; later calls change only the description
            // text.
            if (decoration.getImage() == null)
            {
                decoration.setImage( FieldDecorationRegistry.getDefault().getFieldDecoration( type )
                    .getImage() );
            }
            decoration.show();
        }
        else
        {
            decoration.hide();
        }
    }

    protected final class AcceptModifyListener implements ModifyListener
    {
        public void modifyText( ModifyEvent e )
        {
            // Every edit in either field asks the container to refresh its buttons.
            getContainer().updateButtons();
        }
    }

    protected final class AcceptTraverseListener implements TraverseListener
    {
        public void keyTraversed( TraverseEvent e )
        {
            // Only Return is handled; Tab and other traversals are left unchanged.
            if (e.detail == SWT.TRAVERSE_RETURN)
            {
                // Moving forward is deferred with asyncExec so it runs after the key event is
                // done, not inside the listener; isComplete is checked at that point, which also
                // refreshes the warnings.
                e.widget.getDisplay().asyncExec( new Runnable()
                {
                    public void run()
                    {
                        if (isComplete())
                        {
                            getContainer().goForward();
                        }
                    }
                } );
            }
        }
    }
}
