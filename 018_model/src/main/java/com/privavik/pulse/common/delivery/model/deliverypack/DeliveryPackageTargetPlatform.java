/*
 * Holds one target platform as three text attributes and defines ordering, equality and hashing
 * over them, so sorted and hashed sets keep one entry per os/ws/arch triple. Equality is defined
 * through compareTo, so the two always agree. The hash stays consistent with equality only while
 * nullSafeCompare reports 0 exactly when two strings are equal or both null.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One os/ws/arch combination a delivery package is built for. Ordered by os, then ws, then arch.
 */
public class DeliveryPackageTargetPlatform extends ModelObject implements Comparable<DeliveryPackageTargetPlatform> {

	private String os;
	private String ws;
	private String arch;

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@XmlAttribute(name = "ws")
	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	@XmlAttribute(name = "arch")
	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	@Override
	public int compareTo(DeliveryPackageTargetPlatform other) {
		// The identity shortcut skips the three string comparisons when an object is compared with
		// itself.
		if (this == other)
			return 0;
		// The os value decides first, ws only when the os values tie, and arch last. For example,
		// linux/gtk/x86_64 and linux/gtk/aarch64 are ordered by arch alone.
		int result = CompareUtil.nullSafeCompare(os, other.os);
		if (result != 0)
			return result;
		result = CompareUtil.nullSafeCompare(ws, other.ws);
		if (result != 0)
			return result;
		return CompareUtil.nullSafeCompare(arch, other.arch);
	}

	@Override
	public boolean equals(Object obj) {
		// A null or foreign object fails instanceof, so compareTo never receives null from here.
		return obj instanceof DeliveryPackageTargetPlatform && compareTo((DeliveryPackageTargetPlatform) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Null fields count as 0, and the weights 1, 13 and 31 make swapping one value between
		// fields usually change the hash. With os "a" and the other fields null, the result is
		// "a".hashCode(), which is 97.
		return (os == null ? 0 : os.hashCode()) + 13 * (ws == null ? 0 : ws.hashCode())
				+ 31 * (arch == null ? 0 : arch.hashCode());
	}
}
