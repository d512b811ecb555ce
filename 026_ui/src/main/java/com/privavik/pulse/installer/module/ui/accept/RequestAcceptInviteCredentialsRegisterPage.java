/*
 * Turns the login page into a registration form for an invitee without an account: the invitee
 * name becomes an editable field, and a password-confirmation row follows the password. validate
 * checks the name, the password and the confirmation on every call and marks each field that
 * fails. goForward stores the typed display name and REGISTER mode instead of the invitation's
 * name and LOGIN mode.
 */
package com.privavik.pulse.installer.module.ui.accept;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.authentication.CredentialsKeys;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RequestAcceptInviteCredentialsRegisterPage extends RequestAcceptInviteCredentialsLoginPage
{
	/**
	 * Confirmation field, created in createConfirm. checkConfirmError compares its text with
	 * passwordText.
	 */
	private Text confirmText;
	private ControlDecoration confirmError;
	
	// register page
	private Text displayNameText;
	/**
	 * Error markers for the confirmation and display-name fields; each is hidden until its check
	 * fails.
	 */
	private ControlDecoration displayNameError;
	
	public RequestAcceptInviteCredentialsRegisterPage() {
		super(RequestAcceptInviteCredentialsKeys.REGISTER_TITLE, RequestAcceptInviteCredentialsKeys.REGISTER_MESSAGE);
	}

	@Override
	public SequenceResult goForward() {
		ClientInvitation invitation = getContextProvider().getContext(IInvitationContext.class).getInvitation();
		IAuthenticationContext authenticationContext = getContextProvider().getContext(IAuthenticationContext.class);
		authenticationContext.setLogin(invitation.getInviteeEmails().iterator().next());
		authenticationContext.setDisplayName(displayNameText.getText());
		authenticationContext.setMode(IAuthenticationContext.AuthenticationMode.REGISTER);
		authenticationContext.setPassword(passwordText.getText());
		authenticationContext.setInvitationIfApplicable(invitation);
		return SequenceResult.createNext();
	}

	@Override
	protected void createInputs(IAuthenticationContext authenticationContext,
			ClientInvitation invitation, Composite body) {
		
		createInviter(invitation, body);

		createInviteeIDs(invitation, body);
		
		createInviteeName(invitation, body);
		
		// adjustVertical is false here, so on macOS the password row gets no extra indent, while
		// the editable name row above it does.
		createPassword(authenticationContext, body, false);
		
		createConfirm(authenticationContext, body);
	}
	
	protected void createConfirm(IAuthenticationContext authenticationContext,
			Composite body) {
		TransLabel confirmLabel = getToolkit().createLocalizedMessageLabel(body, 
				CredentialsKeys.CONFIRM_LABEL);
		GridData data =  new GridData( SWT.LEFT, SWT.CENTER, false, false );
		confirmLabel.setLayoutData( data );
		
		// confirm
		confirmText = new Text( body, SWT.PASSWORD | SWT.TRANSPARENT );
        data = new GridData( SWT.FILL, SWT.CENTER, true, false );
		data.widthHint = 100;
		data.horizontalIndent = 6;
		confirmText.setLayoutData( data);
		confirmError = new ControlDecoration( confirmText, SWT.LEFT | SWT.TOP );
		confirmError.hide();
		// Prefilled from the same stored password as the password field, so a rebuilt page starts
		// with two matching values.
		String password = authenticationContext.getPassword( );
		if (password != null) confirmText.setText(password);
		confirmText.addModifyListener( new AcceptModifyListener( ) );
		confirmText.addTraverseListener( new AcceptTraverseListener( ) );
	}
	
	@Override
	protected void createInviteeName(ClientInvitation invitation, Composite body) {
		TransLabel labelText = getToolkit().createLocalizedMessageLabel(body, 
                CredentialsKeys.NAME_LABEL);
		GridData data =  new GridData( SWT.LEFT, SWT.CENTER, false, false );
		if ("macosx".equals( Platform.getOS( ) )) 
			data.verticalIndent = 3;
		labelText.setLayoutData( data );

		// display name
		displayNameText = new Text( body, SWT.BORDER | SWT.TRANSPARENT );
		data = new GridData( SWT.FILL, SWT.CENTER, true, false );
		data.widthHint = 100;
		data.horizontalIndent = 6;
		if ("macosx".equals( Platform.getOS( ) )) 
			data.verticalIndent = 3;
		displayNameText.setLayoutData( data);
		displayNameError = new ControlDecoration(displayNameText, SWT.LEFT | SWT.TOP );
		displayNameError.hide();
		String inviteeName = invitation.getInviteeName();
		// The editable name starts from the invitation's invitee name when one is present.
		// goForward stores whatever the user leaves in the field.
		if (inviteeName != null) displayNameText.setText(inviteeName);
		displayNameText.addModifyListener( new AcceptModifyListener( ) );
		displayNameText.addTraverseListener( new AcceptTraverseListener( ) );
	}
	
	@Override
	protected boolean validate() {
		IConfigurationContext cfgCtx = getContextProvider( ).getContext( IConfigurationContext.class );
    	String displayNameError = checkNameError(cfgCtx);
    	updateNameError(displayNameError);
    	String passwordError = checkPasswordError(cfgCtx);
    	updatePasswordError(passwordError);
    	// The confirmation is checked only after the password passes. For example, if "abc" is
    	// below the minimum, only the password is marked and the confirmation decoration is
    	// hidden, even when the confirmation is empty.
    	String confirmError = passwordError != null ? null : checkConfirmError(cfgCtx);
		updateConfirmError(confirmError);
    	return displayNameError == null && passwordError == null && confirmError == null;
	}
    
    protected void updateConfirmError( String error )
    {
        if( error != null )
        {
            confirmError.setDescriptionText( error );
            Image img = FieldDecorationRegistry.getDefault()
                    .getFieldDecoration( FieldDecorationRegistry.DEC_ERROR )
                    .getImage();
            confirmError.setImage( img );
            confirmError.show();
        }
        else
        {
            confirmError.hide();
        }
    }    
    
    /**
     * Empty text gives the required error; text that differs from the password, such as "secret1"
     * against "secret2", gives the mismatch error. It returns null only when both fields hold the
     * same text.
     */
    protected String checkConfirmError( IConfigurationContext context )
    {
        String error = null;
        
        if( confirmText.getText().length() == 0 )
        {
            // no confirm entered by the user
            error = context.get( CredentialsKeys.ERROR_CONFIRM_REQUIRED );
        }
        else if( !confirmText.getText().equals( passwordText.getText() ) )
        {
            // confirm does not match password
            error = context.get( CredentialsKeys.ERROR_CONFIRM_DONT_MATCH );
        }
        
        return error;
    }
    
    protected void updateNameError( String error )
    {
        if( error != null )
        {
            displayNameError.setDescriptionText( error );
            Image img = FieldDecorationRegistry.getDefault()
                    .getFieldDecoration( FieldDecorationRegistry.DEC_ERROR )
                    .getImage();
            displayNameError.setImage( img );
            displayNameError.show();
        }
        else
        {
            displayNameError.hide();
        }
    }
    
    /**
     * Only an empty field fails. A name made only of spaces, such as " ", has length 1 and passes.
     */
    protected String checkNameError( IConfigurationContext context )
    {
        String error = null;
        
        if( displayNameText.getText( ).length() == 0 )
        {
            // no name entered by the user
            error = context.get( CredentialsKeys.ERROR_NAME_REQUIRED );
        }
        return error;
    }
}
