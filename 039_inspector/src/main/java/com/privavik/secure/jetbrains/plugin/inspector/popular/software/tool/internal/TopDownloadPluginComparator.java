/*
 * Orders plugin descriptors by download count, highest first, for the bounded top-download set.
 * Descriptors that are not PluginNode instances sort before any PluginNode and count as equal to
 * each other.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.util.Comparator;

public class TopDownloadPluginComparator implements Comparator<IdeaPluginDescriptor> {

	@Override
	public int compare(IdeaPluginDescriptor o1, IdeaPluginDescriptor o2) {
		if (!(o1 instanceof PluginNode)) {
			return o2 instanceof PluginNode ? -1 : 0;
		}
		if (!(o2 instanceof PluginNode)) {
			return 1;
		}
		// Download counts are strings, so they are parsed with Integer.valueOf; any parse failure
		// is printed and the pair counts as equal.
		String d1 = ((PluginNode) o1).getDownloads();
		String d2 = ((PluginNode) o2).getDownloads();
		try {
			Integer downloads2 = Integer.valueOf(d2);
			Integer downloads1 = Integer.valueOf(d1);
			// The arguments are swapped so that larger counts come first, e.g. 500 sorts before
			// 20.
			return downloads2.compareTo(downloads1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}
}
