/*
 * For each Eclipse target of the installer instance, reads a bundled p2 metadata file named after
 * the target's version from the installer data source. It parses that file as a metadata
 * repository, copies every installable unit into a list, and stores a map from version to list in
 * the bundled plugin delivery IUs context. Progress is two ticks per target: one for the read and
 * one for the query. If any target's file is absent, MissingDataException stops the run before the
 * context is written. A configured message is supplied as the error description.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IBundledPluginDeliveryIUsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.MissingDataException;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Loads bundled plugin profile resolution data and stores it into
 * {@link IBundledPluginDeliveryIUsContext} context.
 * 
 * Always requires:
 * <ul>
 * <li>{@link IInstallerDataSourceContext}: To retrieve the resolution data.
 * <li>{@link IConfigurationContext}: To retrieve messages
 * <li>{@link IInstallerInstanceContext}: To determine Eclipse targets
 * </ul>
 * 
 * Modifies context as follows:
 * <ul>
 * <li>{@link IBundledPluginDeliveryIUsContext}
 * </ul>
 */
@ContextConsumer({
		IInstallerDataSourceContext.class,
		IConfigurationContext.class,
		IInstallerInstanceContext.class })
@ContextProvider({ IBundledPluginDeliveryIUsContext.class })
@ConfigurationConsumer({ LoadBundledPluginResolutionKeys.class })
public class LoadBundledPluginResolutionProcessor extends
		ProcessorWithFatalErrorHandling {

	// The data name is built as base + target version + suffix, so a target with version "4.2" is
	// looked up as "plugin-4.2.xml".
	private static final String PLUGIN_XML_BASE = "plugin-"; //$NON-NLS-1$
	private static final String PLUGIN_XML_SUFFIX = ".xml"; //$NON-NLS-1$	
	
	public int getTotalWork() {
		return 25;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IInstallerInstanceContext ctxInstance = getContextProvider().getContext(IInstallerInstanceContext.class);
		SortedSet<MEclipseTarget> eclipseTargets = ctxInstance.getInstallerInstance().getEclipsePlugin().getEclipseTargets();
		IInstallerDataSourceContext ctxDataSource  = getContextProvider().getContext(IInstallerDataSourceContext.class);
						
		// TreeMap keeps the entries sorted by version string. If two targets report the same
		// version, the later put replaces the earlier list.
		Map<String, List<IInstallableUnit>> iusMap = new TreeMap<String, List<IInstallableUnit>>();
		
		// Each target consumes two newChild(1) ticks, so three targets give six units of work. An
		// empty target set gives zero work, and an empty map is still stored.
		SubMonitor progress = SubMonitor.convert(monitor, eclipseTargets.size() * 2);
		try {
			for (MEclipseTarget target : eclipseTargets) {
				NamedInputStream source = ctxDataSource.getData(PLUGIN_XML_BASE + target.getVersion() + PLUGIN_XML_SUFFIX);
				// The null check comes before the try block, so the finally clause never tries to
				// close a null stream.
				if (source == null) {
					throw new MissingDataException(PLUGIN_XML_BASE + target.getVersion() + PLUGIN_XML_SUFFIX);
				}
				try {
					//read all IUs to memory
					MetadataRepositoryIO metadataRepositoryIO = new MetadataRepositoryIO(P2Provider.getAgent());
					// The unit content is parsed from source. The "file" URL built from the same
					// name only gives the read a location, with no host.
					IMetadataRepository repository = metadataRepositoryIO.read(new URL("file", null, PLUGIN_XML_BASE + target.getVersion() + PLUGIN_XML_SUFFIX), source, progress.newChild(1)); //$NON-NLS-1$
					// The IU-any query matches every unit in the parsed repository. The loop below
					// copies the results into the plain list that the map holds.
					IQueryResult<IInstallableUnit> allIusQueryResult = repository.query(QueryUtil.createIUAnyQuery(), progress.newChild(1));
					List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
					for (Iterator<?> it = allIusQueryResult.iterator(); it.hasNext();) {
						IInstallableUnit iu = (IInstallableUnit) it.next();
						list.add(iu);
					}
					// An entry is added only after its file has been read and queried completely.
					// A failure part way leaves no partial entry for that version.
					iusMap.put(target.getVersion(), list);
				} finally {
					// Close failures are ignored so that they cannot replace the parsed result or
					// hide an exception already thrown from the read.
					try {
						source.close();
					} catch (IOException e) {					
					}
				}
			}			
		} finally {
			// done() runs even on failure, so the monitor is always finished.
			progress.done();
		}

		// The context is written only after every target has loaded. Any exception in the loop
		// leaves it unchanged.
		IBundledPluginDeliveryIUsContext ctxDeliveryInstallableUnits = getContextProvider().getContext(IBundledPluginDeliveryIUsContext.class);
		ctxDeliveryInstallableUnits.setInstallableUnits(iusMap);						
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		IConfigurationContext ctxConfig  = getContextProvider().getContext(IConfigurationContext.class);
		// The same configured description is used whatever the status holds.
		errorContext.setSimpleErrorDescription(ctxConfig.get(LoadBundledPluginResolutionKeys.ERROR_DESCRIPTION));
		return true;
	}
}
