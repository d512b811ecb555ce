package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.runtime.OSServices;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A page that asks for a directory: its message, the directory field with a browse button, and
 * what the subclass adds below. The subclass suggests the first location, checks the typed one in
 * validate (showing its message on the field's error or warning decoration) and stores it when the
 * user goes forward; forward is possible only while validate passes.
 */
public abstract class AbstractDirectorySelectionPage extends TitledContentPage {

	private final TextKey messageKey;
	private final TextKey directoryKey;
	private final TextKey browseMessageKey;

	/**
	 * The location as typed.
	 */
	protected String location = "";
	/**
	 * Existing directories already probed, with whether a file could be written in them.
	 */
	protected Map<File, Boolean> checked = new HashMap<File, Boolean>();
	protected Text directoryText;
	protected ControlDecoration decoratorError;
	protected ControlDecoration decoratorWarning;

	public AbstractDirectorySelectionPage(TextKey titleKey, TextKey messageKey, TextKey directoryKey, TextKey browseMessageKey) {
		super(titleKey);
		this.messageKey = messageKey;
		this.directoryKey = directoryKey;
		this.browseMessageKey = browseMessageKey;
	}

	/**
	 * The location shown first, null for none.
	 */
	protected abstract File getSuggestedLocation();

	/**
	 * Stores the location the user goes forward with.
	 */
	protected abstract void setLocation(String location);

	/**
	 * Checks location, shows why it cannot be used (or a warning) on the decorations.
	 *
	 * @return whether the user may go forward with it
	 */
	protected abstract boolean validate();

	/**
	 * Adds controls below the directory field; root has two columns.
	 */
	protected void createExtraControls(Composite root) {
	}

	/**
	 * Takes the directory chosen in the browse dialog as the location.
	 */
	protected void updateLocationAfterBrowse(String answer) {
		location = answer;
	}

	@Override
	protected void createBodyContents(Composite body) {
		TransLabel message = getToolkit().createLocalizedMessageLabel(body, messageKey, branding.isFlatTheme());
		if (message != null) {
			message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			getToolkit().adjustForFullWidth(message);
		}

		TransComposite root = new TransComposite("directory", branding, body, branding.isFlatTheme());
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		root.setLayout(layout);
		root.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		TransLabel label = getToolkit().createLocalizedMessageLabel(root, directoryKey, branding.isFlatTheme());
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		directoryText = new Text(root, SWT.BORDER | SWT.SINGLE);
		getToolkit().adaptFont(directoryText);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 100;
		textData.horizontalIndent = 8;
		directoryText.setLayoutData(textData);
		decoratorError = new ControlDecoration(directoryText, SWT.LEFT | SWT.TOP);
		decoratorError.hide();
		decoratorWarning = new ControlDecoration(directoryText, SWT.LEFT | SWT.BOTTOM);
		decoratorWarning.hide();

		final IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		Button browse = new Button(root, SWT.PUSH);
		browse.setText(configuration.get(DirectorySelectionKeys.BROWSE));
		getToolkit().adaptFont(browse);
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getContainer().getShell());
				dialog.setMessage(configuration.get(browseMessageKey));
				dialog.setFilterPath(location);
				String answer = dialog.open();
				if (answer != null) {
					updateLocationAfterBrowse(answer);
					directoryText.setText(location);
				}
			}
		});

		createExtraControls(root);

		File suggested = getSuggestedLocation();
		location = suggested == null ? "" : suggested.getAbsolutePath();
		directoryText.setText(location);
		directoryText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				location = directoryText.getText();
				getContainer().updateButtons();
			}
		});
	}

	@Override
	public boolean canGoBack() {
		return !(getContextProvider().getSequenceMachine().isFirstStep());
	}

	/**
	 * Probes an existing directory once for whether a file can be written in it, then validates.
	 */
	@Override
	public boolean isComplete() {
		if (directoryText == null)
			return false;
		File folder = new File(location);
		if (folder.isAbsolute() && folder.isDirectory() && !checked.containsKey(folder))
			checked.put(folder, isWritable(folder));
		return validate();
	}

	@Override
	public SequenceResult goForward() {
		setLocation(location);
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Whether folder, which does not exist, can be created: its nearest existing ancestor is a
	 * directory that a file can be written in.
	 */
	protected boolean canCreate(File folder) {
		File parent = folder.getAbsoluteFile().getParentFile();
		while (parent != null && !parent.exists())
			parent = parent.getParentFile();
		return parent != null && parent.isDirectory() && isWritable(parent);
	}

	private static boolean isWritable(File directory) {
		try {
			File probe = File.createTempFile("probe", ".tmp", directory);
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether path holds a character that the installed program's start cannot take in its paths:
	 * a control character, the path separator or '%'.
	 */
	protected boolean hasBadCharacters(String path) {
		for (char c : path.toCharArray()) {
			if (c < ' ' || c == File.pathSeparatorChar || c == '%')
				return true;
		}
		return false;
	}

	/**
	 * Whether folder lies where Windows keeps programs and itself (Program Files, the Windows
	 * directory): writing there needs elevation since Vista. No such location elsewhere.
	 */
	protected boolean isRestrictedLocation(File folder) {
		if (!Platform.OS_WIN32.equals(Platform.getOS()) || !OSServices.isWindowsVistaOrLater())
			return false;
		String path = folder.getAbsolutePath().toLowerCase() + File.separator;
		for (String variable : new String[] { "ProgramFiles", "ProgramFiles(x86)", "SystemRoot" }) {
			String restricted = System.getenv(variable);
			if (restricted != null && path.startsWith(new File(restricted).getAbsolutePath().toLowerCase() + File.separator))
				return true;
		}
		return false;
	}

	/**
	 * Whether folder's path holds characters beyond ASCII.
	 */
	protected boolean isI18NLocation(File folder) {
		for (char c : folder.getAbsolutePath().toCharArray()) {
			if (c > 127)
				return true;
		}
		return false;
	}

	protected boolean isNonEmptyDirectory(File folder) {
		String[] children = folder.list();
		return children != null && children.length > 0;
	}
}
