/*
 * Builds an installer page that offers up to six install modes as selectable tiles and turns the
 * user's choice into a sequence result. createBodyContents reads the module's redirect ids, keeps
 * those matching a ModeType, and creates one tile per match from images and texts in the
 * configuration. Selection events store the chosen ModeType in the type field and refresh the
 * buttons, and isComplete reports whether a tile is selected. goForward jumps to the chosen id
 * after running the processors registered for it.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("nls")
public class InstallModePage extends TitledContentPage
		implements ISelectionChangedListener {

	/**
	 * Enum order fixes the order of the tiles, because the page collects types in a TreeSet, which
	 * sorts enum values by declaration order.
	 */
	public static enum ModeType {
		OPTION1("option1"), OPTION2("option2"), OPTION3("option3"), OPTION4(
				"option4"), OPTION5("option5"), OPTION6("option6");

		private final String id;

		private ModeType(String id) {
			this.id = id;
		}

		/**
		 * toString returns the id, such as "option3", not the constant name.
		 */
		@Override
		public String toString() {
			return this.getType();
		}

		String getType() {
			return this.id;
		}
	}

	/**
	 * Holds the selected type, or null when nothing is selected. It is set only by
	 * selectionChanged.
	 */
	private ModeType type;
	private final Module module;
	/**
	 * Stays null until createBodyContents has run and found at least one enabled option.
	 */
	private TransSelectableGroup group;

	public InstallModePage(Module module) {
		super(InstallModeKeys.TITLE);

		this.module = module;
	}

	@Override
	public boolean canGoBack() {
		// Back is disabled only when this page is the first step of the sequence.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		// With a selection, the result is a jump to that option's id. For example, OPTION2 jumps
		// to "option2". With no selection it falls back to a plain next step.
		SequenceResult result = type != null ? createJumpResult(type.getType())
				: SequenceResult.createNext();
		// Processors run before the result goes back to the container, so their effects are in
		// place before the jump target starts.
		processResult(result);
		return result;
	}

	@Override
	public boolean canCancel() {
		return true;
	}

	@Override
	public String getForwardText() {
		return getContextProvider()
				.getContext(IConfigurationContext.class)
						.get(InstallModeKeys.FORWARD);
	}

	private void processResult(SequenceResult result) {
		// Only jump results trigger processors. A next result has no chosen option whose
		// processors could be looked up.
		if (!result.getType().equals(SequenceResult.SequenceResultType.JUMP)) {
			return;
		}

		// run the processors registered for the selected option, if any
		List<Processor> list = this.module
				.getOnProcessors(this.type.getType());
		if (list == null || list.isEmpty()) {
			return;
		}

		// The processors run one after another on the calling thread, each with a monitor that
		// reports no progress and cannot be cancelled.
		for (Processor p : list) {
			p.run(new NullProgressMonitor());
		}
	}

	@Override
	public boolean isComplete() {
		// A missing group means no tile was built, so forward stays unavailable.
		if (group == null || group.getSelection().isEmpty()) {
			return false;
		}
		return true;
	}

	public ModeType getType() {
		return this.type;
	}

	@Override
	protected void createBodyContents(Composite parent) {
		// message label
		TransLabel messageLabel = this.getToolkit()
				.createLocalizedMessageLabel(parent, InstallModeKeys.MESSAGE,
						this.branding.isFlatTheme());
		getToolkit().adjustForFullWidth(messageLabel);

		// collect the options enabled by the module's redirects
		SortedSet<ModeType> types = getOnOptions();
		// With no enabled options, the page shows only the message, and isComplete stays false
		// because group is never created.
		if (types.isEmpty()) {
			return;
		}

		// contexts
		IShellBrandingContext branding = getContextProvider()
				.getContext(IShellBrandingContext.class);
		IConfigurationContext configCtx = getContextProvider()
				.getContext(IConfigurationContext.class);
		IImagesContext images = getContextProvider()
				.getContext(IImagesContext.class);

		// These background, hover and overlay images and the placement arrays are shared by every
		// tile in the group.
		Image bg = images.get(ChoicePageKeys.BACKGROUND_NORMAL);
		Image bgHover = images.get(ChoicePageKeys.BACKGROUND_HOVER);
		Image overlay = images.get(ChoicePageKeys.SELECTED_OVERLAY);

		int[] iconPlacement = configCtx.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
		int[] titlePlacement = configCtx.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
		int[] subtitlePlacement = configCtx.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
		this.group = new TransSelectableGroup(branding, bg, bgHover, overlay, iconPlacement,
				titlePlacement, subtitlePlacement);
		// The page listens to its own group so that each selection change updates type and the
		// buttons.
		this.group.addSelectionChangedListener(this);

		// build the composite
		TransSelectableComposite selComp = new TransSelectableComposite(
				"options", this.group, types.size(), true, parent,
				branding.isFlatTheme());
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		gd.widthHint = getToolkit().getMaximumContentsWidth();
		selComp.setLayoutData(gd);

		// five options are laid out as a row of 2 followed by a row of 3
		if (types.size() == 5) {
			selComp.setRowDistribution(new int[] { 2, 3 });
		}

		// add items
		String version = configCtx.get(TextKey.resolve("%public.version")); //$NON-NLS-1$
		if (getOverrideForeground() != null) {
			selComp.setOverrideForeground(getOverrideForeground());
		}
		for (ModeType t : types) {
			// Each tile gets the option id as its name.
			TransSelectable sel = selComp.createNextSelectable(t.getType());
			// The tile keeps its ModeType as data, which selectionChanged casts back to find the
			// chosen option.
			sel.setData(t);
			sel.setImage(images.get(getImageKeyForType(t)));
			sel.setText(MessageFormat.format(configCtx.get(getLabelTextForType(t)),
					version));
			sel.setNotes(MessageFormat.format(configCtx.get(getNoteKeyForType(t)),
					version));
			sel.setDropEffect(!branding.isFlatTitle());

		}
	}

	private SortedSet<ModeType> getOnOptions() {
		// A TreeSet removes duplicates and sorts the options by enum order, so a redirect list of
		// option4 then option1 still shows option1 first.
		SortedSet<ModeType> set = new TreeSet<>();
		Set<String> onRedirects = getOnRedirects();
		if (onRedirects == null) {
			return set;
		}
		// A redirect id that matches no ModeType is skipped without error.
		for (String id : onRedirects) {
			if (id.equals(ModeType.OPTION1.getType())) {
				set.add(ModeType.OPTION1);
				continue;
			}
			if (id.equals(ModeType.OPTION2.getType())) {
				set.add(ModeType.OPTION2);
				continue;
			}
			if (id.equals(ModeType.OPTION3.getType())) {
				set.add(ModeType.OPTION3);
				continue;
			}
			if (id.equals(ModeType.OPTION4.getType())) {
				set.add(ModeType.OPTION4);
				continue;
			}
			if (id.equals(ModeType.OPTION5.getType())) {
				set.add(ModeType.OPTION5);
				continue;
			}
			if (id.equals(ModeType.OPTION6.getType())) {
				set.add(ModeType.OPTION6);
				continue;
			}
		}

		return set;
	}

	private SortedSet<String> getOnRedirects() {
		// A null redirect list from the module yields an empty set, and duplicate ids collapse
		// into one.
		SortedSet<String> keys = new TreeSet<>();
		if (this.module.getOnRedirects() == null) {
			return keys;
		}
		for (MOnRedirect onRedirect : this.module.getOnRedirects()) {
			keys.add(onRedirect.getId());
		}
		return keys;
	}

	/**
	 * Each of these three switch methods maps a type to its key in InstallModeKeys. Any new
	 * ModeType needs a case in all three, or the lookup receives a null key.
	 */
	private ImageKey getImageKeyForType(ModeType type) {
		ImageKey key = null;
		switch (type) {
		case OPTION1:
			key = InstallModeKeys.OPTION1_IMAGE;
			break;
		case OPTION2:
			key = InstallModeKeys.OPTION2_IMAGE;
			break;
		case OPTION3:
			key = InstallModeKeys.OPTION3_IMAGE;
			break;
		case OPTION4:
			key = InstallModeKeys.OPTION4_IMAGE;
			break;
		case OPTION5:
			key = InstallModeKeys.OPTION5_IMAGE;
			break;
		case OPTION6:
			key = InstallModeKeys.OPTION6_IMAGE;
			break;
		}
		return key;
	}

	private TextKey getLabelTextForType(ModeType type) {
		TextKey key = null;
		switch (type) {
		case OPTION1:
			key = InstallModeKeys.OPTION1_LABEL;
			break;
		case OPTION2:
			key = InstallModeKeys.OPTION2_LABEL;
			break;
		case OPTION3:
			key = InstallModeKeys.OPTION3_LABEL;
			break;
		case OPTION4:
			key = InstallModeKeys.OPTION4_LABEL;
			break;
		case OPTION5:
			key = InstallModeKeys.OPTION5_LABEL;
			break;
		case OPTION6:
			key = InstallModeKeys.OPTION6_LABEL;
			break;
		}
		return key;
	}

	private TextKey getNoteKeyForType(ModeType type) {
		TextKey key = null;
		switch (type) {
		case OPTION1:
			key = InstallModeKeys.OPTION1_NOTES;
			break;
		case OPTION2:
			key = InstallModeKeys.OPTION2_NOTES;
			break;
		case OPTION3:
			key = InstallModeKeys.OPTION3_NOTES;
			break;
		case OPTION4:
			key = InstallModeKeys.OPTION4_NOTES;
			break;
		case OPTION5:
			key = InstallModeKeys.OPTION5_NOTES;
			break;
		case OPTION6:
			key = InstallModeKeys.OPTION6_NOTES;
			break;
		}
		return key;
	}

	@Override
	public void cancelAndWait() {
		// Cancelling runs the undo context's cleanup synchronously and without progress reporting.
		getContextProvider()
				.getContext(IUndoInstallContext.class)
						.cleanup(new NullProgressMonitor());
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection clears type, so goForward then returns a plain next result.
		if (event.getSelection().isEmpty()) {
			this.type = null;
		} else {
			IStructuredSelection sel = (IStructuredSelection) event.getSelection();
			// Only the first selected element is used, and its data is the ModeType that
			// createBodyContents attached to the tile.
			this.type = (ModeType) ((TransSelectable) sel.getFirstElement())
					.getData();
		}

		// Refreshing the buttons lets the container pick up the new isComplete state.
		this.getContainer().updateButtons();
	}
}
