/*
 * Lists the content access levels an installer authorization can report.
 */
package com.privavik.pulse.server.delivery.ws.installer;

public enum ContentControlType {
	REGISTERED, TRIAL, DISABLED
}
