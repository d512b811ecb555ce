/*
 * Checks that TopRatedPluginComparator puts a plugin with a rating ahead of one without, by adding
 * both to a TreeSet that uses it and reading the set back in order.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class TopRatedPluginComparatorTest {

	@Test
	void pluginWithoutRatingRanksAfterARatedOne() {
		PluginNode rated = new PluginNode(new PluginId("org.example.core"));
		rated.setRating("4.1");
		rated.setDate(System.currentTimeMillis());
		PluginNode unrated = new PluginNode(new PluginId("org.example.lathe"));
		unrated.setDate(System.currentTimeMillis());
		TreeSet<IdeaPluginDescriptor> plugins = new TreeSet<>(new TopRatedPluginComparator());
		plugins.add(rated);
		plugins.add(unrated);
		// A TreeSet drops an element its comparator finds equal to one it already holds, so
		// expecting two entries also checks that the comparator does not return zero.
		assertEquals(List.of(rated, unrated), new ArrayList<>(plugins));
	}
}
