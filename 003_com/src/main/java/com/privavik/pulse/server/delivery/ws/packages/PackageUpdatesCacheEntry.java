package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache.CacheMode;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of a cached response. It holds the key, the usage weight, header providers and the storage
 * mode.
 */
public abstract class PackageUpdatesCacheEntry {
    /**
     * Key of the cache entry.
     */
    private PackageUpdatesCacheKey key;

    /**
     * Weight of the cache entry.
     */
    private volatile double weight = 0.0;

    /**
     * Headers for the response.
     */
    private List<IHeaderProvider> headers = new ArrayList<IHeaderProvider>(2);

    /**
     * Current storage mode of the data for the cache.
     */
    private CacheMode cacheMode;

    protected PackageUpdatesCacheEntry(PackageUpdatesCacheKey aKey) {
        key = aKey;
    }

    /**
     * @return The key of this entry.
     */
    public PackageUpdatesCacheKey getKey() {
        return key;
    }

    /**
     * @return The weight of the entry.
     */
    public double getWeight() {
        return weight;
    }

    void setWeight(double w) {
        weight = w;
    }

    /**
     * Increment the hits of the cached key.
     */
    synchronized void incrementUsage() {
        // Synchronized because ++ on a volatile is not atomic. setWeight and copyWeightFrom are
        // plain writes without the lock.
        weight++;
    }

    /**
     * Copy the weight from another entry.
     * 
     * @param from
     */
    void copyWeightFrom(PackageUpdatesCacheEntry from) {
        this.weight = from.weight;
    }

    /**
     * Add header provider that add one or more headers.
     */
    public void addHeaderProvider(IHeaderProvider headerProvider) {
        // A plain ArrayList, which writeResponse iterates without a lock.
        headers.add(headerProvider);
    }

    /**
     * @return The list of header providers to add headers to response.
     */
    protected List<IHeaderProvider> getHeaders() {
        return headers;
    }

    /**
     * Current cache mode.
     */
    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * Set the cache mode.
     * 
     * @param cacheMode
     *            The current cache mode.
     */
    protected void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    /**
     * Switch the cache mode.
     * 
     * @param cacheMode
     *            The new cache mode.
     */
    void switchCacheMode(CacheMode cacheMode) {
        // Subclasses override this, move their storage first and then call it, so the mode changes
        // only after the storage has changed.
        setCacheMode(cacheMode);
    }

    /**
     * Write response back using the response provided.
     * 
     * @param methodName
     * @param response
     * @throws IOException
     * @throws CacheResponseNotAvailable
     */
    public abstract void writeResponse(String methodName,
            HttpServletResponse response) throws IOException,
            CacheResponseNotAvailable;

    /**
     * @return The length of the content for the response
     */
    protected abstract int getContentLength();

    /**
     * Remove cached response, effectively marking the entry unavailable.
     */
    protected abstract void flushCache();

    /**
     * Dump the information for diagnostic.
     * 
     * @param pw
     */
    void dump(PrintWriter pw) {
        // "#.##" prints at most two decimals, so 3.14159 becomes "3.14" and 2.0 becomes "2".
        pw.println(getKey().toString() + " Weight: "
                + new DecimalFormat("#.##").format(getWeight()) + " Mode: "
                + getCacheMode() + " Length: " + getContentLength());
    }
}
