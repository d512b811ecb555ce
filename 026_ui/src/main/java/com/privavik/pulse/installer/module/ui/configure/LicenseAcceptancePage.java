/*
 * Builds a message, a view of the applicable licenses and an acceptance checkbox, then writes them
 * to license storage on forward. getLicenses turns a missing set into an empty one, so the body
 * and goForward both handle zero licenses, and toggling the checkbox has the container refresh its
 * buttons against isComplete.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.MultiLicenseComposite;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.ILicenseStorageContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the licenses that apply to the install (one as its text, several in a list beside the
 * selected one's text) and a checkbox to accept them. Forward stays off until it is checked, and
 * then stores them all as accepted.
 */
public class LicenseAcceptancePage extends TitledContentPage {

	private TransCheckbox acceptance;

	public LicenseAcceptancePage() {
		super(LicenseAcceptanceKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		TransLabel message = getToolkit().createLocalizedMessageLabel(parent, LicenseAcceptanceKeys.MESSAGE, branding.isFlatTheme());
		// The toolkit can return no label; then the body has no message row.
		if (message != null) {
			message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			getToolkit().adjustForFullWidth(message);
		}

		Set<License> licenses = getLicenses();
		// Zero or one license shares the single read-only text, which is blank for zero; the
		// checkbox is still required.
		if (licenses.size() > 1) {
			new MultiLicenseComposite(parent, licenses).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else {
			Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
			getToolkit().adaptFont(text);
			text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			text.setText(licenses.isEmpty() ? "" : licenses.iterator().next().getText());
		}

		acceptance = getToolkit().createLocalizedCheckbox("acceptance", parent, LicenseAcceptanceKeys.ACCEPTANCE, branding.isFlatTheme());
		acceptance.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		acceptance.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each toggle re-evaluates the buttons, so Forward follows the checkbox at once.
				getContainer().updateButtons();
			}
		});
	}

	private Set<License> getLicenses() {
		Set<License> licenses = getContextProvider().getContext(IApplicableLicensesContext.class).getApplicableLicenses();
		// A non-null set is the context's own, which is why goForward copies it before merging.
		return licenses == null ? new HashSet<License>() : licenses;
	}

	@Override
	public boolean canGoBack() {
		// Back is refused only on the sequence's first step.
		return !(getContextProvider().getSequenceMachine().isFirstStep());
	}

	@Override
	public boolean isComplete() {
		// Before createBodyContents runs there is no checkbox, so the page counts as incomplete.
		return acceptance != null && acceptance.getSelection();
	}

	/**
	 * The licenses shown join those accepted before; none is left unaccepted.
	 */
	@Override
	public SequenceResult goForward() {
		ILicenseStorageContext storage = getContextProvider().getContext(ILicenseStorageContext.class);
		Set<License> accepted = new HashSet<License>(getLicenses());
		// Earlier acceptances are kept: for shown {A} and stored {B}, storage gets {A, B}.
		if (storage.getAcceptedLicenses() != null)
			accepted.addAll(storage.getAcceptedLicenses());
		storage.setAcceptedLicenses(accepted);
		// Unaccepted licenses become an empty set, not null.
		storage.setUnacceptedLicenses(new HashSet<License>());
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}
}
