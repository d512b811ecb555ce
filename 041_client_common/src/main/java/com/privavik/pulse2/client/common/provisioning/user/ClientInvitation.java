package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An invitation a user received to install a blueprint, as the installer holds it while the
 * invitation is accepted.
 */
public class ClientInvitation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String inviteeName;
	private final Set<String> inviteeEmails = new LinkedHashSet<String>();
	private boolean inviteeRegisteredUser;
	private String inviterDisplayName;
	private String inviteID;
	private ClientInvitationAction action = ClientInvitationAction.INSTALL;
	private transient ClientBlueprint candidateBlueprint;

	/** The invited user's name. */
	public String getInviteeName() {
		return inviteeName;
	}

	/** The addresses the invitation went to. */
	public Set<String> getInviteeEmails() {
		return inviteeEmails;
	}

	/** Whether the invited user already has an account (signs in rather than registers). */
	public boolean isInviteeRegisteredUser() {
		return inviteeRegisteredUser;
	}

	/** Who sent the invitation, as shown to the invited user. */
	public String getInviterDisplayName() {
		return inviterDisplayName;
	}

	public String getInviteID() {
		return inviteID;
	}

	/** What accepting the invitation does on this machine. */
	public ClientInvitationAction getAction() {
		return action;
	}

	/** The blueprint of this machine that accepting the invitation replaces (REPLACE), else null. */
	public ClientBlueprint getCandidateBlueprint() {
		return candidateBlueprint;
	}

	/**
	 * The invitation of that id as the server holds it (the retrieveInvitation action:
	 * {@code <invitation id blueprint_id invitee_name invitee_registered inviter_display_name>}
	 * with an {@code <invitee email/>} per address). When this machine holds the blueprint the
	 * invitation is for, accepting it replaces that blueprint.
	 */
	public static ClientInvitation retrieve(String inviteID) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("retrieveInvitation");
		request.getRequestData().setAttribute("invite_id", inviteID);
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse | IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		NodeList found = response.getResponseData() == null ? null
				: response.getResponseData().getElementsByTagName("invitation");
		if (found == null || found.getLength() == 0)
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID,
					"The server holds no invitation " + inviteID));
		Element element = (Element) found.item(0);
		ClientInvitation invitation = new ClientInvitation();
		invitation.inviteID = element.getAttribute("id");
		invitation.inviteeName = element.getAttribute("invitee_name");
		invitation.inviteeRegisteredUser = Boolean.parseBoolean(element.getAttribute("invitee_registered"));
		invitation.inviterDisplayName = element.getAttribute("inviter_display_name");
		NodeList invitees = element.getElementsByTagName("invitee");
		for (int i = 0; i < invitees.getLength(); i++)
			invitation.inviteeEmails.add(((Element) invitees.item(i)).getAttribute("email"));
		try {
			invitation.candidateBlueprint = ClientBlueprintServices.getLocalBlueprint(element.getAttribute("blueprint_id"), null);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
		if (invitation.candidateBlueprint != null)
			invitation.action = ClientInvitationAction.REPLACE;
		return invitation;
	}
}
