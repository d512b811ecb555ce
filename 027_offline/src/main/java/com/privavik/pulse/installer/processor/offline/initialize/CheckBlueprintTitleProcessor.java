/*
 * Reads the blueprint's branding title and uses it as a configuration key, taking the localized
 * value when one exists. It then sanitizes the title and appends a growing numeric suffix until no
 * installed blueprint has the same title. The result goes to the blueprint title context. The
 * installed set is fetched once and cached for every uniqueness check.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Determines the title of the installing blueprint, making it unique among the already installed blueprints.
 *
 */
@ContextConsumer ({
	IInstalledBlueprintsContext.class,
	ISourceProfileBlueprintMetaContext.class,
	IConfigurationContext.class
})
@ContextProvider(IBlueprintTitleContext.class)
@ConfigurationConsumer(CheckBlueprintTitleKeys.class)
public class CheckBlueprintTitleProcessor extends ProcessorWithFatalErrorHandling {

	// Cache of the installed blueprints, loaded lazily. If the context returns null it stays null
	// and is fetched again on each check.
	private Set<ClientBlueprint> installedBlueprints;
	
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
    	ISourceProfileBlueprintMetaContext profileBlueprintMeta = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class);
    	String title = profileBlueprintMeta.getBlueprintMeta().getBranding().getTitle();
		
    	// fetch the localized display name
    	IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
    	// The raw title serves as the lookup key; a null result keeps the raw title.
    	String localizedDisplayName = configurationContext.get(TextKey.resolve(title));
    	if (localizedDisplayName!=null) {
    		title = localizedDisplayName;
    	}

    	// ensure that name passes some basic sanity checks
    	String sanitizedTitle = ClientBlueprint.sanitizeBlueprintTitle(title);
    	
    	/*
    	 * Conflicting titles are made unique with an ordered suffix, e.g. "Node - 1".
    	 */
    	title = sanitizedTitle;
    	String suffix = " - ";
    	int index = 1;
    	// For example, if "Node" and "Node - 1" are installed, both fail and "Node - 2" is chosen.
    	// Each candidate is built from the sanitized base, so suffixes never pile up.
    	while (!isUnique(title)) {
    		title = sanitizedTitle + suffix + index;
    		index++;
    	}
    	
		IBlueprintTitleContext blueprintTitleContext = getContextProvider().getContext(IBlueprintTitleContext.class);
		blueprintTitleContext.setBlueprintTitle(title, false);
		
		return SequenceResult.createNext();
	}

	// Sets the configured title-error description and returns true to mark it as supplied.
	protected boolean describeError(IStatus perform, IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext.get(CheckBlueprintTitleKeys.ERROR_DESCRIPTION));
		return true;
	}

	private boolean isUnique(String title) {
		Set<ClientBlueprint> blueprints = getInstalledBlueprints();
		// With no installed set every title is accepted, so the naming loop ends on its first
		// test.
		if (blueprints==null) {
			// no list, assume unique
			return true;
		}
		Iterator<ClientBlueprint> iterator = blueprints.iterator();
		while (iterator.hasNext()) {
			ClientBlueprint cb = iterator.next();
			// The comparison uses String.equals, so it is exact and case-sensitive; "node" does
			// not clash with "Node".
			if (cb.getBranding().getTitle().equals(title)) {
				return false;
			}
		}
		return true;
	}

	private Set<ClientBlueprint> getInstalledBlueprints() {
		if (installedBlueprints==null) {
			IInstalledBlueprintsContext installedBlueprintsContext = getContextProvider().getContext(IInstalledBlueprintsContext.class);
			installedBlueprints = installedBlueprintsContext.getInstalledBlueprints();
		}
		return installedBlueprints;
	}

}
