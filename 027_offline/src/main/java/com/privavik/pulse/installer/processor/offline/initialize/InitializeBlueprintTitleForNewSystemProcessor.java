/*
 * Sets the blueprint title for a new system from the source blueprint's branding title, letting a
 * configuration entry override it, and stores the sanitized result in the blueprint title context.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer({ ISourceProfileBlueprintMetaContext.class,
		IConfigurationContext.class })
@ContextProvider(IBlueprintTitleContext.class)
public class InitializeBlueprintTitleForNewSystemProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		String title = getContextProvider()
				.getContext(ISourceProfileBlueprintMetaContext.class)
				.getBlueprintMeta().getBranding().getTitle();
		// The branding title itself, resolved as a TextKey, serves as the configuration key, so
		// configuration can supply a replacement title for a given title.
		String configuredTitle = getContextProvider().getContext(
				IConfigurationContext.class).get(TextKey.resolve(title));
		if (configuredTitle != null) {
			title = configuredTitle;
		}
		// Sanitizing happens after the override, so a configured title is sanitized too.
		title = ClientBlueprint.sanitizeBlueprintTitle(title);
		getContextProvider().getContext(IBlueprintTitleContext.class)
				.setBlueprintTitle(title, false);
		return SequenceResult.createNext();
	}

}
