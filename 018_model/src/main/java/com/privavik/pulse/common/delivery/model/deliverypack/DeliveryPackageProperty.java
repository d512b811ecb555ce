package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A key/value property of a delivery package. A null or empty os applies to every OS; otherwise
 * it holds an OSScope os code. Identity is os and key: a set keeps one value per key and OS.
 */
public class DeliveryPackageProperty extends ModelObject implements Comparable<DeliveryPackageProperty> {

	private String os;
	private String key;
	private String value;

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(DeliveryPackageProperty other) {
		if (this == other)
			return 0;
		int result = CompareUtil.nullSafeCompare(os, other.os);
		if (result != 0)
			return result;
		return CompareUtil.nullSafeCompare(key, other.key);
	}

	/**
	 * Unlike compareTo, the value takes part, so a changed value makes two property sets unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DeliveryPackageProperty))
			return false;
		DeliveryPackageProperty other = (DeliveryPackageProperty) obj;
		return compareTo(other) == 0 && CompareUtil.equalsWithNull(value, other.value);
	}

	@Override
	public int hashCode() {
		return 13 * (os == null ? 0 : os.hashCode()) + 7 * (key == null ? 0 : key.hashCode())
				+ (value == null ? 0 : value.hashCode());
	}
}
