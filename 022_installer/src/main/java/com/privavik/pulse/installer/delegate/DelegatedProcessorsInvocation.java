/*
 * Serializable bean carrying a launcher request to run a series of processors. It holds the
 * processor references, each with its redirects and key scopes, plus a string filter, a log-relay
 * flag and a primary bundle name. Every field is written by a plain setter and read back
 * unchanged, with no checks or copies, so null arrays or a null filter pass through as given.
 */
package com.privavik.pulse.installer.delegate;

import com.privavik.pulse.installer.model.MOnRedirect;

import java.io.Serializable;
import java.util.Dictionary;

/**
 * Represents a request from the launcher to run a given series of processors.
 */
public class DelegatedProcessorsInvocation implements Serializable {

	private static final long serialVersionUID = 7677721560569697482L;

	private ProcessorReference[] processors;

	private Dictionary<String, String> filter;

	/**
	 * Defaults to false until setRelayLogs is called.
	 */
	private boolean relayLogs;

	private String primaryBundle;

	/**
	 * Serialized together with the outer invocation, so every MOnRedirect in the array must be
	 * serializable for writing to succeed.
	 */
	public static final class ProcessorReference implements Serializable {

		private static final long serialVersionUID = -1281312772881174087L;

		private String processorID; 
		
		private MOnRedirect[] redirects;

		private String[] keyScopes;

		public void setProcessorID(String processorID) {
			this.processorID = processorID;
		}

		public String getProcessorID() {
			return processorID;
		}

		public void setRedirects(MOnRedirect[] redirects) {
			this.redirects = redirects;
		}

		public MOnRedirect[] getRedirects() {
			return redirects;
		}

		public String[] getKeyScopes() {
			return keyScopes;
		}

		public void setKeyScopes(String[] keyScopes) {
			this.keyScopes = keyScopes;
		}

	}

	public void setProcessors(ProcessorReference[] processors) {
		this.processors = processors;
	}

	public ProcessorReference[] getProcessors() {
		return processors;
	}

	/**
	 * The runtime class of the dictionary must be serializable (Hashtable is), or writing the
	 * invocation fails.
	 */
	public void setFilter(Dictionary<String, String> filter) {
		this.filter = filter;
	}

	public Dictionary<String, String> getFilter() {
		return filter;
	}

	public void setRelayLogs(boolean relayLogs) {
		this.relayLogs = relayLogs;
	}

	public boolean isRelayLogs() {
		return relayLogs;
	}

	public String getPrimaryBundle() {
		return primaryBundle;
	}

	public void setPrimaryBundle(String primaryBundle) {
		this.primaryBundle = primaryBundle;
	}

}
