/*
 * Downloads the descriptor of every plugin node in the popular software graph and prunes the
 * plugins that fail. For each node, processDownloads calls RepositoryHelper into
 * workDir/<pluginId>/<version>, using the build string of one of the node's products. On success
 * it writes node.xml there. Nodes that fail are collected in deleted, and doWork removes them from
 * the graph after the loop, even if the loop ended with an exception.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.secure.jetbrains.plugin.inspector.RepositoryHelper;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.intellij.util.containers.hash.HashSet;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class JetbrainsPopularPackDownloadToolWorker {
	private File workDir;
	private JetbrainsPopularSoftwareGraphTool graphTool;

	/**
	 * Nodes whose download failed; removal from the graph waits until the whole loop has finished.
	 */
	private Set<JetbrainsPopularPackNode> deleted = new HashSet<>();

	public JetbrainsPopularPackDownloadToolWorker(File workDir, JetbrainsPopularSoftwareGraphTool graphTool) {
		this.workDir = workDir;
		this.graphTool = graphTool;
	}

	public IStatus doWork(IProgressMonitor monitor) {
		Collection<JetbrainsPopularPackNode> plugins = graphTool.getPlugins();

		SubMonitor subMonitor = SubMonitor.convert(monitor, plugins.size());
		subMonitor.beginTask("Downloading plugins", plugins.size());

		if (!workDir.exists()) {
			workDir.mkdirs();
		}

		IStatus status = Status.OK_STATUS;
		try {
			processDownloads(graphTool.getPlugins(), subMonitor.newChild(1, SubMonitor.SUPPRESS_NONE));
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not download plugins", e);
			status = new Status(IStatus.ERROR, "com.privavik.secure.jetbrains.plugin.inspector",
					"Can not download plugins", e);
		}

		// Runs after the catch, so nodes that failed before an exception are still removed from
		// the graph.
		if (!deleted.isEmpty()) {
			subMonitor.setWorkRemaining(deleted.size());
			graphTool.remove(deleted, subMonitor.newChild(deleted.size(), SubMonitor.SUPPRESS_NONE));
		}
		return status;
	}

	private void processDownloads(Collection<JetbrainsPopularPackNode> plugins, IProgressMonitor monitor)
			throws DeliverySerializationException {
		int errors = 0;
		for (JetbrainsPopularPackNode node : plugins) {
			SubMonitor pluginMonitor = SubMonitor.convert(monitor, 1);
			pluginMonitor.beginTask(MessageFormat.format("Downloading plugin {0}", node.getPlugin().getPluginId().getIdString()), 10);

			// Takes whichever product the set's iterator returns first. A node with no products
			// makes next() throw, and doWork turns that into an error status.
			JetbrainsPopularPackNode product = node.getProducts().iterator().next();
			// For example, product id "IC" with build version "203.1" gives "IC-203.1".
			String buildVersion = MessageFormat.format("{0}-{1}", product.getId(), product.getBuildVersion());

			File targetDir = new File(workDir,
					MessageFormat.format("{0}/{1}", node.getPlugin().getPluginId().getIdString(), node.getVersion()));
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			boolean success = false;
			// An exception from the download is logged and treated like a false result, so one bad
			// plugin doesn't stop the loop.
			try {
				success = RepositoryHelper.downloadPluginDescriptor(targetDir, buildVersion, node);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error while downloading plugin", e);
			}
			// The download accounts for 7 of the plugin's 10 ticks; writing node.xml accounts for
			// the other 3.
			pluginMonitor.worked(7);

			if (!success) {
				deleted.add(node);
				errors++;
			} else {
				File nodeFile = new File(targetDir, "node.xml");
				// The descriptor must be a PluginNode instance; any other descriptor type throws
				// here and aborts the remaining downloads.
				DeliveryMarshaller.getInstance().marshalToFile((PluginNode) node.getPlugin(), nodeFile);
				pluginMonitor.worked(3);
			}
		}
		// For example, 10 plugins with 2 failures prints "Downloaded plugins 8 of 10".
		System.out.println(
				MessageFormat.format("Downloaded plugins {0} of {1}", String.valueOf(plugins.size() - errors), String.valueOf(plugins.size())));
	}
}
