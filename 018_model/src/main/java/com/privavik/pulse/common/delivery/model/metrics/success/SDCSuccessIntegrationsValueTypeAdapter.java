/*
 * Converts SDCSuccessIntegrationsValue constants to and from their getValue strings for XML
 * attributes.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SDCSuccessIntegrationsValueTypeAdapter extends XmlAdapter<String, SDCSuccessIntegrationsValue>{
	 
	@Override
	public SDCSuccessIntegrationsValue unmarshal(String text) throws Exception {
		// Scans the constants linearly and needs an exact, case-sensitive match.
		for (SDCSuccessIntegrationsValue value : SDCSuccessIntegrationsValue.values()){
			if (text.equals(value.getValue()))
				return value;
		}
    	
    	// Returning null leaves the property unset instead of failing the whole read.
    	return null;
	}

	@Override
	public String marshal(SDCSuccessIntegrationsValue data) throws Exception {
        return data.getValue();
	}
}
