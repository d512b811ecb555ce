/*
 * Sorts the plugin nodes from the graph by id and joins the ids with commas. It stores the list in
 * the pack version's parameters under jetbrains.base.plugins, replacing any earlier value. The
 * monitor is not used, and the result is always OK_STATUS.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack.internal;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackNode;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularSoftwareGraphTool;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class JetbrainsPackUpdateWorker {

	private JetbrainsPopularSoftwareGraphTool graph;
	private SoftwarePackVersion packVersion;

	public JetbrainsPackUpdateWorker(final JetbrainsPopularSoftwareGraphTool graph,
			final SoftwarePackVersion packVersion) {
		this.graph = graph;
		this.packVersion = packVersion;
	}

	public IStatus doBuild(IProgressMonitor monitor) {
		
		IStatus status = Status.OK_STATUS;
		
		final StringBuilder sb = new StringBuilder();
		boolean bool = false;
		
		//Alphanumerically order them
		Collection<JetbrainsPopularPackNode> orderedSet = new TreeSet<>(new Comparator<JetbrainsPopularPackNode>() {
			@Override
			public int compare(final JetbrainsPopularPackNode o1, final JetbrainsPopularPackNode o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		orderedSet.addAll(graph.getPlugins());
		
		//Join them in the form <id>,<id>,....
		for (final JetbrainsPopularPackNode val : orderedSet) {
			// The flag puts a comma before every id except the first: ids b and a give a,b, and no
			// plugins gives an empty string.
			if (bool) {
				sb.append(",");
			} else {
				bool = true;
			}
			sb.append(val.getId());
		}
		
		SortedMap<String, String> parameters = packVersion.getParameters();
		if (parameters == null) {
			parameters = new TreeMap<>();
		}
		
		// The list is written even when it is empty. Passing the map back through setParameters
		// covers the case where a fresh TreeMap was created above.
		parameters.put("jetbrains.base.plugins", sb.toString());
		
		//Set the parameters
		packVersion.setParameters(parameters);
		
		return status;
	}

}
