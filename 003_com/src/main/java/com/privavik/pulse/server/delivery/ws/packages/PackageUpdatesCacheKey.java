/*
 * Identifies a cached package-updates response by guid, version and a map of component names to
 * values. The constructor computes three sums over the map entries, plus the hash code, once. As a
 * result, hashCode returns a stored number, and equals can reject unequal keys by comparing
 * integers before walking the maps. The guid, the version and every map key and value must be
 * non-null, since hashCode is called on each.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Key of guid, version and a component map. The map is read only here; a copy of it and
 * order-independent sums of it are kept.
 */
public class PackageUpdatesCacheKey {
    private final int combinedSignature;
    private final int namesSignature;
    private final int checksumsSignature;
    private final String version;
    private final String guid;
    private final SortedMap<String, String> components;
    private final int hashCode;

    PackageUpdatesCacheKey(String guid, String version,
            SortedMap<String, String> components) {
        // Integer addition wraps on overflow and does not depend on order, so each sum is the same
        // whatever order the entries come in. For a single entry a->x, the three sums are hash(a),
        // hash(x) and hash(a)^hash(x).
        int namesSignature = 0;
        int checksumsSignature = 0;
        int combinedSignature = 0;
        for (Iterator<Map.Entry<String, String>> it = components.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            namesSignature += entry.getKey().hashCode();
            checksumsSignature += entry.getValue().hashCode();
            combinedSignature += entry.getKey().hashCode()
                    ^ entry.getValue().hashCode();
        }
        this.namesSignature = namesSignature;
        this.checksumsSignature = checksumsSignature;
        this.combinedSignature = combinedSignature;
        this.components = new TreeMap<String, String>(components);
        this.guid = guid;
        this.version = version;
        // Example: with guid hash 1, version hash 2 and combined sum 3, the stored hash is 13+14+3
        // = 30. Keys that equals accepts share guid, version and map, and hence get the same hash.
        hashCode = guid.hashCode() * 13 + version.hashCode() * 7
                + combinedSignature;
    }

    public String getGUID() {
        return guid;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof PackageUpdatesCacheKey)) {
            return false;
        }
        PackageUpdatesCacheKey anotherKey = (PackageUpdatesCacheKey) another;
        if (!guid.equals(anotherKey.guid)) {
            return false;
        }
        if (!version.equals(anotherKey.version)) {
            return false;
        }
        // Components are compared through the sums first, then through the copied maps.
        if (namesSignature == anotherKey.namesSignature
                && checksumsSignature == anotherKey.checksumsSignature
                && combinedSignature == anotherKey.combinedSignature) {
            // Matching sums do not prove equal maps, since different entries can add up to the
            // same totals.
            return components.equals(anotherKey.components);
        }
        return false;
    }

    @Override
    public String toString() {
        // A negative combined sum prints with a leading minus sign in base 16.
        return "{" + guid + " " + version + " "
                + Integer.toString(combinedSignature, 16) + "}";
    }
}
