/*
 * Shows an error message page whose recovery choices appear as clickable buttons, and turns the
 * chosen button into the next step of the install sequence. Callers register ErrorHandlingOption
 * objects through addOption or its helpers before createBodyContents runs, because that method
 * creates one TransSelectable per option, stores the option as the selectable's data and keeps the
 * selectable on the option. A click fires ErrorOptionSelectionChanged, which either hands the
 * event to the option's own listener or asks the container to go forward. goForward then reads the
 * selected option back from the group and maps its action to a sequence result. The page never
 * reports itself complete and never allows going back, so the option buttons are what move the
 * sequence on.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.base.AbstractMessagePage;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class GenericErrorPage extends AbstractMessagePage {

	/**
	 * goForward maps each action: RETURN jumps to the parent sequence carrying the option's extra
	 * data, CANCEL cancels the container and yields null, CUSTOM_RESULT returns the option's
	 * stored result, and BACK goes back carrying the extra data. NEXT and LISTENER both fall
	 * through to a plain next result, but the selection listener handles LISTENER options itself
	 * and does not call goForward for them.
	 */
	public enum ErrorHandlingAction {
		RETURN, CANCEL, NEXT, LISTENER, CUSTOM_RESULT, BACK
	}

	/**
	 * One recovery choice: configuration keys for its icon, title and description, plus the action
	 * taken when it is picked. The listener constructor fixes the action to LISTENER and the
	 * SequenceResult constructor fixes it to CUSTOM_RESULT; both leave extraData null.
	 */
	public static class ErrorHandlingOption {
		private final ImageKey imageKey;
		private final TextKey titleKey;
		private final TextKey descriptionKey;
		private final Object extraData;
		private final ErrorHandlingAction action;

		/**
		 * Only the matching constructors set these two fields; every other option leaves them
		 * null.
		 */
		private ISelectionChangedListener listener;
		private SequenceResult sequenceResult;
		/**
		 * The outer page assigns this in createBodyContents, so it stays null until the page body
		 * has been built.
		 */
		protected TransSelectable selectable;

		public ErrorHandlingOption(ImageKey imageKey, TextKey titleKey,
				TextKey descriptionKey, ErrorHandlingAction action) {
			this(imageKey, titleKey, descriptionKey, action, null);
		}

		public ErrorHandlingOption(ImageKey imageKey, TextKey titleKey,
				TextKey descriptionKey, ErrorHandlingAction action,
				Object extraData) {
			this.imageKey = imageKey;
			this.titleKey = titleKey;
			this.descriptionKey = descriptionKey;
			this.action = action;
			this.extraData = extraData;
		}

		public ErrorHandlingOption(ImageKey imageKey, TextKey titleKey,
				TextKey descriptionKey, ISelectionChangedListener listener) {
			this.imageKey = imageKey;
			this.titleKey = titleKey;
			this.descriptionKey = descriptionKey;
			this.action = ErrorHandlingAction.LISTENER;
			this.listener = listener;
			this.extraData = null;
		}

		public ErrorHandlingOption(ImageKey imageKey, TextKey titleKey,
				TextKey descriptionKey, SequenceResult sequenceResult) {
			this.imageKey = imageKey;
			this.titleKey = titleKey;
			this.descriptionKey = descriptionKey;
			this.action = ErrorHandlingAction.CUSTOM_RESULT;
			this.sequenceResult = sequenceResult;
			this.extraData = null;
		}

		public ISelectionChangedListener getListener() {
			return listener;
		}

		public SequenceResult getSequenceResult() {
			return sequenceResult;
		}

		public ImageKey getImageKey() {
			return imageKey;
		}

		public TextKey getTitleKey() {
			return titleKey;
		}

		public TextKey getDescriptionKey() {
			return descriptionKey;
		}

		public Object getExtraData() {
			return extraData;
		}

		public ErrorHandlingAction getAction() {
			return action;
		}

		public TransSelectable getSelectable() {
			return selectable;
		}
	};

	/**
	 * Insertion order here is the order of the buttons on the page.
	 */
	private List<ErrorHandlingOption> options = new ArrayList<ErrorHandlingOption>();
	/**
	 * Created only when options exist; while it is null, getSelectedOption returns null.
	 */
	private TransSelectableGroup group;
	private TextKey forwardTextKey;
	private boolean canCancel = true;
	/**
	 * Only addQuitOption sets this; while it is null, getCancelText falls back to the superclass
	 * text.
	 */
	private TextKey cancelTextKey;

	public GenericErrorPage(TextKey titleKey, TextKey messageKey) {
		super(titleKey, messageKey);
	}

	public void addOption(ErrorHandlingOption option) {
		options.add(option);
	}

	/**
	 * The NEXT action means picking this option advances with a plain next result.
	 */
	public void addDetailsOption(TextKey descriptionKey) {
		addOption(new ErrorHandlingOption(GenericErrorKeys.DETAILS_IMAGE,
				GenericErrorKeys.DETAILS_TITLE, descriptionKey,
				ErrorHandlingAction.NEXT));
	}

	/**
	 * Resume and retry behave the same way, returning to the parent with extraData; they differ
	 * only in icon and title.
	 */
	public void addResumeOption(TextKey descriptionKey, Object extraData) {
		addOption(new ErrorHandlingOption(GenericErrorKeys.RESUME_IMAGE,
				GenericErrorKeys.RESUME_TITLE, descriptionKey,
				ErrorHandlingAction.RETURN, extraData));
	}

	public void addRetryOption(TextKey descriptionKey, Object extraData) {
		addOption(new ErrorHandlingOption(GenericErrorKeys.RETRY_IMAGE,
				GenericErrorKeys.RETRY_TITLE, descriptionKey,
				ErrorHandlingAction.RETURN, extraData));
	}

	/**
	 * A null description falls back to the default quit description.
	 */
	public void addQuitOption(TextKey descriptionKey) {
		addOption(new ErrorHandlingOption(ShellCloseKeys.QUIT_IMAGE,
				ShellCloseKeys.QUIT_LABEL,
				descriptionKey != null ? descriptionKey
						: ShellCloseKeys.QUIT_DESCRIPTION,
				ErrorHandlingAction.CANCEL));
		// A quit option also relabels the container's cancel button, but only if no cancel label
		// has been set yet.
		if (cancelTextKey == null) {
			cancelTextKey = ShellCloseKeys.QUIT_LABEL;
		}
	}

	@Override
	public void createBodyContents(Composite parent) {
		super.createBodyContents(parent);

		// The cast requires the parent to carry a GridLayout at this point; the tighter spacing on
		// Mac is 2 pixels against 8 elsewhere.
		GridLayout gl = (GridLayout) parent.getLayout();
		gl.verticalSpacing = isMac() ? 2 : 8;

		createContentsBeforeControls(parent);

		// With no options the page shows only the message and no buttons, and the group stays
		// null.
		if (!options.isEmpty()) {
			IImagesContext images = getContextProvider()
					.getContext(IImagesContext.class);
			// These background, hover and overlay images come from the choice page keys, so the
			// error buttons share the choice page's look.
			Image background = images.get(ChoicePageKeys.BUTTON_BACKGROUND_NORMAL);
			Image backgroundHovered = images
					.get(ChoicePageKeys.BUTTON_BACKGROUND_HOVER);
			Image selectedOverlay = images.get(ChoicePageKeys.SELECTED_OVERLAY);

			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);
			int[] iconPlacement = configuration
					.get(ChoicePageKeys.BUTTON_ICON_PLACEMENT);
			int[] titlePlacement = configuration
					.get(ChoicePageKeys.BUTTON_TITLE_PLACEMENT);

			IShellBrandingContext brandingCtx = getContextProvider()
					.getContext(IShellBrandingContext.class);
			group = new TransSelectableGroup(brandingCtx, background,
					backgroundHovered, selectedOverlay, iconPlacement,
					titlePlacement, null);
			group.setMode(TransSelectableGroup.TransSelectableMode.BUTTON);
			// This listener is what makes a click act at once instead of waiting for a forward
			// button.
			group.addSelectionChangedListener(new ErrorOptionSelectionChanged());
			TransSelectableComposite control = new TransSelectableComposite(
					"selectable", group, options.size(), true, parent, brandingCtx.isFlatTheme());
			GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
			gd.widthHint = getToolkit().getMaximumContentsWidth();
			gd.verticalIndent = 6;
			control.setLayoutData(gd);

			if (getOverrideForeground() != null)
				control.setOverrideForeground(getOverrideForeground());

			// setData(option) lets getSelectedOption map a selected button back to its option; the
			// resolved title serves as both the selectable's name and its text.
			for (ErrorHandlingOption option : options) {
				TransSelectable selectable = control
						.createNextSelectable(configuration.get(option
								.getTitleKey()));
				selectable.setData(option);
				selectable.setImage(images.get(option.getImageKey()));
				selectable.setText(configuration.get(option.getTitleKey()));
				selectable.setNotes(configuration.get(option
						.getDescriptionKey()));
				selectable.setUnderlined(false);
				option.selectable = selectable;
			}
		}

		createContentsAfterControls(parent);
	}

	/**
	 * Adds a bold error heading and the simple error description above the buttons, but only when
	 * the unexpected-error context is declared and the description is non-empty. An undeclared
	 * context raises UndeclaredTypedContextException, which is swallowed so the page still builds.
	 * The indents are 12 and 6 on Mac, and 6 and 0 elsewhere.
	 */
	protected void createContentsBeforeControls(Composite parent) {
		try {
			IUnexpectedErrorContext errorContext = getContextProvider()
					.getContext(IUnexpectedErrorContext.class);
			String desc = errorContext.getSimpleErrorDescription();
			if (desc != null && desc.length() > 0) {
				TransLabel label = getToolkit()
						.createLocalizedMessageLabel(parent,
								GenericErrorKeys.ERROR_LABEL, branding.isFlatTheme());
				GridData gd = getToolkit().adjustForFullWidth(label);
				gd.verticalIndent = isMac() ? 12 : 6;
				getToolkit().makeBold(label);

				TransLabel descriptionLabel = getToolkit()
						.createDirectLabel(parent, desc, branding.isFlatTheme());
				gd = getToolkit().adjustForFullWidth(descriptionLabel);
				gd.verticalIndent = isMac() ? 6 : 0;
			}
		} catch (UndeclaredTypedContextException e) {
			// ignore, optional
		}
	}

	/**
	 * Hook for subclasses to add content below the buttons; it does nothing by default.
	 */
	protected void createContentsAfterControls(Composite parent) {
	}

	public boolean canCancel() {
		return canCancel;
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
	}

	@Override
	public SequenceResult goForward() {
		// NEXT and LISTENER actions have no case in the switch and reach the plain next result at
		// the end.
		ErrorHandlingOption option = getSelectedOption();
		switch (option.getAction()) {
		case RETURN:
			return SequenceResult.createJump(
					ISequenceIdentifier.RETURN_TO_PARENT,
					option.getExtraData());
		case CANCEL:
			// Cancelling the container replaces a sequence result, so null is returned here.
			getContainer().cancel();
			return null;
		case CUSTOM_RESULT:
			return option.getSequenceResult();
		case BACK:
			return SequenceResult.createBack(option.getExtraData());
		}
		return SequenceResult.createNext();
	}

	/**
	 * Returns null when there is no group, when the first selected element is not a
	 * TransSelectable, or when its data is not an ErrorHandlingOption.
	 */
	private ErrorHandlingOption getSelectedOption() {
		if (this.group == null)
			return null;
		IStructuredSelection selection = this.group.getSelection();
		if (selection.getFirstElement() instanceof TransSelectable) {
			Object selectionData = ((TransSelectable) selection
					.getFirstElement()).getData();
			if (selectionData instanceof ErrorHandlingOption)
				return (ErrorHandlingOption) selectionData;
		}
		return null;
	}

	protected class ErrorOptionSelectionChanged implements
			ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent sevent) {
			// LISTENER options pass the event to their own listener and the page stays put; every
			// other action advances the container, which leads on to goForward.
			ErrorHandlingOption option = getSelectedOption();
			if (option.getAction() == ErrorHandlingAction.LISTENER) {
				option.getListener().selectionChanged(sevent);
				return;
			}
			getContainer().goForward();
		}
	}

	@Override
	public String getForwardText() {
		// A forward label key set through setForwardTextKey overrides the superclass text.
		if (forwardTextKey != null) {
			IConfigurationContext context = getContextProvider()
					.getContext(IConfigurationContext.class);
			return context.get(forwardTextKey);
		}
		return super.getForwardText();
	}

	public void setForwardTextKey(TextKey forwardTextKey) {
		this.forwardTextKey = forwardTextKey;
	}

	@Override
	public String getCancelText() {
		if (cancelTextKey != null) {
			IConfigurationContext context = getContextProvider()
					.getContext(IConfigurationContext.class);
			return context.get(cancelTextKey);
		}
		return super.getCancelText();
	}

}
