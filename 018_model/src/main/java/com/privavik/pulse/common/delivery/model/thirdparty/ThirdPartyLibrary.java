/*
 * Composite that gathers every ThirdPartyLibraryVersion sharing one id into a single library and
 * is stored under "third-party". Versions are adopted through addChildIfParentMatches, where the
 * first child fixes the library id if it is still unset. Removal and the emptiness check both work
 * on the same versions set.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.CompositeComputedModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

@MetaDataPath(base = "third-party", name = "third-party.xml", ownedType = ThirdPartyLibraryVersion.class, nesting = 1)
public class ThirdPartyLibrary extends CompositeComputedModelObject
		implements Comparable<ThirdPartyLibrary>, IThirdPartyLibrary {

	/**
	 * Ordered by ThirdPartyLibraryVersion's own compareTo; first() and last() depend on that
	 * order.
	 */
	private SortedSet<ThirdPartyLibraryVersion> versions = new TreeSet<ThirdPartyLibraryVersion>();
	private String id;

	public ThirdPartyLibrary() {
		super(ThirdPartyLibraryVersion.class);
	}

	public SortedSet<ThirdPartyLibraryVersion> getVersions() {
		return versions;
	}

	/**
	 * Takes the title from the first version in sort order, and returns null when no version is
	 * held yet.
	 */
	public String getTitle() {
		if (versions.isEmpty())
			return null;
		return versions.first().getTitle();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Equality and hashCode rest on the id alone, so a library built up from its versions still
	 * equals another with the same id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ThirdPartyLibrary)) {
			return false;
		}
		ThirdPartyLibrary other = (ThirdPartyLibrary) obj;
		return id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return 157 * id.hashCode();
	}

	/**
	 * Only ThirdPartyLibraryVersion children are accepted. A version without an id throws
	 * IllegalArgumentException. If this library has no id yet, the first version sets it. For
	 * example, with id unset, adding a version with id "x" makes the library "x"; a later version
	 * with id "y" is rejected with false.
	 */
	@Override
	public boolean addChildIfParentMatches(ModelObject child) {
		// add only what we own
		if (child instanceof ThirdPartyLibraryVersion) {
			ThirdPartyLibraryVersion tplv = (ThirdPartyLibraryVersion) child;
			String versionId = tplv.getId();
			if (null == versionId) {
				throw new IllegalArgumentException("ThirdPartyLibraryVersion must have an id [" + tplv + "]");
			}
			// check if correct parent
			// to be correct parent, id must match
			if (null == this.id) {
				setId(versionId);
			}
			if (getId().equals(versionId)) {
				versions.add(tplv);
				// Gives the version a back-reference to its owning library.
				tplv.setThirdPartySite(this);
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean removeChildIfNeeded(ModelObject child) {
		if (child instanceof ThirdPartyLibraryVersion) {
			return safeSortedSetRemove(versions, child);
		}
		return false;
	}

	@Override
	public boolean isEmptyComposite() {
		return versions.isEmpty();
	}

	/**
	 * If either library has no versions, the ids decide. Otherwise the last version of each set is
	 * compared: titles alphanumerically, then versions, then ids.
	 */
	public int compareTo(ThirdPartyLibrary o) {
		if (this == o)
			return 0;

		SortedSet<ThirdPartyLibraryVersion> versions1 = getVersions();
		SortedSet<ThirdPartyLibraryVersion> versions2 = o.getVersions();
		if (versions1.isEmpty() || versions2.isEmpty()) {
			return getId().compareTo(o.getId());
		}
		ThirdPartyLibraryVersion version1 = versions1.last();
		ThirdPartyLibraryVersion version2 = versions2.last();
		int result = AlphanumericComparator.compareAlphanum(version1.getTitle(), version2.getTitle());
		if (result != 0)
			return result;
		result = version1.getVersion().compareTo(version2.getVersion());
		if (result != 0)
			return result;
		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{").append(getId()).append(" with ").append(getVersions().size())
				.append(" versions}").toString();
	}
}
