/*
 * Converts notification scopes to and from XML text for JAXB: values are written as the lower-case
 * constant name and read back case-insensitively.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DeliveryPackageNotificationScopeTypeAdapter extends
		XmlAdapter<String, DeliveryPackageNotificationScope> {

	@Override
	public DeliveryPackageNotificationScope unmarshal(String value)
			throws Exception {
		DeliveryPackageNotificationScope scopeValue = null;
		// Null, empty or blank input yields null, and text matching no constant, such as "global",
		// is also turned into null instead of failing the unmarshal.
		if (value != null && value.trim().length() != 0) {
			try {
				scopeValue = DeliveryPackageNotificationScope.valueOf(value
						.toUpperCase(Locale.ROOT));
			} catch (Exception ex) {
				return null;
			}
		}
		return scopeValue;
	}

	@Override
	public String marshal(DeliveryPackageNotificationScope scopeValue)
			throws Exception {
		// A null scope is written as an empty string, which unmarshal reads back as null.
		if (scopeValue == null) {
			return "";
		}
		return scopeValue.name().toLowerCase();
	}

}
