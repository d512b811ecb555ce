/*
 * Holds a single URLValue pattern; with no JAXB annotations here, its XML mapping follows the
 * defaults.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.URLValue;

public class SecurityPolicySites extends ModelObject {

	private URLValue pattern;

	public void setPattern(URLValue pattern) {
		this.pattern = pattern;
	}

	public URLValue getPattern() {
		return pattern;
	}
	
}
