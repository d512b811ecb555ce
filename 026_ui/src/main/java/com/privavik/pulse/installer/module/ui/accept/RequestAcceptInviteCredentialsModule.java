/*
 * Chooses the credentials page an invitee sees when accepting an invitation. If the authentication
 * context already reports a logged-in user, it moves on at once in the same direction it was run.
 * Otherwise it shows the login page when the invitation says the invitee is a registered user, or
 * the register page when not. It then blocks on the GUI container until that page finishes.
 */
package com.privavik.pulse.installer.module.ui.accept;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.authentication.CredentialsKeys;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

/**
 * The pages read the configuration, images, branding and invitation contexts and fill
 * IAuthenticationContext. The two key sets are the ones the pages look up.
 */
@ContextConsumer( { IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class, IInvitationContext.class } )
@ContextProvider( IAuthenticationContext.class )
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( { RequestAcceptInviteCredentialsKeys.class, CredentialsKeys.class} )
public class RequestAcceptInviteCredentialsModule extends Module
{
    @Override
    public SequenceResult run( RunDirection direction )
    {
        // Keeping the run direction means that going back through an already authenticated
        // sequence also passes over this step instead of stopping here.
        if ( getContextProvider( ).getContext( IAuthenticationContext.class ).isLoggedIn( ) ) {
            // we've already authenticated - nothing to do
            if (direction == RunDirection.FORWARD) {
            	return SequenceResult.createNext( );
            } else {
            	return SequenceResult.createBack( );
            }
        }
        
        IGUIContainer container = getContextProvider( ).getContainer( IGUIContainer.class );
        
        // determine if the user's email is linked to an existing user account
        ClientInvitation invitation = getContextProvider( ).getContext( IInvitationContext.class ).getInvitation( );
       	if( invitation.isInviteeRegisteredUser() ) {
       		// existing account - ask user for password
   	        container.showPage( new RequestAcceptInviteCredentialsLoginPage() );
        } else {
   	        container.showPage( new RequestAcceptInviteCredentialsRegisterPage() );
        }

       	// Returns whatever sequence result the container reports once the shown page has moved
       	// forward or back.
       	return container.waitForModule( );
    }
}
