/*
 * Builds the error page that offers three choices: upload a support bundle together with the
 * user's contact address and notes, open the bundle's location, or quit. createBodyContents
 * registers the options before the parent builds the page. createContentsBeforeControls adds the
 * optional error text and the two input fields, and fills the shared upload context with the
 * bundle path, blueprint id, report address, title and problem overview. Every edit of an input
 * runs validate, which toggles the error markers and enables or disables the upload option, and
 * then copies the text into the upload context.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.ISupportUploadContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.text.MessageFormat;
import java.util.SortedSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class OfferHelpPage extends GenericErrorPage {
	
	/**
	 * Created in createContentsBeforeControls; validate reads these fields, so it cannot run
	 * before the contents exist.
	 */
	protected Text addressInput;
	protected ControlDecoration addressError;
	protected Text notesInput;
	protected ControlDecoration notesError;
	/**
	 * Kept so validate can enable or disable the upload choice; it is set by createUploadOption.
	 */
	protected ErrorHandlingOption uploadOption;
	
	public OfferHelpPage() {
		super(OfferHelpKeys.TITLE, OfferHelpKeys.MESSAGE);
	}
	
	@Override
	public void createBodyContents(final Composite body) {
		// The options are added in the order upload, show, quit, before the parent builds the
		// body.
		addOption(createUploadOption());
		addOption(createShowOption());
		addQuitOption(OfferHelpKeys.QUIT_DESCRIPTION);

		super.createBodyContents(body);
	}

	@Override
	protected void createContentsBeforeControls(final Composite body) {
		try {
			// The short error description is optional: if its context is undeclared, the exception
			// is swallowed below and no message label is created.
			String message = getContextProvider().getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription();
			
			if (message != null && message.length() > 0) {
				IConfigurationContext cfgContext = getContextProvider().getContext(IConfigurationContext.class);
				
				String formFormat = cfgContext.get(OfferHelpKeys.ERROR_MESSAGE_WILL_BE_UPLOADED);
				int truncateTo = cfgContext.get(OfferHelpKeys.ERROR_MESSAGE_MAX_LENGTH);
				
				// The description is cut to the configured maximum length and then placed into the
				// configured MessageFormat pattern as argument {0}.
				final String truncated = truncateIfNeeded(message, truncateTo);
				String form = MessageFormat.format(formFormat, truncated);
				
				TransLabel messageLabel = getToolkit().createDirectLabel(body, form, branding.isFlatTheme());
				getToolkit().adjustForFullWidth(messageLabel).verticalIndent = isMac() ? 6 : 0;
			}
		} catch (UndeclaredTypedContextException e1) {
			// if there is no message then just omit it.
		}

		Composite contents = new TransComposite("upload", (ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), body, branding.isFlatTheme());
		// Two columns: the address label and field share the first row, and the notes field spans
		// both columns below them.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = isMac() ? 2 : 6;
		layout.verticalSpacing = isMac() ? 2 : 8;
		layout.horizontalSpacing = 14;
		
		contents.setLayout(layout);
		GridData gd = getToolkit().adjustForFullWidth(contents);
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		
		getToolkit().createLocalizedMessageLabel(contents, OfferHelpKeys.CONTACT_ADDRESS_LABEL, branding.isFlatTheme())
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// The standard JFace error decoration image is shared by both markers.
		Image errorIcon = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
		
		this.addressInput = new Text(contents, SWT.BORDER | SWT.TRANSPARENT);
		addressInput.setMessage(config.get(OfferHelpKeys.CONTACT_ADDRESS_PLACEHOLDER));
		
		addressInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Markers start hidden; only validate shows them.
		addressError = new ControlDecoration(addressInput, SWT.TOP | SWT.LEFT);
		addressError.hide();
		addressError.setImage(errorIcon);
		addressError.setDescriptionText(config.get(OfferHelpKeys.CONTACT_ADDRESS_INVALID));
		
		addressInput.addModifyListener(new OfferModifyListener(TextType.EMAIL));
		
		this.notesInput = new Text(contents, SWT.BORDER | SWT.MULTI | 0x40000000);
		notesInput.setMessage(config.get(OfferHelpKeys.NOTES_PLACEHOLDER));
		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 85;
		notesInput.setLayoutData(gd);
		
		notesError = new ControlDecoration(notesInput, SWT.TOP | SWT.LEFT);
		notesError.hide();
		notesError.setImage(errorIcon);
		notesError.setDescriptionText(config.get(OfferHelpKeys.NOTES_INVALID));
		
		notesInput.addModifyListener(new OfferModifyListener(TextType.NOTES));
		
		File bundle = getContextProvider().getContext(ISupportBundleContext.class).getSupportBundle();
		ISupportUploadContext uploadCtx = getContextProvider().getContext(ISupportUploadContext.class);
		
		uploadCtx.setPathToBundle(bundle);
		uploadCtx.setRealmBlueprintID(getRBID());
		
		// This lookup is outside the try, so here an undeclared error context is not swallowed.
		IUnexpectedErrorContext errorCfg = getContextProvider().getContext(IUnexpectedErrorContext.class);
		
		String failurePoint = errorCfg.getFailurePoint();
		
		// A missing failure point becomes "Unknown", which gives a title such as "<prefix> at
		// Unknown".
		if (failurePoint == null) {
			failurePoint = "Unknown";
		}
		
		uploadCtx.setReportToEmail(getContextProvider().getContext(IConfigurationContext.class).get(OfferHelpKeys.SUPPORT_REQUEST_REPORT_TO_EMAIL));
		uploadCtx.setTitlePrefix(getContextProvider().getContext(IConfigurationContext.class).get(OfferHelpKeys.SUPPORT_REQUEST_TITLE_PREFIX) + 
				" at " + failurePoint);
		
		uploadCtx.setProblemOverview(errorCfg.getSimpleErrorDescription());
	}

	/**
	 * Cuts at the last space at or before length only if that space lies beyond two thirds of
	 * length; otherwise it cuts hard. Example with length 30: a space at 25 gives 75 > 60, so the
	 * message is cut at 25; a space at 15 gives 45, which is not greater than 60, so it is cut at
	 * 30. Messages no longer than length are returned unchanged.
	 */
	protected String truncateIfNeeded(String message, int length) {
		if (message.length() > length) {
			int lastSpace = message.lastIndexOf(' ', length);
			
			if (lastSpace > -1 & lastSpace * 3 > 2 * length) {
				return message.substring(0, lastSpace);
			} else {
				return message.substring(0, length);
			}
		} else {
			return message;
		}
	}

	/**
	 * @return the realm blueprint id taken from the first "rb-" represented id, or -1 if there is none
	 */
	protected int getRBID() {
		IClientBlueprintMeta bpInfo = getContextProvider().getContext(IBundledBlueprintMetaContext.class).getBlueprintMeta();
		
		if (bpInfo == null) {
			return -1;
		}
		
		// Ids are scanned in the set's sort order and the first one starting with "rb-" wins:
		// "rb-42" splits into "rb" and "42", giving 42. A non-numeric part makes parseInt throw,
		// and the exception is not caught here.
		SortedSet<String> ids = bpInfo.getRepresentedIDs();
		
		if (ids == null) {
			return -1;
		}
		
		for (String rawID : ids) {
			if (rawID.startsWith("rb-")) {
				return Integer.parseInt(rawID.split("-")[1]);
			}
		}
		
		return -1;
	}

	protected ErrorHandlingOption createUploadOption() {
		// Stored in the field so that validate can toggle whether the option is selectable.
		uploadOption = new ErrorHandlingOption(OfferHelpKeys.UPLOAD_IMAGE, OfferHelpKeys.UPLOAD_LABEL, OfferHelpKeys.UPLOAD_DESCRIPTION, createJumpResult("upload"));
		return uploadOption;
	}
	
	protected ErrorHandlingOption createShowOption() {
		return new ErrorHandlingOption(OfferHelpKeys.SHOW_IMAGE, OfferHelpKeys.SHOW_LABEL, OfferHelpKeys.SHOW_DESCRIPTION, new OpenSupportBundleListener());
	}

	@Override
	public boolean isComplete() {
		// Completeness is recomputed on each call, which also refreshes the markers and the upload
		// option.
		return validate();
	}

	/**
	 * Both fields are always checked, so both markers update even when the first check fails. The
	 * address must be non-empty and the notes must hold at least 50 characters; notes of 49
	 * characters keep the upload option disabled.
	 */
	protected boolean validate() {
		boolean valid = true;
		
		if (addressInput.getText().length() == 0) {
			valid = false;
			addressError.show();
		} else {
			addressError.hide();
		}
		
		if (notesInput.getText().length() < 50) {
			valid = false;
			notesError.show();
		} else {
			notesError.hide();
		}
		
		uploadOption.getSelectable().setEnabled(valid);
		
		return valid;
	}
	
	/**
	 * Opening runs on a new thread so the platform command does not block the UI thread; the
	 * runnable posts its dialogs back with asyncExec.
	 */
	public class OpenSupportBundleListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			new Thread(new OpenSupportBundleRunnable(getContextProvider(),
					getContainer(),
					getToolkit()) ).start();
		}
	}
	
	protected enum TextType {
		/**
		 * TITLE has no case in the listener, so a field with that type is only validated.
		 */
		EMAIL, NOTES, TITLE;
	}
	
	public class OfferModifyListener implements ModifyListener {

		protected TextType type;
		
		public OfferModifyListener(TextType type) {
			this.type = type;
		}
		
		/**
		 * Validation runs first and the text is then stored in the upload context, so the context
		 * holds the latest text even when it is invalid.
		 */
		public void modifyText(ModifyEvent e) {
			validate();
			
			if (e.getSource() instanceof Text) {
				String content = ((Text) e.getSource()).getText();
				
				switch (type) {
					case EMAIL:
						getContextProvider().getContext(ISupportUploadContext.class).setEmail(content);
						break;
					case NOTES:
						getContextProvider().getContext(ISupportUploadContext.class).setDescription(content);
						break;
					default:
						break;
				}
			}
		}
	}
}
