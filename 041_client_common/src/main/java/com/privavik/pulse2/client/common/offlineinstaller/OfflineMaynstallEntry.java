package com.privavik.pulse2.client.common.offlineinstaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * A server response cached in an offline installer's bundle: the action it answers, the bundle
 * entry holding it and the criteria a request must meet (none: every request of the action).
 */
public class OfflineMaynstallEntry {

	private String action;
	private String response;
	private Set<IMaynstallRequestMatchCriterion> matchCriteria;

	public OfflineMaynstallEntry() {
	}

	public OfflineMaynstallEntry(String action, String response, Set<IMaynstallRequestMatchCriterion> matchCriteria) {
		this.action = action;
		this.response = response;
		this.matchCriteria = matchCriteria;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Set<IMaynstallRequestMatchCriterion> getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(Set<IMaynstallRequestMatchCriterion> matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	/** The cached response, read from the offline bundle. */
	public InputStream openStream() throws IOException {
		return OfflineInstallerBundleService.getInstance().openEntry(response);
	}
}
