/*
 * Names a version by id and holds the set of MPulseProfile entries that apply to it; mergeWith
 * folds another instance's profiles into this one, while equality, hashing and the string form
 * depend only on the id.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.Set;

public class MEclipseVersion implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	public static final String XML_ELEMENT_NAME = "eclipse-version";
	public static final String XML_ID_ATTRIBUTE = "id";
	
	private String id;
	private Set<MPulseProfile> pulseProfiles;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Set<MPulseProfile> getPulseProfiles() {
		return pulseProfiles;
	}

	public void setPulseProfiles(Set<MPulseProfile> pulseProfiles) {
		this.pulseProfiles = pulseProfiles;
	}
	
	public void mergeWith(MEclipseVersion mm) {
		this.pulseProfiles = mergeProfiles(this.pulseProfiles, mm.getPulseProfiles());
	}
	
	/**
	 * A null or empty own set is replaced by the other set object itself; otherwise profiles equal
	 * to incoming ones are removed first so mm's instances are the ones kept.
	 */
	private Set<MPulseProfile> mergeProfiles(Set<MPulseProfile> self, Set<MPulseProfile> other)
	{
		if (self==null || (self.isEmpty() && other!=null)) self = other;
		else if (other!=null && other.size()!=0){
			self.removeAll(other);
			self.addAll(other);
		}
		return self;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof MEclipseVersion))
			return false;
		String otherId = ((MEclipseVersion)obj).id;
		// Null-safe: two versions with null ids are equal.
		return this.id == null ? otherId == null : this.id.equals(otherId);
	}
	
	@Override
	public int hashCode() {
		// A null id hashes to 0, matching equals treating null ids as equal.
		if (id==null) return 0;
		return 7*id.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id: ").append(id);
		return builder.toString();
	}
}
