/*
 * Holds one revoked machine entry, mapped to XML attributes id, reappeared and when, and orders
 * entries by machine ID alone.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

public class RevokedLicenseMachine implements Comparable<RevokedLicenseMachine> {

	private int machineId;
	private Long reappeared;
	private long when;
	
	@XmlAttribute(name="id")
	public int getMachineId() {
		return machineId;
	}
	
	public void setMachineId(int machineId) {
		this.machineId = machineId;
	}
	
	/**
	  * This field is to expose whether a given machine ID which was previously 
	  * revoked re-appeared.
	  */
	@XmlAttribute(name="reappeared")
	public Long getReappeared() {
		return reappeared;
	}
	
	public void setReappeared(Long reappeared) {
		this.reappeared = reappeared;
	}
	
	@XmlAttribute(name="when")
	public long getWhen() {
		return when;
	}
	
	public void setWhen(long when) {
		this.when = when;
	}

	/**
	 * Only the machine ID is compared, so two entries with equal IDs but different reappeared or
	 * when values compare as 0, and a sorted set or map keeps just one of them.
	 */
	@Override
	public int compareTo(RevokedLicenseMachine o) {
		if(this==o)
			return 0;
		
		int cmp = CompareUtil.nullSafeCompare(getMachineId(), o.getMachineId());
		if(cmp!=0)
			return cmp;
		
		return 0;
	}
}
