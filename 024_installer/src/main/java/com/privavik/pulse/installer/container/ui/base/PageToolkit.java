package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Makes the widgets of the installer's pages with the shell's branding, their texts and images
 * read through the page's context provider ("localized": by key; "direct": as given).
 */
public class PageToolkit {

	private final IScopedContextProvider context;

	public PageToolkit(IScopedContextProvider context) {
		this.context = context;
	}

	public IShellBrandingContext getBranding() {
		return context.getContext(IShellBrandingContext.class);
	}

	private IConfigurationContext getConfiguration() {
		return context.getContext(IConfigurationContext.class);
	}

	private Image getImage(ImageKey key) {
		if (key == null)
			return null;
		return context.getContext(IImagesContext.class).getBoundTo(context).get(key);
	}

	private String getText(TextKey key) {
		if (key == null)
			return null;
		return getConfiguration().get(key);
	}

	/**
	 * The label of the key's text, or null (and no label) when the text is null or empty.
	 */
	public TransLabel createLocalizedMessageLabel(Composite parent, TextKey key) {
		return createLocalizedMessageLabel(parent, key, getBranding().isFlatTheme());
	}

	public TransLabel createLocalizedMessageLabel(Composite parent, TextKey key, boolean flatTheme) {
		String text = getText(key);
		if (text == null || text.length() == 0)
			return null;
		return createDirectLabel(parent, text, flatTheme);
	}

	public TransLabel createDirectLabel(Composite parent, String text) {
		return createDirectLabel(parent, text, getBranding().isFlatTheme());
	}

	public TransLabel createDirectLabel(Composite parent, String text, boolean flatTheme) {
		TransLabel label = new TransLabel(getBranding(), parent, flatTheme);
		label.setText(text == null ? "" : text);
		return label;
	}

	/**
	 * A label of the text in the font, which stays the caller's.
	 */
	public TransLabel createDirectLabel(Composite parent, Font font, String text) {
		TransLabel label = createDirectLabel(parent, text);
		label.setFont(font);
		return label;
	}

	public TransLabel createDirectLabel(Composite parent, Image image, boolean flatTheme) {
		TransLabel label = new TransLabel(getBranding(), parent, flatTheme);
		label.setImage(image);
		return label;
	}

	public TransLabel createLocalizedImageLabel(Composite parent, ImageKey key) {
		return createLocalizedImageLabel(parent, key, getBranding().isFlatTheme());
	}

	public TransLabel createLocalizedImageLabel(Composite parent, ImageKey key, boolean flatTheme) {
		return createDirectLabel(parent, getImage(key), flatTheme);
	}

	/**
	 * The checkbox labelled with the key's text, or null (and no checkbox) when the text is null or
	 * empty.
	 */
	public TransCheckbox createLocalizedCheckbox(String id, Composite parent, TextKey key) {
		return createLocalizedCheckbox(id, parent, key, getBranding().isFlatTheme());
	}

	public TransCheckbox createLocalizedCheckbox(String id, Composite parent, TextKey key,
			boolean flatTheme) {
		String text = getText(key);
		if (text == null || text.length() == 0)
			return null;
		TransCheckbox checkbox = new TransCheckbox(id, getBranding(), parent, flatTheme);
		checkbox.setText(text);
		return checkbox;
	}

	public TransNotification createDirectNotification(String id, Composite parent) {
		return createDirectNotification(id, parent, getBranding().isFlatTheme());
	}

	public TransNotification createDirectNotification(String id, Composite parent, boolean flatTheme) {
		return new TransNotification(id, getBranding(), parent, flatTheme);
	}

	/**
	 * A notification showing the keys' image and message, with a button of the button image and
	 * tooltip that runs the runnable when either is given.
	 */
	public TransNotification createLocalizedNotification(String id, Composite parent, ImageKey image,
			TextKey message, ImageKey buttonImage, TextKey buttonToolTip, Runnable runnable) {
		return createLocalizedNotification(id, parent, image, message, buttonImage, buttonToolTip,
				runnable, getBranding().isFlatTheme());
	}

	public TransNotification createLocalizedNotification(String id, Composite parent, ImageKey image,
			TextKey message, ImageKey buttonImage, TextKey buttonToolTip, Runnable runnable,
			boolean flatTheme) {
		TransNotification notification = createDirectNotification(id, parent, flatTheme);
		notification.show(getImage(image), getText(message), getImage(buttonImage),
				getText(buttonToolTip), runnable);
		return notification;
	}

	public Text createDirectText(Composite parent, String text, int style) {
		Text result = new Text(parent, style);
		result.setText(text == null ? "" : text);
		adaptFont(result);
		return result;
	}

	public ProgressBar createProgressBar(Composite parent) {
		return new ProgressBar(parent, SWT.HORIZONTAL | SWT.SMOOTH);
	}

	/**
	 * The width a page's contents have: the content area less the margins the contents keep on
	 * either side.
	 */
	public int getMaximumContentsWidth() {
		IShellBrandingContext branding = getBranding();
		Rectangle bounds = branding.getContentBounds();
		return bounds.width - 2 * branding.getCommonIndent();
	}

	/**
	 * Makes the control (a wrapping label, usually) as wide as the page's contents, so it wraps
	 * there; its GridData, made when it has none, is returned for further settings.
	 */
	public GridData adjustForFullWidth(Control control) {
		GridData data = control.getLayoutData() instanceof GridData ? (GridData) control.getLayoutData()
				: new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = getMaximumContentsWidth();
		control.setLayoutData(data);
		return data;
	}

	/**
	 * Gives the control the installer window's font.
	 */
	public void adaptFont(Control control) {
		control.setFont(control.getShell().getFont());
	}

	/**
	 * The control's font in bold, disposed with the control.
	 */
	public void makeBold(Control control) {
		FontData[] data = control.getFont().getFontData();
		for (FontData fontData : data) {
			fontData.setStyle(fontData.getStyle() | SWT.BOLD);
		}
		final Font bold = new Font(control.getDisplay(), data);
		control.setFont(bold);
		control.addDisposeListener(e -> bold.dispose());
		control.redraw();
	}

	/**
	 * An error dialog of the keys' title and message, the message's {0}, {1}... replaced by the
	 * arguments.
	 */
	public void openErrorDialog(Shell shell, TextKey title, TextKey message, Object... arguments) {
		String text = getText(message);
		MessageDialog.openError(shell, getText(title),
				text == null ? "" : MessageFormat.format(text, arguments));
	}
}
