/*
 * Reads the single bundled content.xml from the installer data source and parses it as a p2
 * metadata repository. It then queries every installable unit and stores them as a list in the
 * bundled installable units context. Progress is split into two ticks, one for the read and one
 * for the query. A missing content.xml raises MissingDataException, and any failure leaves the
 * context unset. A configured message is supplied as the error description.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.MissingDataException;
import com.privavik.pulse.installer.processor.offline.resolve.LoadBundledProfileResolutionKeys;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Loads bundled profile resolution data and stores it into
 * {@link IBundledInstallableUnitsContext} context.
 * 
 * Always requires:
 * <ul>
 * <li>{@link IInstallerDataSourceContext}: To retrieve the resolution data.
 * <li>{@link IConfigurationContext}: To retrieve messages
 * </ul>
 * 
 * Modifies context as follows:
 * <ul>
 * <li>{@link IBundledInstallableUnitsContext}
 * </ul>
 */
@ContextConsumer({ IInstallerDataSourceContext.class,
		IConfigurationContext.class })
@ContextProvider(IBundledInstallableUnitsContext.class)
@ConfigurationConsumer(LoadBundledProfileResolutionKeys.class)
public class LoadBundledProfileResolutionProcessor extends
		ProcessorWithFatalErrorHandling {

	private static final String CONTENT_XML = "content.xml"; //$NON-NLS-1$

	public int getTotalWork() {
		return 150;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// There are two units of work, one consumed by the read and one by the query, each through
		// newChild(1).
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		try {
			IInstallerDataSourceContext ctxDataSource  = getContextProvider().getContext(IInstallerDataSourceContext.class);
			NamedInputStream source = ctxDataSource.getData(CONTENT_XML);
			// The throw happens before the inner try, so the finally clause there never sees a
			// null stream.
			if (source == null)
				throw new MissingDataException(CONTENT_XML);
			try {
				//read all IUs to memory
				MetadataRepositoryIO metadataRepositoryIO = new MetadataRepositoryIO(P2Provider.getAgent());
				// The units are parsed from source. The "file" URL named content.xml only gives
				// the read a location, with no host.
				IMetadataRepository repository = metadataRepositoryIO.read(new URL("file", null, CONTENT_XML), source, progress.newChild(1)); //$NON-NLS-1$
				IQueryResult<IInstallableUnit> allIusQueryResult = repository.query(QueryUtil.createIUAnyQuery(), progress.newChild(1));

				// The context is written inside the try, before the stream is closed. A read or
				// query failure therefore skips setInstallableUnits entirely.
				IBundledInstallableUnitsContext ctxInstallableUnits = getContextProvider().getContext(IBundledInstallableUnitsContext.class);
				List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
				// Results are copied one by one into an ArrayList because the context takes a List
				// rather than the query result.
				for (Iterator<?> it = allIusQueryResult.iterator(); it.hasNext();) {
					IInstallableUnit iu = (IInstallableUnit) it.next();
					list.add(iu);
				}
				ctxInstallableUnits.setInstallableUnits(list);
			} finally {
				try {
					// A close failure is swallowed so it cannot mask a successful load or an
					// exception already in flight.
					source.close();
				} catch (IOException e) {					
				}
			}
		} finally {
			// Runs on both success and failure, so the monitor is always completed.
			progress.done();
		}
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		IConfigurationContext ctxConfig  = getContextProvider().getContext(IConfigurationContext.class);
		// The description comes from the resolve package's key set, looked up through the
		// configuration context.
		errorContext.setSimpleErrorDescription(ctxConfig.get(LoadBundledProfileResolutionKeys.ERROR_DESCRIPTION));
		return true;
	}
}
