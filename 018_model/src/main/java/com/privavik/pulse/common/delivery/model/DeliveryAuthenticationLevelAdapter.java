/*
 * Lets JAXB store a DeliveryAuthenticationLevel as its constant name and read it back.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DeliveryAuthenticationLevelAdapter extends
		XmlAdapter<String, DeliveryAuthenticationLevel> {

	@Override
	public DeliveryAuthenticationLevel unmarshal(String levelString)
			throws Exception {
		// Matching is exact and case-sensitive, so "public" or an unknown name yields null rather
		// than an error.
		DeliveryAuthenticationLevel result = null;
		for ( DeliveryAuthenticationLevel level : DeliveryAuthenticationLevel.values()) {
			if (levelString.equals(level.name())) {
				result = level;
				break;
			}
		}
		return result;
	}

	@Override
	public String marshal(DeliveryAuthenticationLevel level) throws Exception {
		return level.name();
	}
}
