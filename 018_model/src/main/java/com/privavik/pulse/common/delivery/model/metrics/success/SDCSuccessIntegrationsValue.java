package com.privavik.pulse.common.delivery.model.metrics.success;

/**
 * State of an integration; getValue is the text written to the XML.
 */
public enum SDCSuccessIntegrationsValue {
	ON("on"), OFF("off"), COMPLETE("complete"), PARTIAL("partial");

	private final String value;

	private SDCSuccessIntegrationsValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
