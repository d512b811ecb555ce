/*
 * Holds one disk-space rule for a client action: the action kind, a minimum size and a block flag.
 * JAXB writes all three as XML attributes through the annotated getters.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ClientActionDiskRequirement {

	private ClientActionDiskRequirementKind kind;
	private long minimumSize;
	private boolean block;
	
	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling. The fields
	 * keep their Java defaults (null kind, 0, false) until the setters run.
	 */
	public ClientActionDiskRequirement() {
	}
	
	public ClientActionDiskRequirement( ClientActionDiskRequirementKind kind, long minimumSize, boolean block ) {
		this.kind = kind;
		this.minimumSize = minimumSize;
		this.block = block;
	}
	
	/**
	 * Copies both defaults from kind, so a null kind throws NullPointerException. For example,
	 * PROMOTE gives minimumSize 20 * 1024 * 1024 = 20971520 and block true.
	 */
	public ClientActionDiskRequirement( ClientActionDiskRequirementKind kind ) {
		this.kind = kind;
		this.minimumSize = kind.getDefaultDiskRequirement();
		this.block = kind.isDefaultBlock();
	}
	
	@XmlAttribute( name = "kind")
	public ClientActionDiskRequirementKind getKind() {
		return kind;
	}

	public void setKind( ClientActionDiskRequirementKind kind ) {
		this.kind = kind;
	}

	@XmlAttribute( name = "minimum-size")
	public long getMinimumSize() {
		return minimumSize;
	}

	public void setMinimumSize( long minimumSize ) {
		this.minimumSize = minimumSize;
	}

	@XmlAttribute( name = "block")
	public boolean isBlock() {
		return block;
	}

	public void setBlock( boolean block ) {
		this.block = block;
	}

}
