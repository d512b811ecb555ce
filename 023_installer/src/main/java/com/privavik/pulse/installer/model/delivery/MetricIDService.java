/*
 * Shortens an ID so that it fits within 100 characters minus a reserve the caller chooses, keeping
 * the ID's tail behind a hash-code prefix.
 */
package com.privavik.pulse.installer.model.delivery;

public class MetricIDService {
	private static final int MAX_LENGTH = 100;

	public static String installableUnitIDToMetricID(String id, int reserve) {
		int maxMeaningful = MAX_LENGTH - reserve;
		int totalLength = id.length();
		if (totalLength <= maxMeaningful) {
			return id;
		}
		
		StringBuffer metricId = new StringBuffer();
		metricId.append(String.valueOf(id.hashCode()));
		metricId.append('-');
		
		int usedLength = metricId.length();
		// For example, with reserve 0, a 120-character ID whose hash is 12345 gives the prefix
		// "12345-" of 6 characters, so the last 94 characters follow, for 100 in total.
		metricId.append(id.substring(totalLength - (maxMeaningful - usedLength)));
		
		return metricId.toString();
	}
}
