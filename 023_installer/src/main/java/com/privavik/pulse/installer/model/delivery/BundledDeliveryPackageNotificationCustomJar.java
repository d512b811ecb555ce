/*
 * Records a path and a checksum for a custom jar, copies both to and from attributes of a given
 * element, and provides a compareTo that orders by path and then checksum.
 */
package com.privavik.pulse.installer.model.delivery;

import com.privavik.pulse.installer.model.CompareUtil;

import org.w3c.dom.Element;

public class BundledDeliveryPackageNotificationCustomJar {
	
	private String path;
	private String checksum;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public void toXML(Element bundledPackageMetricCustomJarsElement) {
		bundledPackageMetricCustomJarsElement.setAttribute("checksum", checksum);
		bundledPackageMetricCustomJarsElement.setAttribute("path", path);
	}
	
	public static BundledDeliveryPackageNotificationCustomJar fromXML(Element bundledPackageMetricCustomJarsElement) {
		BundledDeliveryPackageNotificationCustomJar bundledPackageMetricCustomJars = new BundledDeliveryPackageNotificationCustomJar();
		// An absent attribute comes back from getAttribute as an empty string.
		bundledPackageMetricCustomJars.checksum = bundledPackageMetricCustomJarsElement.getAttribute("checksum");
		bundledPackageMetricCustomJars.path = bundledPackageMetricCustomJarsElement.getAttribute("path");
		
		return bundledPackageMetricCustomJars;
	}

	public int compareTo(BundledDeliveryPackageNotificationCustomJar bundledPackageMetricCustomJar) {
		
		// A null argument throws NullPointerException explicitly rather than being ranked.
		if(bundledPackageMetricCustomJar == null) {
			throw new NullPointerException();
		}
		
		if(this == bundledPackageMetricCustomJar) {
			return 0;
		}
		
		// Fields may be null here, since CompareUtil.nullSafeCompare does the comparison; checksum
		// only decides when the paths tie.
		int result = CompareUtil.nullSafeCompare(this.path, bundledPackageMetricCustomJar.path);
		if(result != 0) {
			return result;
		}
		
		return CompareUtil.nullSafeCompare(this.checksum, bundledPackageMetricCustomJar.checksum);
	}
}
