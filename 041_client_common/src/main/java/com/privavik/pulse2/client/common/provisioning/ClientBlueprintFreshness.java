package com.privavik.pulse2.client.common.provisioning;

/**
 * How fresh a blueprint looked up must be: CLIENTONLY takes the client's stored blueprint without
 * asking the server.
 */
public enum ClientBlueprintFreshness {
	CLIENTONLY
}
