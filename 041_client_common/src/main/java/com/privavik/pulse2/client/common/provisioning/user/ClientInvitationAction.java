package com.privavik.pulse2.client.common.provisioning.user;

/**
 * What accepting an invitation does on this machine: install the invitation's blueprint anew, or
 * replace the blueprint of it that the machine already holds.
 */
public enum ClientInvitationAction {
	INSTALL, REPLACE
}
