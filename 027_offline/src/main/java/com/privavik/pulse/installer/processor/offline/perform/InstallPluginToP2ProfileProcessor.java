/*
 * Performs the provisioning plan held in the standalone Eclipse p2 context through the p2 engine.
 * It then adds every update site of every software entry of the installer's plugin to both the
 * artifact and the metadata repository managers. A plan result with error severity is thrown as a
 * ProvisionException, and in that case no repository is added. On success it returns the next
 * sequence result.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@ContextConsumer( { IStandaloneEclipseP2Context.class,
		IStandaloneEclipseDirectoryContext.class,
		IInstallerInstanceContext.class } )
public class InstallPluginToP2ProfileProcessor extends
		ProcessorWithFatalErrorHandling
{
	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
			throws Exception
	{
		// All 10 ticks go to the engine run, so adding the repositories reports no progress.
		SubMonitor subMonitor = SubMonitor.convert( monitor, 10 );

		IStandaloneEclipseP2Context p2Context = getContextProvider()
				.getContext( IStandaloneEclipseP2Context.class );

		IEngine engine = P2Provider.service( IEngine.class );
		IStatus status = engine.perform( p2Context.getPlan(), subMonitor
				.newChild( 10 ) );
		// Only error severity aborts. A warning, info or cancel status falls through, and the
		// repositories are still added.
		if ( status.matches( IStatus.ERROR ) )
		{
			throw new ProvisionException( status );
		}

		IArtifactRepositoryManager artifactManager = P2Provider.service( IArtifactRepositoryManager.class );
		IMetadataRepositoryManager metadataManager = P2Provider.service( IMetadataRepositoryManager.class );
		IStandaloneEclipseP2Context context = getContextProvider()
				.getContext( IStandaloneEclipseP2Context.class );
		// Each software entry may list several update sites, and every site URL is registered with
		// both managers because p2 keeps artifact and metadata repositories apart.
		for ( MSoftware sw : context.getEclipseTarget()
				.getPluginFromInstaller().getSoftware() )
		{
			for ( MUpdateSite site : sw.getUpdateSites() )
			{
				// Any failure from here on is thrown from this method after the engine has already
				// performed the plan.
				URI location = URIUtil.fromString( site.getUrl() );
				artifactManager.addRepository( location );
				metadataManager.addRepository( location );
			}
		}

		return SequenceResult.createNext();

	}

	@Override
	protected boolean describeError( IStatus status,
			IUnexpectedErrorContext errorContext )
	{
		// Sets no description and returns false, unlike InstallProfileProcessor, which always
		// returns true.
		return false;
	}
}
