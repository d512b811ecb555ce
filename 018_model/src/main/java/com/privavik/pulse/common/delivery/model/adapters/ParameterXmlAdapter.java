/*
 * Maps a sorted name-to-value map to and from a Parameters wrapper, which holds a sorted set of
 * Parameter pairs, so JAXB can write the map as a list of entries.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.internal.Parameter;
import com.privavik.pulse.common.delivery.model.internal.Parameters;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ParameterXmlAdapter extends
		XmlAdapter<Parameters, SortedMap<String, String>> {

	@Override
	public SortedMap<String, String> unmarshal(Parameters v) throws Exception {
		SortedMap<String, String> result = new TreeMap<String, String>();
		// A null wrapper or a null list yields an empty map, never null.
		if (v == null || v.getParameters() == null)
			return result;
		// If two entries share a name, the later one in iteration order overwrites the earlier
		// value.
		for (Parameter parameter : v.getParameters())
			result.put(parameter.getName(), parameter.getValue());
		return result;
	}

	@Override
	public Parameters marshal(SortedMap<String, String> v) throws Exception {
		SortedSet<Parameter> parameters = new TreeSet<Parameter>();
		// A null map still marshals to a Parameters object with an empty set.
		if (v == null)
			return new Parameters(parameters);
		for (Map.Entry<String, String> parameter : v.entrySet())
			parameters.add(new Parameter(parameter.getKey(), parameter
					.getValue()));
		return new Parameters(parameters);
	}

}
