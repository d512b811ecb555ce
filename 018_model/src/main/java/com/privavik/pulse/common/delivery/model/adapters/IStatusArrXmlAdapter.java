/*
 * JAXB adapter between IStatus arrays and DeliveryStatus arrays, which is the form the array takes
 * in XML.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.eclipse.core.runtime.IStatus;

public class IStatusArrXmlAdapter extends XmlAdapter<DeliveryStatus[], IStatus[]> {

	@Override
	public IStatus[] unmarshal(DeliveryStatus[] v) throws Exception {
		return v;
	}

	@Override
	public DeliveryStatus[] marshal(IStatus[] v) throws Exception {
		if (v == null)
			return null;
		// An array whose runtime type is already DeliveryStatus[] is returned as is. Any other
		// array is copied, with each element passed through DeliveryStatus.convert.
		if (v instanceof DeliveryStatus[])
			return (DeliveryStatus[]) v;
		DeliveryStatus[] arr = new DeliveryStatus[v.length];
		for (int i = 0; i < v.length; ++i)
			arr[i] = DeliveryStatus.convert(v[i]);
		return arr;
	}

}
