/*
 * Holds a single ClientInvitation for the install flow through a plain getter and setter pair.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

public interface IInvitationContext extends ITypedContext {
	public ClientInvitation getInvitation();
	public void setInvitation(ClientInvitation invitation);
}
