/*
 * Wizard page that offers two selectable tiles, switch or no switch, and turns the user's pick
 * into a sequence result. Selection events set the switchArch flag and refresh the buttons.
 * isComplete enables moving forward only once a tile is selected. goForward stores the flag in
 * IProfileSwitchTo64Context, then either jumps to "switch" and runs the module's "switch"
 * processors, or returns to the parent sequence. Cancel runs the undo context's cleanup.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileSwitchTo64Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DeliveryOSXOfferArchSwitchPage extends TitledContentPage implements ISelectionChangedListener {

	/**
	 * True only while the first selected tile carries the data "switch". It is false before any
	 * selection and again after the selection is cleared.
	 */
	private boolean switchArch;
	/**
	 * Stays null until createBodyContents runs, so isComplete reports false before the body has
	 * been built.
	 */
	private TransSelectableGroup group;
	private final Module module;

	public DeliveryOSXOfferArchSwitchPage(Module module) {
		super(DeliveryOSXOfferArchSwitchKeys.OFFER_ARCH_SWITCH_TITLE);
		this.module = module;
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public boolean isComplete() {
		if (group != null && !group.getSelection().isEmpty())
			return true;
		return false;
	}

	@Override
	public boolean canCancel() {
		return true;
	}

	@Override
	public SequenceResult goForward() {
		SequenceResult result = null;
		// The choice is stored before processResult runs, so the context already holds it when the
		// "switch" processors execute.
		IProfileSwitchTo64Context context = getContextProvider().getContext(IProfileSwitchTo64Context.class);
		context.setSwitchTo64(this.switchArch);
		if (this.switchArch) {
			result = createJumpResult("switch");
		}
		else {
			// Declining the switch leaves the current sequence and goes back to its parent rather
			// than jumping to "switch".
			result = SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
		}
		processResult(result);
		return result;
	}

	/**
	 * Runs the processors registered on the module under "switch", in list order, each with a new
	 * NullProgressMonitor, so no progress is reported.
	 */
	private void processResult(SequenceResult result) {
		// Only an accepted switch with a jump result triggers the "switch" processors.
		if (this.switchArch && result.getType().equals(SequenceResult.SequenceResultType.JUMP)) {
			List<Processor> onProcessors = module.getOnProcessors("switch");
			// A null or empty list means the module has no "switch" processors, and the switch
			// goes ahead with none run.
			if (onProcessors != null && !onProcessors.isEmpty()) {
				for (Processor associatedProcessor: onProcessors) {
					associatedProcessor.run(new NullProgressMonitor());
				}
			}
		}
	}

	@Override
	public SequenceResult goBackward() {
		// Going back always yields a back result and never writes the current selection to the
		// context.
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		TransLabel label = getToolkit().createLocalizedMessageLabel(parent, DeliveryOSXOfferArchSwitchKeys.OFFER_ARCH_SWITCH_MESSAGE);
		getToolkit().adjustForFullWidth(label);
		IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		IImagesContext iContext = getContextProvider().getContext(IImagesContext.class);
		// The backgrounds, overlay and icon, title and subtitle placements come from
		// ChoicePageKeys, so these two tiles use the same styling settings as the choice page.
		Image bg64 = iContext.get(ChoicePageKeys.BACKGROUND_NORMAL);
		Image bgHover64 = iContext.get(ChoicePageKeys.BACKGROUND_HOVER);
		Image overlay64 = iContext.get(ChoicePageKeys.SELECTED_OVERLAY);
		int[] icon64Offset = configuration.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
		int[] label64Offset = configuration.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
		int[] notes64Offset = configuration.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);

		group = new TransSelectableGroup(brandingContext, bg64, bgHover64, overlay64, icon64Offset, label64Offset, notes64Offset);
		// This registration is what drives selectionChanged, and through it both switchArch and
		// the button state.
		group.addSelectionChangedListener(this);
		
		TransSelectableComposite container = new TransSelectableComposite("options", group, 2, true, parent);
		
		GridData containerLD = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		containerLD.widthHint = getToolkit().getMaximumContentsWidth();
		container.setLayoutData(containerLD);
		// When the page has a foreground override, the tile container gets it too, so the tile
		// text uses the page's colour.
		if (getOverrideForeground() != null)
			container.setOverrideForeground(getOverrideForeground());
		
		TransSelectable yesSwitch = container.createNextSelectable("osx.switch.arch");
		// selectionChanged compares this data value; the other tile's "no-switch" value, or any
		// other value, gives false.
		yesSwitch.setData("switch");
		yesSwitch.setImage(iContext.get(DeliveryOSXOfferArchSwitchKeys.SWITCH_64));
		yesSwitch.setText(configuration.get(DeliveryOSXOfferArchSwitchKeys.SWITCH_64_TEXT));
		yesSwitch.setNotes(configuration.get(DeliveryOSXOfferArchSwitchKeys.SWITCH_64_NOTES));

		TransSelectable noSwitch = container.createNextSelectable("no.osx.switch.arch");
		noSwitch.setData("no-switch");
		noSwitch.setImage(iContext.get(DeliveryOSXOfferArchSwitchKeys.NO_SWITCH_64));
		noSwitch.setText(configuration.get(DeliveryOSXOfferArchSwitchKeys.NO_SWITCH_64_TEXT));
		noSwitch.setNotes(configuration.get(DeliveryOSXOfferArchSwitchKeys.NO_SWITCH_64_NOTES));

	}
	
	@Override
	public String getCancelText() {
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		return configuration.get(DeliveryOSXOfferArchSwitchKeys.CANCEL);
	}
	
	@Override
	public void cancelAndWait() {
		// Cancelling does no navigation of its own here and runs the undo context's cleanup with a
		// NullProgressMonitor.
		IUndoInstallContext rollbackContext = getContextProvider().getContext(IUndoInstallContext.class);
		rollbackContext.cleanup(new NullProgressMonitor());
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection resets the flag, and the button refresh lets the container re-check
		// isComplete, which is now false.
		if (event.getSelection().isEmpty()) {
			this.switchArch = false;
			getContainer().updateButtons();
		}
		else {
			// Only the first selected element counts. Example: picking the yes tile gives data
			// "switch" and so true; picking the no tile gives "no-switch" and so false.
			switchArch = "switch".equals(((TransSelectable)((IStructuredSelection) event.getSelection()).getFirstElement()).getData());
			getContainer().updateButtons();
		}
		
	}
}
