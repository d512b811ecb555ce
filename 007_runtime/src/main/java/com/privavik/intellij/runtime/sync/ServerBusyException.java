/*
 * IOException marking a busy server; ConnectivityCheck.isServerBusyException looks for it along a
 * cause chain.
 */
package com.privavik.intellij.runtime.sync;

import java.io.IOException;

public class ServerBusyException extends IOException {

	private static final long serialVersionUID = 6158200105805222235L;

	public ServerBusyException(String message) {
		super(message);
	}

}
