/*
 * Holds system configuration as a sorted map of string parameters plus a set of default policies,
 * read from a single XML file rooted at configuration. The map goes through ParameterXmlAdapter,
 * and setParameter and getParameter reach it by name without callers needing a null check.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "configuration")
@MetaDataPath(base = "metavc/system-config", name = "config.xml", nesting = 0, singleFile = true)
public class SystemConfiguration extends VersionedModelObject {

	private SortedMap<String, String> parameters;
	private DefaultPolicies defaultPolicies;

	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	@XmlElement(name = "parameters")
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Creates a TreeMap on first use and stores it through the setter so later reads see it. A
	 * repeated name overwrites the earlier value.
	 */
	public void setParameter(String prmName, String prmValue) {
		SortedMap<String, String> parameters = getParameters();
		if (parameters == null) {
			parameters = new TreeMap<String, String>();
			setParameters(parameters);
		}
		parameters.put(prmName, prmValue);
	}

	public String getParameter(String prmName) {
		SortedMap<String, String> parameters = getParameters();
		return parameters == null ? null : parameters.get(prmName);
	}

	public DefaultPolicies getDefaultPolicies() {
		return defaultPolicies;
	}

	public void setDefaultPolicies(DefaultPolicies defaultPolicies) {
		this.defaultPolicies = defaultPolicies;
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		return "";
	}

	@Override
	public void doReload(VersionedModelObject obj) {
		// Throws ClassCastException unless obj is a SystemConfiguration. The map is shared, not
		// copied, so later changes to the source map show here.
		SystemConfiguration source = (SystemConfiguration) obj;
		this.parameters = source.parameters;
		this.defaultPolicies = source.defaultPolicies;
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
