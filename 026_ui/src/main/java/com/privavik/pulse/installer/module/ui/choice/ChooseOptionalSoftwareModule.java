/*
 * Decides whether the optional-software step shows a page and which page to show, using the
 * optional software of the installer instance. If there is a single preset with no customizations,
 * it writes that preset into the selected-optional-software context and moves on. Otherwise it
 * shows the preset page when presets exist, or the by-category page when only categories exist.
 * When moving backward, a customized selection reopens the category page. Cases that showed no
 * page going forward pass straight back.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class,
        IBundledSoftwareContext.class, IInstallerInstanceContext.class,
        IImagesContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ChooseOptionalSoftwareKeys.class,
		ChoicePageKeys.class})
@ContextProvider(ISelectedOptionalSoftwareContext.class)
public class ChooseOptionalSoftwareModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {

		final IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);

		final MOptionalSoftware optionalSoftware = getContextProvider()
				.getContext(IInstallerInstanceContext.class)
				.getInstallerInstance().getOptionalSoftware();

		// Going backward, each case in which no page would have been shown going forward returns a
		// back result, so the sequence steps past this module again.
		if (RunDirection.BACKWARD == direction) {
            if (getContextProvider().getContext(
                    ISelectedOptionalSoftwareContext.class).isCustomized()) {
                /*
                 * This is a special case where we are rolling back into
                 * a configuration of optional software options which has
                 * been customized. We want to preserve the customization
                 * so we'll take them right to the point where their
                 * customizations are displayed.
                 */
                container.showPage(new ChooseOptionalSoftwareByCategoryPage(
                        optionalSoftware, new ChooseOptionalSoftwarePresetPage(
                                optionalSoftware)));
                
                return container.waitForModule();
            }
            // This check must stay ahead of isAutoAssignedPreset, which does not guard against a
            // null optionalSoftware.
            if (!hasOptionalSoftwareToDisplay(optionalSoftware)) {
				return SequenceResult.createBack();
			}
			if (isAutoAssignedPreset(optionalSoftware)) {
				return SequenceResult.createBack();
			}
		}

		if (hasOptionalSoftwareToDisplay(optionalSoftware)) {

			// If we have only one preset and no customiztions, then assign
			// that preset and skip this step.
			if (isAutoAssignedPreset(optionalSoftware)) {
                // isAutoAssignedPreset has just confirmed there is exactly one preset, so next()
                // cannot run past the end.
                MPreset preset = optionalSoftware.getPresets().iterator().next();
				getContextProvider()
						.getContext(ISelectedOptionalSoftwareContext.class)
						.setPreset(preset, ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.FORCE);
                // Clearing the customized flag keeps a later backward run from reopening the
                // category page for a preset the user never saw.
                getContextProvider()
                    .getContext(ISelectedOptionalSoftwareContext.class)
                    .setCustomized(false);
                
				return SequenceResult.createNext();

			} else if (optionalSoftware.getPresets() != null
					&& !optionalSoftware.getPresets().isEmpty()) {
				container.showPage(new ChooseOptionalSoftwarePresetPage(
						optionalSoftware));
				return container.waitForModule();
			} else if (optionalSoftware.getCategories() != null
					&& !optionalSoftware.getCategories().isEmpty()) {
				container.showPage(new ChooseOptionalSoftwareByCategoryPage(
						optionalSoftware, null));
				return container.waitForModule();
			}
		}

		// Reached only when optionalSoftware is null or both its presets and categories are null
		// or empty, because a true hasOptionalSoftwareToDisplay always takes one of the branches
		// above.
		return SequenceResult.createNext();

	}

	// Returns true for a non-null value whose presets or categories are non-null and non-empty;
	// for example, no presets but two categories gives true.
	private boolean hasOptionalSoftwareToDisplay(
			MOptionalSoftware optionalSoftware) {
		if (optionalSoftware == null) {
			return false;
		}

		if (optionalSoftware.getPresets() != null
				&& !optionalSoftware.getPresets().isEmpty()) {
			return true;
		}

		if (optionalSoftware.getCategories() != null
				&& !optionalSoftware.getCategories().isEmpty()) {
			return true;
		}

		return false;
	}

	// Requires a non-null argument. It returns true only for exactly one preset whose
	// customizations are null. A non-null customizations object, even an empty one, returns false,
	// and so do two presets.
	private boolean isAutoAssignedPreset(MOptionalSoftware optionalSoftware) {
		if (optionalSoftware.getPresets() != null
				&& optionalSoftware.getPresets().size() == 1) {
            MPreset preset = optionalSoftware.getPresets().iterator().next();
			if (preset.getCustomizations() == null) {
				return true;
			}
		}
		return false;
	}

}
