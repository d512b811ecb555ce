package com.privavik.pulse.common.delivery.model.internal;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

/**
 * The XML form of a parameter map: one parameter element per entry.
 */
public class Parameters {

	private SortedSet<Parameter> parameters;

	public Parameters() {
	}

	public Parameters(SortedSet<Parameter> parameters) {
		this.parameters = parameters;
	}

	@XmlElement(name = "parameter")
	public SortedSet<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(SortedSet<Parameter> parameters) {
		this.parameters = parameters;
	}
}
