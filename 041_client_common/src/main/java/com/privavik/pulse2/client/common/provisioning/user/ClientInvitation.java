package com.privavik.pulse2.client.common.provisioning.user;

import java.io.Serializable;

/**
 * An invitation a user received to install a blueprint, as the installer holds it while the
 * invitation is accepted.
 */
public class ClientInvitation implements Serializable {

	private static final long serialVersionUID = 1L;
}
