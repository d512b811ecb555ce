/*
 * Decides whether the user must pick a blueprint title. It sanitizes the source profile's branding
 * title and compares it with each installed blueprint's title. On a clash it shows
 * ChooseBlueprintTitlePage and returns that page's result. Otherwise it skips the page and stores
 * the sanitized title when moving forward.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

@ConfigurationConsumer(ChooseBlueprintTitleKeys.class)
@ContextConsumer({
    IConfigurationContext.class,
    IShellBrandingContext.class,
    IInstalledBlueprintsContext.class,
    ISourceProfileBlueprintMetaContext.class,
    IInstallerInstanceContext.class
})
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(IBlueprintTitleContext.class)
public class ChooseBlueprintTitleModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
	    //Always check whether the selected blueprint title is already installed
	    String title = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class).getBlueprintMeta().getBranding().getTitle();
	    // Only the candidate is sanitized; installed titles are compared as returned, with an
	    // exact, case-sensitive equals.
	    title = ClientBlueprint.sanitizeBlueprintTitle(title);
	    Set<ClientBlueprint> installedBlueprints = getContextProvider().getContext(IInstalledBlueprintsContext.class).getInstalledBlueprints();
	    boolean valid = true;
	    for (ClientBlueprint installedBlueprint : installedBlueprints) {
	        if (title.equals(installedBlueprint.getBranding().getTitle())) {
	            valid = false;
	            break;
	        }
	    }
	    
	    // A clash shows the page in either direction, so going back through this step still stops
	    // here when the title is taken.
	    if (!valid) {
    		IGUIContainer gui = getContextProvider().getContainer(IGUIContainer.class);
    		gui.showPage(new ChooseBlueprintTitlePage());
    		
    		return gui.waitForModule();
	    } else {
        	// Without a clash the step is passed through, and moving backward returns back without
        	// touching IBlueprintTitleContext.
        	if (RunDirection.BACKWARD == direction) {
        	    return SequenceResult.createBack();
        	} else {
        	    // The false flag differs from the true passed by the page's goForward; the page
        	    // reuses a stored title only when wasSetByUser() reports true.
        	    getContextProvider().getContext(IBlueprintTitleContext.class).setBlueprintTitle(title, false);
        	    return SequenceResult.createNext();
        	}
	    }
	    
	}
}
