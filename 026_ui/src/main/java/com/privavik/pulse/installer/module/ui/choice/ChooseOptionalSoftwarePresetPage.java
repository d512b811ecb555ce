/*
 * A wizard page where the user picks one preset of the optional software and can choose to
 * customize it. createBodyContents builds either an image-tile group, for six presets or fewer, or
 * a two-column table for more. It sets exactly one of group and viewer, and the selection listener
 * and displaySelectedPreset branch on that. Each selection updates selectedPreset and the
 * customize checkbox and refreshes the container buttons, while isComplete holds the page until a
 * preset is chosen. goForward writes the preset into the selected-optional-software context, then
 * either chains to the category page or ends the step.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MCustomizations;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ChooseOptionalSoftwarePresetPage extends TitledContentPage {

	private MOptionalSoftware optionalSoftware;
	private TransSelectableGroup group;
	private TableViewer viewer;
	private TransCheckbox customizeCheckbox;

	/**
	 * Stays null until the user selects a preset or displaySelectedPreset restores one; while it
	 * is null, isComplete reports the page unfinished.
	 */
	private MPreset selectedPreset;
	/**
	 * Mirrors the checkbox, so its ticked state survives a rebuild of the page body and is put
	 * back at the end of createBodyContents.
	 */
	private boolean customizeSoftware;

	public ChooseOptionalSoftwarePresetPage(MOptionalSoftware optionalSoftware) {
		super(ChooseOptionalSoftwareKeys.PRESET_TITLE);
		this.optionalSoftware = optionalSoftware;
		this.selectedPreset = null;
		this.customizeSoftware = false;
	}

	/**
	 * Back is offered unless the sequence machine is on its first step.
	 */
	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		if (selectedPreset != null) {
			return true;
		}

		return false;
	}

	@Override
	public SequenceResult goForward() {

		// Needs a selected preset; isComplete returns false while selectedPreset is null.
		MCustomizations customization = selectedPreset.getCustomizations();

		// All four conditions must hold: a non-empty include-category list, a checkbox that exists
		// (it is created only when categories exist), that is enabled and that is ticked. A tick
		// left on a disabled box is therefore ignored.
		if (customization != null
				&& !customization.getIncludeCategories().isEmpty()
				&& customizeCheckbox != null && customizeCheckbox.isEnabled()
				&& customizeCheckbox.getSelection()) {
			getContextProvider()
					.getContext(ISelectedOptionalSoftwareContext.class)
					.setPreset(selectedPreset,
							ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.ON_CHANGE);
            getContextProvider()
                .getContext(ISelectedOptionalSoftwareContext.class)
                .setCustomized(true);
            
			/* if the user elects to customize the preset, set it into
			 * the context selected optional software context but then 			
			 * direct him into the customize page.
			 */
			return SequenceResult.createNext(
					new ChooseOptionalSoftwareByCategoryPage(optionalSoftware, this));
		}

		// The plain path forces the preset in and clears the customized flag, so the module will
		// not jump to the category page when run backward.
		getContextProvider()
				.getContext(ISelectedOptionalSoftwareContext.class).setPreset(
						selectedPreset, ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.FORCE);
        getContextProvider()
            .getContext(ISelectedOptionalSoftwareContext.class)
            .setCustomized(false);

        return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		((GridLayout) parent.getLayout()).verticalSpacing = isMac() ? 2 : 8;

		TransLabel description = getToolkit().createLocalizedMessageLabel(
				parent, ChooseOptionalSoftwareKeys.PRESET_MESSAGE);
		getToolkit().adjustForFullWidth(description);

		// The count picks the widget: 4 presets are shown as tiles, while 7 fall through to the
		// scrolling table.
		if (optionalSoftware.getPresets().size() <= 6) {

			IImagesContext images = getContextProvider().getContext(
					IImagesContext.class);
			Image background = images.get(ChoicePageKeys.BACKGROUND_NORMAL);
			Image backgroundHover = images
					.get(ChoicePageKeys.BACKGROUND_HOVER);
			Image checkImage = images.get(ChoicePageKeys.SELECTED_OVERLAY);

			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);

			// Placement arrays from configuration are passed to the group to position each tile's
			// icon, title and subtitle.
			int[] ICON_PLACEMENT = configuration
					.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
			int[] TITLE_PLACEMENT = configuration
					.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
			int[] SUBTITLE_PLACEMENT = configuration
					.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
			IShellBrandingContext shellBranding = getContextProvider()
					.getContext(IShellBrandingContext.class);
			group = new TransSelectableGroup(shellBranding, background, backgroundHover, 
			        checkImage, ICON_PLACEMENT, TITLE_PLACEMENT,
					SUBTITLE_PLACEMENT);

			group.addSelectionChangedListener(new PresetsSelectionChangedListener());

			TransSelectableComposite presets = new TransSelectableComposite(
					"presets", group, optionalSoftware.getPresets().size(), true, parent);

			GridData gd;
			gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
			gd.widthHint = getToolkit().getMaximumContentsWidth();
			gd.verticalIndent = 6;
			presets.setLayoutData(gd);

			if (getOverrideForeground() != null) {
				presets.setOverrideForeground(getOverrideForeground());
			}

			// Each tile carries its MPreset as data, which the selection listener and
			// displaySelectedPreset read back. The icon is loaded at 48x48, and the title and
			// description are resolved as text keys through configuration.
			for (MPreset preset : optionalSoftware.getPresets()) {
				TransSelectable selectable = presets
						.createNextSelectable(preset.getTitle());
				selectable.setData(preset);
				selectable.setImage(images.get(
						ImageKey.resolve(preset.getIcon()), 48, 48));
				selectable.setText(configuration.get(TextKey.resolve(preset
						.getTitle())));
				String notes = configuration.get(TextKey.resolve(preset
						.getDescription()));
				selectable.setNotes(notes);
			}

			// A null viewer marks tile mode; every later branch tests group and viewer together,
			// so exactly one of them must stay non-null.
			viewer = null;

		} else {

			// Single selection ensures the first selected element the listener reads is the only
			// chosen preset.
			viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION
					| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			viewer.setContentProvider(new ArrayContentProvider());

			IImagesContext images = getContextProvider().getContext(
					IImagesContext.class);

			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);

			viewer.setLabelProvider(new PresetLabelProvider(images,
					configuration));

			Table table = viewer.getTable();
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.verticalIndent = 6;
			table.setLayoutData(gd);
			table.setLinesVisible(true);
			// Column weights of 2 and 7 give the icon-and-title column 2/9 of the width and the
			// description column 7/9.
			TableLayout layout = new TableLayout();
			table.setLayout(layout);
			new TableColumn(table, SWT.LEFT);
			layout.addColumnData(new ColumnWeightData(2));
			new TableColumn(table, SWT.LEFT);
			layout.addColumnData(new ColumnWeightData(7));

			viewer.addSelectionChangedListener(new PresetsSelectionChangedListener());
			// ArrayContentProvider accepts the preset collection directly as input.
			viewer.setInput(optionalSoftware.getPresets());

			group = null;
		}

		// The checkbox exists only when there are categories to customize. It starts disabled, and
		// updateCheckboxEnablement turns it on for a preset that allows customizing.
		if (optionalSoftware.getCategories() != null
				&& !optionalSoftware.getCategories().isEmpty()) {
			customizeCheckbox = getToolkit().createLocalizedCheckbox(
					"customize", parent,
					ChooseOptionalSoftwareKeys.CUSTOMIZE_SOFTWARE_CHECKBOX);
			GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
			customizeCheckbox.setLayoutData(gd);
			customizeCheckbox.setEnabled(false);
			customizeCheckbox
					.addSelectionListener(new CustomizeSoftwareSelectionListener());
		}

		// Runs after the checkbox exists, because in table mode JFace's setSelection notifies the
		// selection listeners, and they update the checkbox enablement.
		displaySelectedPreset();
		
		// Restores the user's earlier tick when the body is rebuilt, for example after returning
		// from the category page.
		if (customizeCheckbox != null) {
			customizeCheckbox.setSelection(customizeSoftware);
		}
	}

	/**
	 * Fallback order: the field, then the preset stored in the context, then the default preset
	 * looked up by ID. If all three are null, nothing is selected and the page stays incomplete.
	 */
	private void displaySelectedPreset() {

		if (selectedPreset == null) {
			selectedPreset = getContextProvider()
					.getContext(ISelectedOptionalSoftwareContext.class)
					.getPreset();
		}

		if (selectedPreset == null) {
			selectedPreset = optionalSoftware
					.getPresetByID(optionalSoftware.getDefaultPreset());
		}

		if (selectedPreset == null) {
			return;
		}

		// Searches for the tile whose data equals the preset; if none matches, null is passed to
		// setSelection.
		if (group != null && viewer == null) {
			TransSelectable selectableToSelect = null;
			for (TransSelectable selectable : group.getSelectables()) {
				if (selectedPreset.equals(selectable.getData())) {
					selectableToSelect = selectable;
					break;
				}
			}

			if (selectableToSelect != null) {
				selectableToSelect.setSelected(true);
			}
			group.setSelection(selectableToSelect);
		}

		if (viewer != null && group == null) {
			viewer.setSelection(new StructuredSelection(selectedPreset));
		}
	}

	/**
	 * Enables the box only for a preset whose customizations have a non-empty include-category
	 * list; a preset with null customizations disables and unticks it.
	 */
	private void updateCheckboxEnablement() {

		if (customizeCheckbox == null) {
			return;
		}

		boolean enabled = false;

		if (selectedPreset != null) {
			MCustomizations customization = selectedPreset.getCustomizations();
			if (customization != null) {
				enabled = !customization.getIncludeCategories().isEmpty();
			}
		}

		customizeCheckbox.setEnabled(enabled);

		if (!enabled) {
			customizeCheckbox.setSelection(false);
		}
	}

	private class CustomizeSoftwareSelectionListener implements
			SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			// Keeps the field in step with user clicks so the state can be restored after a
			// rebuild.
			customizeSoftware = customizeCheckbox.getSelection();
		}

	}

	private class PresetsSelectionChangedListener implements
			ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			// In tile mode the group's first selected element is a TransSelectable whose data is
			// the preset.
			if (group != null && viewer == null) {
				TransSelectable selectable = (TransSelectable) group
						.getSelection().getFirstElement();
				selectedPreset = (MPreset) selectable.getData();
			}

			if (viewer != null && group == null) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				// An empty table selection gives null here, which leaves the page incomplete.
				selectedPreset = (MPreset) selection.getFirstElement();
			}

			// Enablement is updated first, then the buttons are refreshed, so Next reflects the
			// new isComplete result.
			updateCheckboxEnablement();
			getContainer().updateButtons();
		}

	}

	/**
	 * Labels each table row: column 0 shows a 16x16 icon and the title, column 1 shows the
	 * description, and anything else is blank. Listener registration does nothing because labels
	 * never change.
	 */
	private static class PresetLabelProvider implements ITableLabelProvider {

		private final IImagesContext images;
		private final IConfigurationContext configuration;

		public PresetLabelProvider(IImagesContext images,
				IConfigurationContext configuration) {
			this.images = images;
			this.configuration = configuration;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof MPreset) {
				MPreset preset = (MPreset) element;
				if (columnIndex == 0) {
					ImageKey imageKey = ImageKey.resolve(preset.getIcon());
					return images.get(imageKey, 16, 16);
				}
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof MPreset) {
				MPreset preset = (MPreset) element;
				if (columnIndex == 0) {
					return getStringForParameter(preset.getTitle());
				} else if (columnIndex == 1) {
					return getStringForParameter(preset.getDescription());
				}
			}
			return "";
		}

		/**
		 * A null text gives an empty string; anything else is resolved as a text key through the
		 * configuration.
		 */
		private String getStringForParameter(String text) {
			if (text == null) {
				return "";
			}

			TextKey key = TextKey.resolve(text);
			return configuration.get(key);
		}

	}

}
