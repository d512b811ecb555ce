/*
 * Shows a password page for an invitee whose email already belongs to an account, then passes the
 * entered credentials on through the shared authentication context. createBodyContents builds a
 * two-column grid: the message comes first, then createInputs adds the inviter, invitee emails,
 * invitee name and password rows, and a notification follows when a previous attempt failed.
 * isComplete runs validate, which checks the password and shows or hides an error decoration on
 * it. The listeners refresh the container's buttons on every edit, and on Return they advance the
 * page when input is valid. goForward writes the login, display name, mode, password and
 * invitation into IAuthenticationContext. The register subclass reuses the layout helpers, the
 * validation helpers and the listeners.
 */
package com.privavik.pulse.installer.module.ui.accept;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.authentication.CredentialsKeys;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;


import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RequestAcceptInviteCredentialsLoginPage extends TitledContentPage
{
	/**
	 * Created in createPassword, so it stays null until createBodyContents has run. validate and
	 * goForward read it, and the register subclass compares its confirmation field against it.
	 */
	protected Text passwordText;
	/**
	 * Error marker for the password field. Inside validate, a local variable with the same name
	 * holds the message instead.
	 */
	protected ControlDecoration passwordError;

	/**
	 * Key of the text shown across the top of the body. The two constructors choose between the
	 * login and register variants.
	 */
	private TextKey message;
	
	public RequestAcceptInviteCredentialsLoginPage() {
		this(RequestAcceptInviteCredentialsKeys.LOGIN_TITLE, RequestAcceptInviteCredentialsKeys.LOGIN_MESSAGE);
	}
	
	protected RequestAcceptInviteCredentialsLoginPage(TextKey key, TextKey message) {
		super(key);
		this.message = message;
	}

	@Override
	public boolean canGoBack() {
		// Back is offered unless this page is the first step of the sequence machine.
		return !getContextProvider( ).getSequenceMachine( ).isFirstStep( );
	}
	
	@Override
	public boolean isComplete() {
		// Calling this has a side effect: each call shows or hides the password error decoration.
		return validate();
	}
	
	@Override
	public SequenceResult goForward() {
		ClientInvitation invitation = getContextProvider().getContext(IInvitationContext.class).getInvitation();
		IAuthenticationContext authenticationContext = getContextProvider( ).getContext( IAuthenticationContext.class );
		// The login is the first element the invitee email collection's iterator yields; next()
		// throws NoSuchElementException if the collection is empty. The display name is taken from
		// the invitation because this page does not let the user edit it.
		authenticationContext.setLogin(invitation.getInviteeEmails().iterator().next());
		authenticationContext.setDisplayName(invitation.getInviteeName());
		authenticationContext.setMode(IAuthenticationContext.AuthenticationMode.LOGIN);
		authenticationContext.setPassword(passwordText.getText());
		authenticationContext.setInvitationIfApplicable(invitation);
		return SequenceResult.createNext();
	}
	
	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}
	
	@Override
	protected void createBodyContents( Composite parent )
	{
		IInvitationContext invitationContext = getContextProvider( ).getContext( IInvitationContext.class );
		IAuthenticationContext authenticationContext = getContextProvider( ).getContext( IAuthenticationContext.class );
		ClientInvitation invitation = invitationContext.getInvitation();
		
		Composite body = new TransComposite( "body", (ITransBrandingProvider)getContextProvider( ).getContext( IShellBrandingContext.class), parent );
        GridLayout layout = new GridLayout( 2, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // Rows are 2 px apart on macOS and 8 px apart elsewhere.
        layout.verticalSpacing = "macosx".equals( Platform.getOS( ) ) ? 2 : 8;
    	body.setLayout( layout );
		body.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );
		
		TransLabel messageLabel = getToolkit().createLocalizedMessageLabel( body, message );
		// The message spans both grid columns, so the label/value rows added after it start in the
		// first column.
		messageLabel.setLayoutData( new GridData( SWT.FILL, SWT.NONE, true, false, 2, 1 ) );
        getToolkit().adjustForFullWidth( messageLabel );

		// Each input helper adds exactly two widgets, a label and a value, which keeps every row
		// aligned in the two-column grid.
		createInputs(authenticationContext, invitation, body);
		
		if (authenticationContext.getPreviousAttemptResult( ) != null) {
			String error = authenticationContext.getPreviousAttemptResult( );
			// A server message such as "Invalid password" (where "password" is found at index 8,
			// which is above 0) is replaced by the configured ERROR_INVALID_PASSWORD text. Any
			// other message is shown unchanged.
			if (error != null && error.startsWith("Invalid") && error.indexOf("password") > 0) {
				error = getContextProvider( ).getContext( IConfigurationContext.class )
				.get( CredentialsKeys.ERROR_INVALID_PASSWORD );
			}
			
			IShellBrandingContext branding = getContextProvider( ).getContext( IShellBrandingContext.class );
			// The notification shows the error image with the message. Like the top message, it
			// spans both columns, and it is indented 8 px below the inputs.
			TransNotification notification = getToolkit().createDirectNotification( "notification", 
			                                                                        body );
			notification.show( getContextProvider( ).getContext( IImagesContext.class )
			        .get( CredentialsKeys.ERROR_IMAGE ), error, null, null, null );
			GridData data = new GridData( 
			                              SWT.FILL, 
			                              SWT.NONE, 
			                              true,
			                              false,
			                              2,
			                              1 );
			data.verticalIndent = 8;
			notification.setLayoutData( data );
			getToolkit().adjustForFullWidth( notification );
		}
		
		// Widgets were added after the parent was laid out, so a forced re-layout is needed to
		// size and place them.
		parent.layout(true);
	}
	
	protected void createInputs(IAuthenticationContext authenticationContext,
			ClientInvitation invitation, Composite body) {		
		createInviter(invitation, body);

		createInviteeIDs(invitation, body);
		
		createInviteeName(invitation, body);
		
		createPassword(authenticationContext, body, true);
	}
	
	/**
	 * Adds a localized title in the left column and the inviter's display name in bold in the
	 * right column. Both cells get a 10 px top indent that separates this row from the message.
	 */
	protected void createInviter(ClientInvitation invitation, Composite body) {
		TransLabel inviterTitleLabel = getToolkit().createLocalizedMessageLabel( body,
				RequestAcceptInviteCredentialsKeys.INVITER_LABEL );
		GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false );
		data.verticalIndent = 10;
		inviterTitleLabel.setLayoutData( data);
		
		TransLabel inviterLabel = getToolkit().createDirectLabel( body,
				invitation.getInviterDisplayName() );
		data = new GridData( SWT.LEFT, SWT.CENTER, true, false );
		// Value cells are indented 10 px on macOS and 6 px elsewhere, which matches the other
		// read-only rows.
		data.horizontalIndent = "macosx".equals( Platform.getOS( ) ) ? 10 : 6;
		data.verticalIndent = 10;
		inviterLabel.setLayoutData( data);
		getToolkit().makeBold(inviterLabel);
	}
	
	/**
	 * When adjustVertical is true, the label and the field each get a 3 px top indent on macOS.
	 * The register page passes false here.
	 */
	protected void createPassword(IAuthenticationContext authenticationContext,
			Composite body, boolean adjustVertical) {
		TransLabel passwordLabel = getToolkit().createLocalizedMessageLabel(body, 
				CredentialsKeys.PASSWORD_LABEL);
		GridData data =  new GridData( SWT.LEFT, SWT.CENTER, false, false );
		if (adjustVertical) {
			if ("macosx".equals( Platform.getOS( ) )) 
				data.verticalIndent = 3;
		}
		passwordLabel.setLayoutData( data );

		// password
		passwordText = new Text( body, SWT.PASSWORD | SWT.TRANSPARENT );
		data = new GridData( SWT.FILL, SWT.CENTER, true, false );
		data.widthHint = 100;
		data.horizontalIndent = 6;
		if (adjustVertical) {
			if ("macosx".equals( Platform.getOS( ) )) 
				data.verticalIndent = 3;
		}
		passwordText.setLayoutData( data);
		// The decoration sits at the top-left of the field and stays hidden until validation
		// reports an error.
		passwordError = new ControlDecoration( passwordText, SWT.LEFT | SWT.TOP );
		passwordError.hide();
		// The field is prefilled from the context, so a password entered earlier, such as one from
		// a failed attempt, is still there when the page is rebuilt.
		String password = authenticationContext.getPassword( );
		if (password != null) passwordText.setText(password);
		// Both listeners are attached after the prefill, so setting the initial text does not go
		// through them.
		passwordText.addModifyListener( new AcceptModifyListener( ) );
		passwordText.addTraverseListener( new AcceptTraverseListener( ) );
	}
	
	/**
	 * On the login page the invitee name is only shown, as a bold label; the register page
	 * replaces this row with an editable field.
	 */
	protected void createInviteeName(ClientInvitation invitation, Composite body) {
		TransLabel nameLabel = getToolkit().createLocalizedMessageLabel( body, 
                CredentialsKeys.NAME_LABEL );
		nameLabel.setLayoutData( updateVerticalIndent(new GridData( SWT.LEFT, SWT.TOP, false, false )));
		TransLabel nameTextOrLabel = getToolkit().createDirectLabel( body, 
				invitation.getInviteeName() );
		GridData data = new GridData( SWT.LEFT, SWT.TOP, true, false );
		updateVerticalIndent(data);
		data.horizontalIndent = "macosx".equals( Platform.getOS( ) ) ? 10 : 6;
		nameTextOrLabel.setLayoutData( data );
		getToolkit().makeBold(nameTextOrLabel);
	}	
	
	protected void createInviteeIDs(ClientInvitation invitation, Composite body) {
		TransLabel emailLabel = getToolkit().createLocalizedMessageLabel( body, 
				CredentialsKeys.LOGIN_LABEL );
		GridData data =  new GridData( SWT.LEFT, SWT.TOP, false, false );
		updateVerticalIndent(data);
		emailLabel.setLayoutData( data );
		StringBuffer inviteeEmails = new StringBuffer();
		for (String email: invitation.getInviteeEmails()) {
			if (inviteeEmails.length() > 0) {
				inviteeEmails.append(",");
			}
			inviteeEmails.append(email.trim());
		}
		TransLabel loginTextOrLabel = getToolkit().createDirectLabel( body, 
				inviteeEmails.toString() );
		data = new GridData( SWT.LEFT, SWT.TOP, true, false );
		data.horizontalIndent = "macosx".equals( Platform.getOS( ) ) ? 10 : 6;
		updateVerticalIndent(data);
		loginTextOrLabel.setLayoutData( data);
		getToolkit().makeBold(loginTextOrLabel);
	}
	
	/**
	 * Sets a 6 px top indent only on macOS and otherwise leaves the indent unchanged. It returns
	 * the same object so that it can be used inline.
	 */
	protected GridData updateVerticalIndent(GridData data) {
		if ("macosx".equals( Platform.getOS( ) )) data.verticalIndent = 6;
		return data;
	}
	
	protected boolean validate() {
    	// This local string shadows the passwordError decoration field. The decoration is updated
    	// through updatePasswordError.
    	String passwordError = checkPasswordError(getContextProvider( ).getContext( IConfigurationContext.class ) );
    	updatePasswordError(passwordError);
    	return passwordError == null;
	}
    
    protected void updatePasswordError( String error )
    {
        if( error != null )
        {
            passwordError.setDescriptionText( error );
            Image img = FieldDecorationRegistry.getDefault()
                    .getFieldDecoration( FieldDecorationRegistry.DEC_ERROR )
                    .getImage();
            passwordError.setImage( img );
            passwordError.show( );
        }
        else
        {
            passwordError.hide();
        }
    }
    
    /**
     * Returns one message or null. Empty text gives the required error, and text shorter than the
     * configured minimum gives the too-short error; for example, with a minimum of 6, "abc" is too
     * short.
     */
    protected String checkPasswordError( IConfigurationContext context )
    {
        String error = null;
        
        if( passwordText.getText( ).length() == 0 )
        {
            // no password entered by the user
            error = context.get( CredentialsKeys.ERROR_PASSWORD_REQUIRED );
        }
        else if( passwordText.getText( ).length() < context.get( CredentialsKeys.PASSWORD_MINIMUM_LENGTH ) )
        {
            // password does not meet minimum length requirements
            error = context.get( CredentialsKeys.ERROR_PASSWORD_TOO_SHORT );
        }
        
        return error;
    }

    /**
     * Asks the container to refresh its navigation buttons after every edit of a field that has
     * this listener.
     */
    protected final class AcceptModifyListener implements ModifyListener {
    	@Override
    	public void modifyText(ModifyEvent e) {
    		getContainer().updateButtons();
    	}
    }

    protected final class AcceptTraverseListener implements TraverseListener {
    	@Override
    	public void keyTraversed(TraverseEvent e) {
    		// Only the Return key is handled; every other traversal keeps its default behaviour.
    		if (e.detail == SWT.TRAVERSE_RETURN) {
    			Runnable run = new Runnable( )
    			{
    				@Override
    				public void run() {
    					if( isComplete() )
    					    getContainer( ).goForward();
    				}
    			};
    			// The forward step is deferred with asyncExec so it runs after the current key
    			// event is finished. It advances only if isComplete reports valid input at that
    			// moment.
    			e.widget.getDisplay().asyncExec(run);
    		}
    	}
    }	
}
