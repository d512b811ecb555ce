/*
 * A JAXB-mapped license record holding id, title, seat count, expiry, server URL, a set of server
 * or pack enablements and a sorted map of string parameters. Several setters normalise their input
 * on the way in: setTitle renames two older titles, setEnablements adds an on-demand pack wherever
 * the eclipse-standard pack appears, and setParameters fills in a default license.group. Package
 * limits are stored as string parameters and read back as ints, with -1 meaning unset or
 * unreadable. Ordering and reload both work field by field, with id alone deciding order.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "license")
@MetaDataPath(base = "system-config/licenses", name = "license.xml", nesting = 1)
public class License extends ImmutableModelObject implements
		Comparable<License> {

	/**
	 * Seat counts at or above this value count as unbounded: 1000000 is unbounded, 999999 is not.
	 */
	private static final int UNBOUNDED_LICENSE_THRESHOLD = 1000000;

	public static final String SDC_ECLIPSE_LICENSE_GROUP = "SDC Eclipse License";

	public static final String MYECLIPSE_LICENSE_GROUP = "MyEclipse";
	
	public static boolean isUnbounded (int seatCount) {
		return seatCount >= UNBOUNDED_LICENSE_THRESHOLD;
	}

	private static final String PARAM_MAX_TOTAL_PACKAGES = "max.total.packages";

	private static final String PARAM_MAX_HIGH_USE_PACKAGES = "max.high.use.packages";

	private String id;
	private String title;
	private int seatCount;
	/**
	 * isExpired multiplies this by 1000 before comparing it with System.currentTimeMillis, so the
	 * value is held in seconds.
	 */
	private long expiresOn;
	private String serverURL;

	private Set<LicenseEnablement> enablements;
	private SortedMap<String, String> parameters;

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// The title must be non-null, or equals throws NullPointerException; the two older titles
		// are replaced before the value is stored.
		if (title.equals("Eclipse Standard Packages")) {
			title = SDC_ECLIPSE_LICENSE_GROUP;
		}
		if (title.equals("Secure Delivery Center Enablement")) {
			title = "SDC Server Enablement";
		}
		this.title = title;
	}

	@XmlAttribute(name = "seat-count")
	public int getSeatCount() {
		return seatCount;
	}

	public void setSeatCount(int seatCount) {
		this.seatCount = seatCount;
	}

	@XmlAttribute(name = "expires-on")
	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	/**
	 * Inside the enablements wrapper, server elements become LicenseServerEnablement and pack
	 * elements become LicensePackEnablement.
	 */
	@XmlElements({
			@XmlElement(name = "server", type = LicenseServerEnablement.class),
			@XmlElement(name = "pack", type = LicensePackEnablement.class) })
	@XmlElementWrapper(name = "enablements")
	public Set<LicenseEnablement> getEnablements() {
		return enablements;
	}

	public void setEnablements(Set<LicenseEnablement> enablements) {
		if (enablements == null) {
			this.enablements = null;
			return;
		}
		// Copying into a new HashSet means the on-demand pack added below goes only into this
		// license's set, never into the caller's.
		this.enablements = new HashSet<LicenseEnablement>(enablements);

		boolean hasESPLicense = false;
		boolean packOnDemand = false;

		for (LicenseEnablement e : this.enablements) {
			if (e instanceof LicensePackEnablement) {
				LicensePackEnablement et = (LicensePackEnablement) e;
				if ("on-demand".equals(et.getId())) {
					packOnDemand = true;
				}
				if ("eclipse-standard".equals(et.getId())) {
					hasESPLicense = true;
				}
			}
		}

		// For example, packs {eclipse-standard} become {eclipse-standard, on-demand}, while
		// {on-demand} alone or a set without eclipse-standard is kept as given.
		if (hasESPLicense) {
			// if has pack eclipse-standard and doesn't have on-demand, add it
			if (!packOnDemand) {
				this.enablements.add(new LicensePackEnablement("on-demand"));
			}
		}
	}

	@XmlJavaTypeAdapter(value = ParameterXmlAdapter.class)
	@XmlElement(name = "parameters")
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		if (parameters == null) {
			this.parameters = null;
			return;
		}
		// The map is copied into a new TreeMap, so the default added below does not touch the
		// caller's map.
		this.parameters = new TreeMap<String, String>(parameters);

		// Only the exact string "true" triggers the default, and an existing license.group value
		// is kept.
		if ("true".equals(this.parameters.get("eclipse.standard.license"))) {
			if (this.parameters.get("license.group") == null) {
				this.parameters.put("license.group", SDC_ECLIPSE_LICENSE_GROUP);
			}
		}
	}

	@Override
	public void doReload(ImmutableModelObject other) {
		License c2 = (License) other;
		this.title = c2.title;
		this.seatCount = c2.seatCount;
		this.expiresOn = c2.expiresOn;
		// Enablements and parameters are shared by reference with the other license, not copied;
		// id and serverURL are not taken over.
		this.enablements = c2.enablements;
		this.parameters = c2.parameters;
	}

	public int compareTo(License e2) {
		if (this == e2)
			return 0;

		// Only id decides the order.
		int id = CompareUtil.nullSafeCompare(this.id, e2.id);
		return id;
	}

	public void setParameter(String name, String value) {
		SortedMap<String, String> map = getParameters();
		// With no map yet and a null value there is nothing to remove, so no map is created.
		if (map == null) {
			if (value == null) {
				return;
			}
			map = new TreeMap<String, String>();
			setParameters(map);
		}
		// A null value removes the key instead of storing null.
		if (value == null) {
			map.remove(name);
			return;
		}
		map.put(name, value);
	}

	public String getParameter(String name) {
		SortedMap<String, String> map = getParameters();
		if (map == null) {
			return null;
		}
		return map.get(name);
	}

	public boolean isExpired() {
		// For example, an expiresOn of 0 always counts as expired, and 4102444800 counts as
		// expired only once the clock passes 4102444800000 ms.
		if (getExpiresOn() * 1000l < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	@XmlAttribute(name = "server-url")
	public String getServerURL() {
		return serverURL;
	}

	@Override
	public IStatus validate() {
		if (this.id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}

	@XmlTransient
	public void setMaxHighUsePackages(int maxHighUse) {
		// A negative limit removes the parameter, so the getter then returns -1; a limit of 5 is
		// stored as "5".
		if (maxHighUse < 0) {
			setParameter(PARAM_MAX_HIGH_USE_PACKAGES, null);
		} else {
			setParameter(PARAM_MAX_HIGH_USE_PACKAGES,
					Integer.toString(maxHighUse));
		}
	}

	public int getMaxHighUsePackages() {
		String value = getParameter(PARAM_MAX_HIGH_USE_PACKAGES);
		// The value is trimmed first, so " 12 " reads as 12; a missing, blank or non-numeric value
		// falls through to -1.
		if (value != null) {
			value = value.trim();
			if (value.length() != 0) {
				try {
					return Integer.parseInt(value);
				} catch (Exception e) {
					// param is not correct
				}
			}
		}
		return -1;
	}

	@XmlTransient
	public void setMaxTotalPackages(int maxTotal) {
		// The same scheme as the high-use limit: a negative value clears the parameter, and any
		// other value is stored as decimal text.
		if (maxTotal < 0) {
			setParameter(PARAM_MAX_TOTAL_PACKAGES, null);
		} else {
			setParameter(PARAM_MAX_TOTAL_PACKAGES, Integer.toString(maxTotal));
		}
	}

	public int getMaxTotalPackages() {
		// The value is parsed the same way as the high-use limit, so missing, blank or unparseable
		// text gives -1.
		String value = getParameter(PARAM_MAX_TOTAL_PACKAGES);
		if (value != null) {
			value = value.trim();
			if (value.length() != 0) {
				try {
					return Integer.parseInt(value);
				} catch (Exception e) {
					// param is not correct
				}
			}
		}
		return -1;
	}

}
