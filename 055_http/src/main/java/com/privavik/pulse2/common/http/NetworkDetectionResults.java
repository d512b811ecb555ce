package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of an auto-detection, filled in as each candidate's test ends; waiters on this
 * object are notified at each result and at the end.
 */
public class NetworkDetectionResults {

	private final Map<AbstractConnectionSettings, ConnectionStatus> statuses = new LinkedHashMap<AbstractConnectionSettings, ConnectionStatus>();
	private boolean complete;

	synchronized void add(AbstractConnectionSettings settings, ConnectionStatus status) {
		statuses.put(settings, status);
		notifyAll();
	}

	synchronized void setComplete() {
		complete = true;
		notifyAll();
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	/**
	 * The candidates that reached the server, in the order tested; with includeAuthRequired also
	 * those whose proxy asked for credentials.
	 */
	public synchronized Set<AbstractConnectionSettings> getViableSettings(boolean includeAuthRequired) {
		Set<AbstractConnectionSettings> result = new LinkedHashSet<AbstractConnectionSettings>();
		for (Map.Entry<AbstractConnectionSettings, ConnectionStatus> entry : statuses.entrySet()) {
			ConnectionStatus status = entry.getValue();
			if (status.isConnected() || (includeAuthRequired && status.requiresProxyAuthorization()))
				result.add(entry.getKey());
		}
		return result;
	}

	public synchronized ConnectionStatus getConnectionStatus(AbstractConnectionSettings settings) {
		return statuses.get(settings);
	}
}
