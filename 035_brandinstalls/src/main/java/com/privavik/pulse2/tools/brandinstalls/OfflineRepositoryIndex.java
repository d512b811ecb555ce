/*
 * Holds the two entry sets of an offline repository index that OfflineRepositoryMappingFactory
 * marshals to and from XML; the setters take sorted sets, the getters expose them as plain Sets,
 * and the caller's set is stored without copying.
 */
package com.privavik.pulse2.tools.brandinstalls;

import com.privavik.pulse2.client.common.offlineinstaller.OfflineContentEntry;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;

import java.util.Set;
import java.util.SortedSet;

public class OfflineRepositoryIndex {
    private Set<OfflineContentEntry> contents;
    private Set<OfflineMaynstallEntry> maynstallEntries;

    public void setContents(SortedSet<OfflineContentEntry> contents) {
        this.contents = contents;
    }

    public Set<OfflineContentEntry> getContents() {
        return contents;
    }

    public void setMaynstallEntries(
            SortedSet<OfflineMaynstallEntry> maynstallEntries) {
        this.maynstallEntries = maynstallEntries;
    }

    public Set<OfflineMaynstallEntry> getMaynstallEntries() {
        return maynstallEntries;
    }

}
