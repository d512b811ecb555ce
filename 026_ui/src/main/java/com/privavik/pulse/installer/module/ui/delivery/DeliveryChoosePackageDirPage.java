/*
 * Directory selection page for a delivery package. It suggests a default install folder, stores
 * the user's location in the installation folder context, and validates it, showing one error or
 * warning in a stacked message area below the field. getSuggestedLocation derives a platform
 * default from the package title when the context has no folder yet, and setLocation writes typed
 * text back to that context. validate runs an ordered chain of checks where the first match wins,
 * then two character scans. It then updates the field decorators and the message stack. validate
 * needs createExtraControls to have run first, because it uses the stack, labels and body built
 * there.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.module.ui.directory.AbstractDirectorySelectionPage;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DeliveryChoosePackageDirPage extends
		AbstractDirectorySelectionPage {
	/**
	 * If this system property is set, its value is appended in parentheses to the suggested folder
	 * name.
	 */
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

	/**
	 * Environment variable names, read only on Windows by determineInstallationDirectory.
	 */
	private static final String ENVVAR_APPLICATION_DATA = "APPDATA";
	private static final String ENVVAR_PROGRAM_DATA = "CSIDL_COMMON_APPDATA";
	private static final String ENVVAR_PROGRAM_FILES = "PROGRAMFILES";

	/**
	 * The stack layout shows exactly one of the empty, error and warning controls, and validate
	 * switches topControl after each check.
	 */
	private StackLayout stackLayout;
	private TransComposite stack;
	private TransComposite emptyControl, errorControl, warningControl;
	private TransLabel warningLabel, errorLabel;
	private Composite body;

	public DeliveryChoosePackageDirPage() {
		super(DirectorySelectionKeys.TITLE, DirectorySelectionKeys.MESSAGE,
				DirectorySelectionKeys.DIRECTORY,
				DirectorySelectionKeys.BROWSE_MESSAGE);
	}

	/**
	 * Returns the folder already in the context when there is one. Otherwise it computes a default
	 * from the package title and stores that default in the context.
	 */
	@Override
	protected File getSuggestedLocation() {
		File defaultLocation = getContextProvider()
				.getContext(IDeliveryPackageInstallationFolderContext.class)
				.getFolder();
		if (defaultLocation == null) {
			defaultLocation = determineInstallationDirectory(getContextProvider()
					.getContext(IDeliveryPackageMetaContext.class)
					.getPackage().getTitle());

			// The context receives the default before the user suffix is added. The context
			// therefore holds the unsuffixed folder until setLocation overwrites it.
			getContextProvider()
					.getContext(IDeliveryPackageInstallationFolderContext.class)
					.setFolder(defaultLocation);

			String userName = System.getProperty(USER_PREFIX);
			if (null != userName) {
				// For example, a default of Apps/Pkg with the property set to bob returns Apps/Pkg
				// (bob), in the same parent directory.
				String directoryName = new StringBuilder(
						defaultLocation.getName()).append(" (").append(userName)
						.append(")").toString();
				defaultLocation = new File(defaultLocation.getParent(),
						directoryName);
			}
		}
		return defaultLocation;
	}

	@Override
	protected void setLocation(String location) {
		// An empty string becomes a File with an empty path, which validate reports as a missing
		// location.
		getContextProvider()
				.getContext(IDeliveryPackageInstallationFolderContext.class)
				.setFolder(new File(location));
	}

	@Override
	protected boolean validate() {
		// location is the inherited field holding the current text of the directory field.
		File destination = new File(location);

		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);
		String error = null;
		String warning = null;
		if (destination.getPath().length() == 0) {
			// The branches below are tested in order and only the first match sets a message, so a
			// path failing several checks reports only the earliest one.
			error = config.get(DirectorySelectionKeys.ERROR_LOCATION_MISSING);

		} else if (Platform.OS_WIN32.equals(Platform.getOS())
				&& destination.getPath().length() <= 3) {
			// On Windows, any path of three characters or fewer, such as C:\ or C:, is rejected as
			// a drive root.
			error = config.get(DirectorySelectionKeys.ERROR_LOCATION_ROOT);

		} else if (destination.exists() && !destination.isDirectory()) {
			error = config
					.get(DirectorySelectionKeys.ERROR_LOCATION_IS_FILE);
		} else if (!destination.isAbsolute()) {
			error = config
					.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE);

		} else if (!destination.exists()
				&& !canCreate(destination)) {
			// The path is rejected when the directory does not exist yet and canCreate reports
			// that it cannot be made.
			error = config.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);

		} else if (checked.containsKey(destination)
				&& !checked.get(destination)) {
			// A false entry for this exact path in the inherited checked map also rejects it, even
			// if the earlier tests passed.
			error = config.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);

		} else if (PulseClientPaths.isKnownBadLocation(destination)) {
			error = config
					.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
		} else if (hasBadCharacters(destination.getPath())) {
			error = config
					.get(DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS);
		} else if (isRestrictedLocation(destination)) {
			// A configuration flag decides whether a typically restricted location is fatal or
			// only a warning that still lets validate return true.
			if (config
					.get(DirectorySelectionKeys.RESTRICTED_LOCATION_FATAL_ERROR)) {
				error = config
						.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
			} else {
				warning = config
						.get(DirectorySelectionKeys.WARNING_LOCATION_TYPICALLY_RESTRICTED);
			}
		} else if (isI18NLocation(destination)
				&& config.get(DirectorySelectionKeys.I18N_LOCATION_FATAL_ERROR)) {
			// When the I18N flag is off, this branch does not match, and the path moves on to the
			// non-empty check.
			error = config
					.get(DirectorySelectionKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
		} else if (destination.exists() && destination.isDirectory()
				&& isNonEmptyDirectory(destination)) {
			// An existing non-empty directory is an error only when the delivery registry reports
			// it in use. Otherwise it is just a warning.
			if (DeliveryCenterRegistry.getInstance().isInUse(destination)) {
				error = config
						.get(DirectorySelectionKeys.ERROR_LOCATION_ALREADY_IN_USE);
			} else {
				warning = config
						.get(DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY);
			}
		} else {
			// This branch is reached only when no earlier branch matched. The null check keeps a
			// missing setting from failing when the Boolean is unboxed.
			if (config
					.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED) != null
					&& config
							.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED)) {
				// Any dot in the absolute path counts, including in parent folders. For example,
				// C:\tools\v1.2\Pkg triggers the warning.
				if (destination.getAbsolutePath().indexOf('.') != -1) {
					warning = config
							.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS);
				}
			}
		}

		if (error == null) {
			// These scans run only when the chain found no error. They do not clear a warning, so
			// an error and a warning can both be set, with the error winning the stack below.
			if (pathWithInvalidASCIICharacters(destination.getAbsolutePath())) {
				error = config
						.get(DirectorySelectionKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
			}
			// This scan runs after the I18N scan. If both match, this message replaces the I18N
			// one.
			if (pathWithInvalidCharacters(destination.getAbsolutePath())) {
				error = config
						.get(DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID);
			}
		}

		if (error != null) {
			// The same text goes both to the field decoration's hover description and to the label
			// in the error control.
			decoratorError.setDescriptionText(error);
			errorLabel.setText(error);

			Image decoratorImage = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(
							FieldDecorationRegistry.DEC_ERROR).getImage();
			decoratorError.setImage(decoratorImage);
			decoratorError.show();
		} else {
			decoratorError.hide();
		}

		if (warning != null) {
			decoratorWarning.setDescriptionText(warning);
			warningLabel.setText(warning);

			Image decoratorImage = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(
							FieldDecorationRegistry.DEC_WARNING).getImage();
			decoratorWarning.setImage(decoratorImage);
			decoratorWarning.show();
		} else {
			decoratorWarning.hide();
		}

		// An error takes priority over a warning, and the empty control is shown only when neither
		// is set.
		if (error == null && warning == null) {
			stackLayout.topControl = emptyControl;
		} else if (error != null) {
			stackLayout.topControl = errorControl;
		} else {
			stackLayout.topControl = warningControl;
		}
		// The stack is laid out again so the new label text is measured, and the body is redrawn
		// to show the change.
		stack.layout(true, true);
		body.redraw();

		// A warning alone still returns true, so only errors block progress.
		if (error == null) {
			return true;
		}
		return false;
	}

	// Characters at or above 160 are treated as non-ASCII.
	private boolean pathWithInvalidASCIICharacters(String path) {
		boolean found = false;
		for (char ch : path.toCharArray()) {
			// Masking with 0xFFFF leaves a char unchanged. For example, é (233) is flagged, while
			// code points 128 to 159 pass.
			if ((ch & 0xFFFF) >= 160) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns true at the first occurrence of one of # ! ? " and the backtick. Otherwise it
	 * returns false, which includes an empty path.
	 */
	public boolean pathWithInvalidCharacters(String path) {
		boolean found = false;
		if (!found) {
			for (char ch : path.toCharArray()) {
				if (ch == '#' || ch == '!' || ch == '?' || ch == '\"'
						|| ch == '`')
					return true;
			}
		}
		return found;
	}

	/**
	 * Picks an install folder named after the package for each OS. A Windows or macOS candidate is
	 * accepted if it exists or if mkdirs can create it. In the mkdirs case, the new directory is
	 * deleted at once and only the path is returned.
	 */
	private File determineInstallationDirectory(String origName) {
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			Map<String, String> env = System.getenv();
			// On Vista or later, APPDATA is consulted only when CSIDL_COMMON_APPDATA is absent. If
			// that variable exists but its probe fails, control falls through to the user home
			// default.
			if (OSServices.isWindowsVistaOrLater()) {
				if (env.containsKey(ENVVAR_PROGRAM_DATA)) {
					File providerLoc = new File(env.get(ENVVAR_PROGRAM_DATA));
					File candidate = new File(providerLoc, origName);
					if (candidate.exists())
						return candidate;
					if (candidate.mkdirs()) {
						candidate.delete();
						return candidate;
					}
				} else if (env.containsKey(ENVVAR_APPLICATION_DATA)) {
					File providerLoc = new File(env.get(ENVVAR_APPLICATION_DATA));
					// A Roaming application data folder is swapped for its sibling Local. For
					// example, AppData\Roaming becomes AppData\Local.
					if (providerLoc.getName().equalsIgnoreCase("Roaming")) {
						providerLoc = new File(providerLoc.getParentFile(),
								"Local");
					}
					File candidate = new File(providerLoc, origName);
					if (candidate.exists())
						return candidate;
					if (candidate.mkdirs()) {
						candidate.delete();
						return candidate;
					}
				}
			} else {
				if (env.containsKey(ENVVAR_PROGRAM_FILES)) {
					File candidate = new File(env.get(ENVVAR_PROGRAM_FILES),
							origName);
					if (candidate.exists())
						return candidate;
					if (candidate.mkdirs()) {
						candidate.delete();
						return candidate;
					}
				}
			}
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			// On macOS, /Applications is used only if it exists and is writable. Otherwise the
			// result is Applications under the user home, returned without any probe.
			File providerLoc = new File("/Applications");
			if (providerLoc.exists() && providerLoc.canWrite()) {
				File candidate = new File(providerLoc, origName);
				if (candidate.exists())
					return candidate;
				if (candidate.mkdirs()) {
					candidate.delete();
					return candidate;
				}
			}
			File home = new File(OSServices.getUserHome(), "Applications");
			return new File(home, origName);
		}
		// Reached for any other OS, and for any Windows branch whose probe did not return.
		return new File(OSServices.getUserHome(), origName);
	}

	@Override
	protected void createExtraControls(Composite parent) {
		// The message area spans both columns of the parent grid and fills the remaining space.
		body = new TransComposite("messagesstack", branding, parent,
				branding.isFlatTheme());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		GridLayout layout = new GridLayout(1, false);
		body.setLayout(layout);
		body.setLayoutData(gd);

		stack = new TransComposite("messagesstack", branding, body,
				branding.isFlatTheme());
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stack.setLayoutData(gd);
		// All three message controls share this stack. The empty control starts on top until
		// validate picks another.
		stack.setLayout(stackLayout = new StackLayout());
		warningControl = createWarningControl(stack);
		errorControl = createErrorControl(stack);
		emptyControl = createEmptyControl(stack);
		stackLayout.topControl = emptyControl;
		stack.layout(true, true);

	}

	/**
	 * Holds a single blank label spanning both columns of the two-column grid from createControl.
	 */
	private TransComposite createEmptyControl(TransComposite stack) {
		TransComposite control = createControl(stack, "empty");
		TransLabel label = getToolkit().createDirectLabel(control, "",
				branding.isFlatTheme());
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 2, 1));
		return control;
	}

	private TransComposite createWarningControl(TransComposite parent) {
		TransComposite control = createControl(parent, "warning");

		IImagesContext imagesContext = getContextProvider()
				.getContext(IImagesContext.class);

		// The left column shows the configured warning image, and the right column holds the label
		// whose text validate sets.
		TransLabel imageLabel = getToolkit().createDirectLabel(control,
				imagesContext.get(DirectorySelectionKeys.DIRECTORY_WARNING_IMAGE),
				branding.isFlatTheme());
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));

		warningLabel = getToolkit().createDirectLabel(control, "",
				branding.isFlatTheme());
		warningLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				true));
		warningLabel.setText("");
		return control;
	}

	private TransComposite createErrorControl(TransComposite parent) {
		TransComposite control = createControl(parent, "error");

		IImagesContext imagesContext = getContextProvider()
				.getContext(IImagesContext.class);

		// Same layout as the warning control, with the configured error image and errorLabel.
		TransLabel imageLabel = getToolkit().createDirectLabel(control,
				imagesContext.get(DirectorySelectionKeys.DIRECTORY_ERROR_IMAGE),
				branding.isFlatTheme());
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));

		errorLabel = getToolkit().createDirectLabel(control, "",
				branding.isFlatTheme());
		errorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
		errorLabel.setText("");
		return control;
	}

	/**
	 * Builds a two-column grid composite with all margins zero except a bottom margin, and 10
	 * pixels of spacing between cells.
	 */
	private TransComposite createControl(TransComposite parent, String id) {
		TransComposite composite = new TransComposite(id, branding, parent,
				branding.isFlatTheme());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		// This overrides the zero marginBottom set above, leaving 40 pixels below each message
		// control.
		layout.marginBottom = 40;
		composite.setLayout(layout);

		return composite;
	}
}
