/*
 * Read-only view of a third-party library: its id, a display title and its versions as a sorted
 * set.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import java.util.SortedSet;

public interface IThirdPartyLibrary {

	public SortedSet<ThirdPartyLibraryVersion> getVersions();

	public String getTitle();

	public String getId();

}
