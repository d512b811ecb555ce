/*
 * Fills in the profile-install hooks of AbstractP2EngineInstallProcessor. The operands come from
 * the install-operands context, any blueprint meta is turned into a ClientBlueprint, and the
 * finished blueprint is stored in the actionable blueprint context. When the source blueprint did
 * not come from the client, it also caches a server snapshot under the installed blueprint's
 * primary ID before the base class marks the blueprint applied. Error descriptions fall back to
 * configured text when the base class gives none.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer ( { IProfileInstallOperandsContext.class,
		ISourceProfileBlueprintMetaContext.class,
		IShortcutsInformationContext.class,
		IConfigurationContext.class } )
@ContextProvider ( IActionableBlueprintContext.class )
@ConfigurationConsumer ( InstallProfileKeys.class )
public class InstallProfileProcessor extends AbstractP2EngineInstallProcessor
{
	@Override
	protected Operand[] getOperands ()
	{
		return getContextProvider ().getContext ( IProfileInstallOperandsContext.class )
				.getOperands ();
	}
	
	@Override
	protected ClientBlueprint getClientBlueprint ( IClientBlueprintMeta blueprintMeta )
	{
		// There are three cases: a ClientBlueprint is returned as is, a snapshot is wrapped in a
		// new blueprint, and anything else is cast to pending deltas. Any other
		// IClientBlueprintMeta type therefore fails with a ClassCastException.
		if ( blueprintMeta instanceof ClientBlueprint )
		{
			return ( ClientBlueprint ) blueprintMeta;
		}
		else if ( blueprintMeta instanceof ClientBlueprintSnapshot )
		{
			return new ClientBlueprint ( (ClientBlueprintSnapshot) blueprintMeta );
		}
		return new ClientBlueprint ( (ClientBlueprintPendingDeltas) blueprintMeta );
	}
	
	@Override
	protected void operationCompleted ( ClientBlueprint blueprint )
	{
		// Publishes the completed blueprint to later processors through the actionable blueprint
		// context, which this class declares it provides.
		getContextProvider ().getContext ( IActionableBlueprintContext.class )
				.setActionableBlueprint ( blueprint );
	}
	
	@Override
	protected void markBlueprintApplied ( ClientBlueprint blueprint, IClientBlueprintMeta originalBlueprintMeta, IProfile profile, String productID ) throws IOException
	{
		ISourceProfileBlueprintMetaContext blueprintContext = getContextProvider ().getContext ( ISourceProfileBlueprintMetaContext.class );
		// For every source except CLIENT, the meta read from the context, not the
		// originalBlueprintMeta parameter, must be a ClientBlueprintSnapshot, or the cast fails.
		if ( blueprintContext.getBlueprintSource () != ISourceProfileBlueprintMetaContext.BlueprintSource.CLIENT )
		{
			IClientBlueprintMeta originalMeta = blueprintContext.getBlueprintMeta ();
			ClientBlueprintPendingDeltas pendingDeltas = new ClientBlueprintPendingDeltas ( (ClientBlueprintSnapshot) originalMeta );
			// The old primary ID is kept as a represented ID and the new one becomes primary. For
			// example, with snapshot primary A and blueprint primary B, the cached snapshot ends
			// with primary B and represents A.
			pendingDeltas.addRepresentedID ( pendingDeltas.getPrimaryID () );
			pendingDeltas.setPrimaryID ( blueprint.getPrimaryID () );
			ClientBlueprintStorage.saveCachedServerSnapshot ( pendingDeltas );
		}
		// If saving the snapshot throws an IOException, this call is skipped and the blueprint is
		// not marked applied.
		super.markBlueprintApplied ( blueprint, originalBlueprintMeta, profile, productID );
	}
	
	@Override
	protected boolean describeError ( IStatus status, IUnexpectedErrorContext errorContext )
	{
		// The base description wins whenever the base class handles the status. Both branches
		// return true.
		if ( super.describeError ( status, errorContext ) )
		{
			return true;
		}
		
		// Fall back to the configured error description
		errorContext
				.setSimpleErrorDescription ( getContextProvider ().getContext ( IConfigurationContext.class ).get ( InstallProfileKeys.ERROR_DESCRIPTION ) );
		return true;
	}
}
