/*
 * Counts in-progress package update requests against a limit that defaults to 100. Callers check
 * canHandleRequest, call addRequest when a request starts and removeRequest when it ends.
 */
package com.privavik.pulse.server.delivery.ws.common;

public class PackageUpdateTransmissionService {
	
	private static PackageUpdateTransmissionService instance;
	
	private int maxPackageUpdateRequests = 100;
	
	private int currentRequests = 0;
	
	private PackageUpdateTransmissionService() {
		
	}
	
	/**
	 * Created lazily on first call; the synchronized method keeps it to one instance.
	 */
	public static synchronized PackageUpdateTransmissionService getInstance() {
		if ( instance == null ) {
			instance = new PackageUpdateTransmissionService();
		}
		return instance;
	}
	
	public boolean canHandleRequest() {
		if ( currentRequests < maxPackageUpdateRequests ) {
			return true;
		}
		return false;
	}
	
	public synchronized void addRequest() {
		currentRequests++;
	}
	
	public synchronized void removeRequest() {
		currentRequests--;
	}
	
	public synchronized void setMaxPackageUpdateRequests( int maxPackageUpdateRequests ) {
		// Zero or negative values are ignored and the previous limit is kept.
		if ( maxPackageUpdateRequests > 0 ) {
			this.maxPackageUpdateRequests = maxPackageUpdateRequests;
		}
	}
	
}
