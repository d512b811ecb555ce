/*
 * Delegates both directions of Throwable conversion to the static marshal and unmarshal methods of
 * ThrowableStruct, so JAXB serializes exceptions through that structure. Null handling is left to
 * those methods.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.status.ThrowableStruct;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ThrowableXmlAdapter extends
		XmlAdapter<ThrowableStruct, Throwable> {

	@Override
	public Throwable unmarshal(ThrowableStruct v) throws Exception {
		return ThrowableStruct.unmarshal(v);
	}

	@Override
	public ThrowableStruct marshal(Throwable v) throws Exception {
		return ThrowableStruct.marshal(v);
	}

}
