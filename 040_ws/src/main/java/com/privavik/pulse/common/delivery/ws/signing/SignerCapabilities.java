package com.privavik.pulse.common.delivery.ws.signing;

/**
 * What a signing agent can produce: TGZTODMG and DGMTODMG are done by OS X agents, EXE by Windows
 * agents.
 */
public enum SignerCapabilities {
	TGZTODMG, DGMTODMG, EXE;
}
