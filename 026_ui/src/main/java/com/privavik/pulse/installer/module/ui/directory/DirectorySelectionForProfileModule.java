/*
 * Prepares and shows the page for choosing a new profile's directory. It takes an undo checkpoint
 * only on the first visit and keeps it on later runs without rolling back to it. Before showing
 * the page it sets the profile cache directory to the common directory and collects the install
 * locations of the installed blueprints, which are handed to the page. It then blocks until the
 * GUI container reports the step's result.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Module for asking the user to choose a directory for new profile.
 */
@ConfigurationConsumer( { DirectorySelectionKeys.class, DirectorySelectionForProfileKeys.class } )
@ContextConsumer( { IBaseDirectoryContext.class, IConfigurationContext.class,
		IShellBrandingContext.class, ICommonDirectoriesContext.class, ISourceProfileBlueprintMetaContext.class,
		IBlueprintTitleContext.class, IInstalledBlueprintsContext.class, IInstallerInstanceContext.class,
		IUndoInstallContext.class } )
@ContainerConsumer( IGUIContainer.class )
@ContextProvider( {IProfileInstallDirectoriesContext.class, IDirectorySelectionUndoCheckpointContext.class} )
public class DirectorySelectionForProfileModule extends Module {

    public DirectorySelectionForProfileModule() {
    }

	public SequenceResult run(RunDirection direction) {
	    IUndoInstallContext installContext = getContextProvider()
                .getContext( IUndoInstallContext.class );
        IDirectorySelectionUndoCheckpointContext checkpointContext = getContextProvider()
                .getContext( IDirectorySelectionUndoCheckpointContext.class );

        IUndoInstallContext.UndoCheckpoint checkpoint = checkpointContext.getCheckpoint();
        // Reusing an existing checkpoint means moving back and forth keeps the one from the first
        // visit rather than replacing it.
        if (checkpoint == null) {
	        checkpoint = installContext.checkpoint();
	        checkpointContext.setCheckpoint(checkpoint);
        }
		
		File commonDirectory = (
				getContextProvider().getContext(ICommonDirectoriesContext.class)).getCommonDirectory();

		// The cache directory is reset to the common directory on every run, whatever was stored
		// before.
		getContextProvider().getContext(IProfileInstallDirectoriesContext.class)
				.setCacheDirectory(commonDirectory);

		IInstalledBlueprintsContext installedBlueprintsContext = getContextProvider()
				.getContext(IInstalledBlueprintsContext.class);
		Set<ClientBlueprint> installedBlueprints = installedBlueprintsContext.getInstalledBlueprints();
		// Null locations are skipped and the HashSet merges duplicates, so blueprints sharing one
		// location give a single entry.
		Set<String> locations = new HashSet<String>();
		for (ClientBlueprint blueprint : installedBlueprints) {
			String location = blueprint.getInstallLocation();
			if (location != null)
				locations.add(location);
		}

		IGUIContainer guiContainer = getContextProvider().getContainer(
				IGUIContainer.class );

		guiContainer.showPage(new DirectorySelectionForProfilePage(locations));

		// Blocks until the page completes and returns the container's result as this module's
		// result.
		return guiContainer.waitForModule();
	}
}
