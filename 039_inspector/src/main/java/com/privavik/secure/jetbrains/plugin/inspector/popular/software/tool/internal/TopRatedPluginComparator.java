/*
 * Orders plugin descriptors by a rating score weighted by elapsed time, highest first, for the
 * bounded top-rated set. Non-PluginNode descriptors sort before any PluginNode and count as equal
 * to each other.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.util.Comparator;

public class TopRatedPluginComparator implements Comparator<IdeaPluginDescriptor> {

	/**
	 * Null or unparsable ratings count as 0.
	 */
	private static float parseRating(String rating) {
		try {
			return Float.parseFloat(rating);
		} catch (RuntimeException e) {
			return 0f;
		}
	}

	@Override
	public int compare(IdeaPluginDescriptor o1, IdeaPluginDescriptor o2) {
		if (!(o1 instanceof PluginNode)) {
			return o2 instanceof PluginNode ? -1 : 0;
		}
		if (!(o2 instanceof PluginNode)) {
			return 1;
		}
		String r1 = ((PluginNode) o1).getRating();
		String r2 = ((PluginNode) o2).getRating();
		try {
			Float rating1 = parseRating(r1);
			Float rating2 = parseRating(r2);
			long date1 = ((PluginNode)o1).getDate();
			long date2 = ((PluginNode)o2).getDate();
			// The score is rating × 0.08 / (3.16e-11 × |now − date| + 0.05) + 1, so the weight
			// shrinks as the date gets further from now. A date equal to now gives a weight of
			// 1.6, so rating 4 scores 7.4.
			float f1 = (float) ((float)rating1 * (0.08/(3.16*Math.pow(10,-11)*Math.abs(System.currentTimeMillis() - date1)+0.05)) + 1);
			float f2 = (float) (rating2 * (0.08/(3.16*Math.pow(10,-11)*Math.abs(System.currentTimeMillis() - date2)+0.05)) + 1);
			// Higher scores come first; both scores read the clock separately, so two calls may
			// see slightly different times.
			return Float.valueOf(f2).compareTo(f1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
		
	}

}
