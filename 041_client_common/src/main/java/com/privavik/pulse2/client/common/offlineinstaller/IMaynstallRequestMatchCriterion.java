package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;

/**
 * A condition an action request must meet for a cached offline response to answer it.
 */
public interface IMaynstallRequestMatchCriterion {

	/** Whether the request data (the request element of the action) meets this condition. */
	boolean isMatch(Element requestData);
}
