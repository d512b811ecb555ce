/*
 * JAXB adapter for a single IStatus. Unmarshalling hands back the DeliveryStatus itself, and
 * marshalling passes an existing DeliveryStatus through unchanged.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.eclipse.core.runtime.IStatus;

public class IStatusXmlAdapter extends
		XmlAdapter<DeliveryStatus, IStatus> {

	@Override
	public IStatus unmarshal(DeliveryStatus v) throws Exception {
		return v;
	}

	@Override
	public DeliveryStatus marshal(IStatus v)
			throws Exception {
		if (v instanceof DeliveryStatus)
			return (DeliveryStatus) v;
		// Any other IStatus is rebuilt by DeliveryStatus.convert. Null also reaches this call,
		// because instanceof is false for null.
		return DeliveryStatus.convert(v);
	}

}
