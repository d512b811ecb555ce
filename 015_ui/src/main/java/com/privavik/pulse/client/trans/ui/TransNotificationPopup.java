/*
 * Shows a borderless, non-focusable notification shell with an optional image, a bold title, a
 * message (a plain label or clickable link text) and a row of hyperlink actions, placed at the
 * bottom-right of the parent shell or of the primary screen. JFace's Window drives the flow: the
 * constructor allocates colors, createContents lays out image, title, message and links in a
 * two-column grid, and constrainShellSize then paints a bordered background image, positions the
 * popup and starts following the parent's moves and resizes. Clicking a link stores its index as
 * the return code and its label as selectedLink, then disposes the shell; closing the shell any
 * other way yields -1. Disposing the shell frees the colors, font and background image and
 * detaches from the parent.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ui.internal.Activator;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;

import java.lang.reflect.Field;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Also acts as the branding provider for its own Trans widgets by forwarding the indent, radio and
 * checkbox images to the dialog branding's parent branding.
 */
public class TransNotificationPopup extends Window implements
		ITransBrandingProvider {

	/**
	 * Image type codes handed unchanged to branding.getMessageDialogImage; each static helper
	 * picks one for its dialog kind.
	 */
	public static final int NONE = 0;

	public static final int ERROR = 1;

	public static final int INFORMATION = 2;

	public static final int QUESTION = 3;

	public static final int WARNING = 4;

	public static final int CONFIRM = 5;

	public static final int QUESTION_WITH_CANCEL = 6;

	/**
	 * Labels of the action links, where clicking link i makes i the return code; when null, no
	 * link row is built.
	 */
	protected String[] linkLabels;

	protected TransHyperlink[] links;

	protected String title;

	protected Image image = null;

	protected String message;

	protected ITransDialogBrandingProvider branding;

	protected TransLabel imageLabel;

	protected TransLabel titleLabel;

	protected TransLabel messageLabel;

	protected Link messageLink;

	protected Image backgroundImage;

	protected Color white;

	protected Color lightBlue;

	protected Color black;

	protected Color red;

	protected Font boldFont;

	/**
	 * Created in constrainShellSize only when a parent shell exists, and removed from that parent
	 * again in dispose.
	 */
	private ParentShellListener parentShellListener;

	/**
	 * When true and there are at least two links, the link row fills its width and the last link
	 * is pushed to the right edge, away from the others.
	 */
	private boolean splitLastAction;

	protected IPopupButtonListener buttonListener;

	/**
	 * Label of the last link whose index became the return code; null until one is clicked.
	 */
	private String selectedLink;

	public TransNotificationPopup(ITransDialogBrandingProvider branding,
			Shell parent, String title, String message, int imageType,
			String[] linkLabels) {
		// The image is resolved from the branding here, so the image type itself is not stored.
		this(branding, parent, title, message, branding
				.getMessageDialogImage(imageType), linkLabels);
	}

	public TransNotificationPopup(ITransDialogBrandingProvider branding,
			Shell parent, String title, String message, Image image,
			String[] linkLabels) {
		super(parent);

		this.branding = branding;
		this.title = title;
		this.message = message;
		this.image = image;
		this.linkLabels = linkLabels;

		// All four colors are owned by this popup and freed in dispose; lightBlue comes from the
		// branding and paints the whole background.
		Display display = Display.getCurrent();
		white = new Color(display, 255, 255, 255);
		lightBlue = new Color(display, branding.getContentsBackground());
		black = new Color(display, 0, 0, 0);
		red = new Color(display, 255, 0, 0);

		// Makes open() run the event loop until the shell is disposed and then return the return
		// code.
		setBlockOnOpen(true);
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Ties resource cleanup to the shell's lifetime, so every way of closing the popup frees
		// the colors, font and background image.
		newShell.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		if (title != null) {
			newShell.setText(title);
		}
	}

	protected int getShellStyle() {
		// A tool window without trim that takes no focus, so a notification does not pull the
		// keyboard away from the active window.
		return SWT.NO_FOCUS | SWT.NO_TRIM | SWT.TOOL;
	}

	/**
	 * Two columns: the image in the first, the title and message in the second, with the
	 * branding's common indent on all four sides.
	 */
	private GridLayout createGridLayout() {
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = getCommonIndent();
		gridLayout.marginLeft = getCommonIndent();
		gridLayout.marginRight = getCommonIndent();
		gridLayout.marginTop = getCommonIndent();
		gridLayout.horizontalSpacing = 5;
		gridLayout.verticalSpacing = 5;
		return gridLayout;
	}

	protected void createHyperlinks(Composite parent) {
		// createLinks gives the container one column per label, so these links lie side by side.
		links = new TransHyperlink[linkLabels.length];
		for (int i = 0; i < linkLabels.length; i++) {
			String linkLabel = linkLabels[i];
			links[i] = createTransHyperlink(parent, i, linkLabel);
		}

		if (splitLastAction && links.length > 1) {
			// Grabbing the spare width and aligning to END moves only the last link to the far
			// right.
			links[links.length - 1]
					.setLayoutData(new GridData(SWT.END, SWT.CENTER, true,
							false));
		}
	}

	protected TransHyperlink createTransHyperlink(Composite parent,
			final int index, final String linkLabel) {
		// The widget key is the prefix plus the label, so a link labelled OK gets the key link.OK.
		TransHyperlink link = new TransHyperlink("link." + linkLabel, this,
				parent);
		link.setText(linkLabel);
		link.addSelectionListener(new SelectionAdapter() {
			// The listener sees the index before the return code is set; disposing the shell then
			// ends the blocking event loop in open().
			public void widgetSelected(SelectionEvent e) {
				if (buttonListener != null)
					buttonListener.clicked(index);
				setReturnCode(index);
				getShell().dispose();
			}
		});
		return link;
	}

	protected Control createContents(Composite parent) {
		// Double buffering keeps the painting over the background image from flickering.
		TransComposite composite = new TransComposite("contents", this, parent,
				SWT.DOUBLE_BUFFERED);
		composite.setLayout(createGridLayout());
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setupPopupWidthHint(layoutData);
		composite.setLayoutData(layoutData);

		createPopupContents(composite);
		return composite;
	}

	/**
	 * The width is 280 scaled to the shell font, plus the image width and 6 px for the gap; with a
	 * scale factor of 1 and a 32 px image that is 318.
	 */
	protected void setupPopupWidthHint(GridData gridData) {
		int imageWidth = 0;
		if (image != null) {
			imageWidth = image.getBounds().width + 6;
		}

		gridData.widthHint = dpiRatioWidth(280) + imageWidth;
	}

	/**
	 * Subclasses override this to insert rows between the message and the links; the call order
	 * decides where each row lands in the grid.
	 */
	public void createPopupContents(TransComposite mainComposite) {
		createImageAndMessage(mainComposite);
		createLinks(mainComposite);
	}

	public void createLinks(TransComposite mainComposite) {
		if (linkLabels != null) {
			TransComposite linksComposite = new TransComposite("links", this,
					mainComposite);
			// One column per label, so all links share a single row.
			GridLayout gridLayout = new GridLayout(linkLabels.length, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.horizontalSpacing = 12;

			linksComposite.setLayout(gridLayout);

			// Spans both grid columns. With splitLastAction the row fills the width so the last
			// link can reach the right edge; otherwise the row is right-aligned.
			GridData layoutData = new GridData(
					splitLastAction ? SWT.FILL : SWT.END, SWT.CENTER, false,
					false, 2, 1);
			layoutData.verticalIndent = 3;
			// Reads imageLabel, so createImageAndMessage must run first; the indent of the image
			// width plus 5 lines the first link up with the title and message column.
			if (imageLabel != null && splitLastAction) {
				layoutData.horizontalIndent = imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 5;
			}
			linksComposite.setLayoutData(layoutData);

			createHyperlinks(linksComposite);
		}
	}

	/**
	 * The image spans the title and message rows; override this when extra rows should also sit
	 * beside it.
	 */
	protected int getImageVerticalSpan() {
		return 2;
	}

	public void createImageAndMessage(TransComposite mainComposite) {
		// Reads the image through getImage rather than the field, so a subclass overriding
		// getImage changes what is shown.
		Image image = getImage();
		if (image != null) {
			imageLabel = new TransLabel(this, mainComposite);
			imageLabel.setImage(image);
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
					true, 1, getImageVerticalSpan());
			imageLabel.setLayoutData(gridData);
		}

		if (title != null) {
			titleLabel = new TransLabel(this, mainComposite);
			titleLabel.setText(title);
			// Without an image the title takes both columns, so the first column is not left
			// empty.
			GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true,
					true, image != null ? 1 : 2, 1);
			titleLabel.setLayoutData(layoutData);

			// A bold font one point larger than the label's current font; it is owned here and
			// freed in dispose.
			FontData currentFont = titleLabel.getFont().getFontData()[0];
			boldFont = new Font(Display.getCurrent(), currentFont.getName(),
					currentFont.getHeight() + 1, SWT.BOLD);
			titleLabel.setFont(boldFont);

			titleLabel.addDisposeListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					dispose();
				}
			});
		}

		// Text containing <a> or <a href is checked after lowercasing, so <A HREF also matches;
		// such text becomes an SWT Link whose anchors open in the browser, and any other text gets
		// a plain label.
		if (message != null
				&& (message.toLowerCase().contains("<a>") || message
						.toLowerCase().contains("<a href"))) {
			messageLink = new Link(mainComposite, SWT.WRAP);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true,
					image != null ? 1 : 2, 1);
			messageLink.setLayoutData(layoutData);
			messageLink.setBackground(lightBlue);
			messageLink.addListener(SWT.Selection,
					new MessageLinkSelectionListener());
			messageLink.setText(message);

				// keep the link widget from taking focus
				try {
					// Reflection on a private field of the platform Link widget; if the field is
					// absent or cannot be set, the error is logged and the link keeps its default
					// focus behavior.
					Field field = messageLink.getClass().getDeclaredField(
							"focusIndex");
					if (field != null) {
						field.setAccessible(true);
						field.setInt(messageLink, -1);
					}
				} catch (Throwable t) {
					log(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							"Unable to avoid getting focus for Notification hyperlink.", t)); //$NON-NLS-1$
				}

				// widen the line spacing of the link text on Mac
				if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
					// Reads the Link's private TextLayout to set 5 px line spacing; any failure is
					// ignored and the popup still opens.
					try {
						Field field = messageLink.getClass().getDeclaredField("layout"); //$NON-NLS-1$
						field.setAccessible(true);
						TextLayout layout = (TextLayout) field.get(messageLink);
						layout.setSpacing(5);
					} catch (Exception e) {
					}
				}
		} else if (message != null) {
			messageLabel = new TransLabel(this, mainComposite);

			messageLabel.setText(message);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true,
					true, image != null ? 1 : 2, 1);
			messageLabel.setLayoutData(layoutData);
		}
	}

	/**
	 * Updates whichever message widget was built, so it can be called before or after the contents
	 * exist; the widget kind is fixed at creation, so new text never switches between label and
	 * link.
	 */
	public void setMessage(String value) {
		this.message = value;
		if (messageLink != null) {
			messageLink.setText(value);
		}
		if (messageLabel != null) {
			messageLabel.setText(value);
		}
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Runs when the shell or the title label is disposed. It releases the colors created in the
	 * constructor, the bold title font and the background image. It also detaches from the parent
	 * shell so moving the parent no longer repositions a dead popup.
	 */
	protected void dispose() {
		if (boldFont != null) {
			boldFont.dispose();
		}
		if (backgroundImage != null) {
			backgroundImage.dispose();
		}
		red.dispose();
		white.dispose();
		lightBlue.dispose();
		black.dispose();
		if (getParentShell() != null) {
			getParentShell().removeControlListener(parentShellListener);
			getParentShell().removeDisposeListener(parentShellListener);
		}
	}

	protected TransLabel getImageLabel() {
		return imageLabel;
	}

	/**
	 * Returns null for an out-of-range index or before the links are created.
	 */
	protected TransHyperlink getHyperlink(int index) {
		if (links == null || index < 0 || index >= links.length) {
			return null;
		}
		return links[index];
	}

	/**
	 * JFace's handleShellCloseEvent sets the CANCEL code, which the setReturnCode override would
	 * turn into the label at index 1; saving and restoring selectedLink undoes that, and -1 marks
	 * a close without a link.
	 */
	protected void handleShellCloseEvent() {
		String previousLink = selectedLink;
		super.handleShellCloseEvent();
		selectedLink = previousLink;
		setReturnCode(-1);
	}

	/**
	 * Runs after the contents are created and sized, so the shell bounds used for the background
	 * image and the placement are already final.
	 */
	protected void constrainShellSize() {
		super.constrainShellSize();
		backgroundImage = createBackgroundImage();
		positionPopup();
		if (getParentShell() != null) {
			parentShellListener = new ParentShellListener();
			getParentShell().addControlListener(parentShellListener);
			getParentShell().addDisposeListener(parentShellListener);
		}
	}

	public void positionPopup() {
		Shell shell = getShell();
		// A registered positioning service takes precedence; otherwise the popup goes to a
		// bottom-right corner.
		ITransPopupPositioningProvider positioningProvider = Activator
				.getService(ITransPopupPositioningProvider.class);
		Shell parentShell = getParentShell();
		if (positioningProvider == null) {

			if (parentShell == null || !parentShell.isVisible()) {
				// bottom-right corner of the primary client area
				Rectangle screenRect = getPrimaryClientArea();
				Point popupSize = shell.getSize();
				// 10 px from the right and 8 px from the bottom; an area of 1920x1040 at 0,0 and a
				// 300x100 popup give 1610, 932.
				int x = screenRect.x + screenRect.width - popupSize.x - 10;
				int y = screenRect.y + screenRect.height - popupSize.y - 8;
				shell.setLocation(x, y);
			} else {
				// bottom-right corner of the parent shell
				Rectangle parentRect = parentShell.getBounds();
				// Half the gap between outer and client width is taken as one border; for width
				// 1000 and client 984 that is 8, the offset becomes 38, and the popup ends 18 px
				// from the parent's right edge and 46 px above its bottom.
				int parentBorderColum = (parentShell.getBounds().width - parentShell
						.getClientArea().width) / 2;
				int offset = 30 + parentBorderColum;

				Point popupSize = shell.getSize();
				shell.setLocation(parentRect.x + parentRect.width - popupSize.x
						- 10 - parentBorderColum, parentRect.y
						+ parentRect.height - popupSize.y - 8 - offset);

			}
		} else {
			shell.setLocation(positioningProvider.getPopupLocation(
					shell.getSize(), parentShell));
		}

	}

	/**
	 * Fills the whole shell with the branding background and draws two frames, a translucent black
	 * outer border and a fainter white one inside it. The image is both set on the shell and
	 * returned into the field, because SWT does not dispose images it is given; dispose releases
	 * it.
	 */
	protected Image createBackgroundImage() {
		Rectangle rect = getShell().getBounds();
		Image backgroundImage = new Image(getShell().getDisplay(), rect.width,
				rect.height);
		GC gc = new GC(backgroundImage);
		try {
			gc.setAlpha(255);
			gc.setBackground(lightBlue);
			gc.fillRectangle(0, 0, rect.width, rect.height);

			gc.setAlpha(120);
			gc.setForeground(black);

			// Subtracting 1 keeps the stroke inside the image; the inner frame subtracts 3 to sit
			// one pixel inside the outer one.
			gc.drawRectangle(0, 0, rect.width - 1, rect.height - 1);

			gc.setAlpha(90);
			gc.setForeground(white);

			gc.drawRectangle(1, 1, rect.width - 3, rect.height - 3);

		} finally {
			gc.dispose();
		}

		getShell().setBackgroundImage(backgroundImage);

		return backgroundImage;
	}

	/**
	 * Falls back to the whole display's client area when no primary monitor is reported.
	 */
	private Rectangle getPrimaryClientArea() {
		Monitor primary = getShell().getDisplay().getPrimaryMonitor();
		Rectangle screenRect = primary != null ? primary.getClientArea()
				: getShell().getDisplay().getClientArea();
		return screenRect;
	}

	public Image getImage() {
		return image;
	}

	public int getCommonIndent() {
		return branding.getParentBranding().getCommonIndent();
	}

	public Image getRadioButtonImage(boolean selected, boolean enabled) {
		return branding.getParentBranding().getRadioButtonImage(selected, enabled);
	}

	public Image getCheckboxImage(boolean selected, boolean enabled) {
		return branding.getParentBranding().getCheckboxImage(selected, enabled);
	}

	/**
	 * Each helper builds a popup and opens it with blocking on, so it returns only after the shell
	 * is disposed, with the clicked link index or -1; the single-link helpers discard that code.
	 */
	public static int openConfirm(ITransDialogBrandingProvider branding,
			Shell parent, String dialogTitle, String message,
			String[] linkLabels) {
		return open(branding, CONFIRM, parent, dialogTitle, message, 0,
				linkLabels);
	}

	public static int openQuestion(ITransDialogBrandingProvider branding,
			Shell parent, String dialogTitle, String message,
			String[] linkLabels) {
		return open(branding, QUESTION, parent, dialogTitle, message, 0,
				linkLabels);
	}

	public static void openError(ITransDialogBrandingProvider branding,
			Shell parent, String dialogTitle, String message, String linkLabel) {
		open(branding, ERROR, parent, dialogTitle, message, 0,
				new String[] { linkLabel });
	}

	public static void openWarning(ITransDialogBrandingProvider branding,
			Shell parent, String dialogTitle, String message, String linkLabel) {
		open(branding, WARNING, parent, dialogTitle, message, 0,
				new String[] { linkLabel });
	}

	public static void openInformation(ITransDialogBrandingProvider branding,
			Shell parent, String dialogTitle, String message, String linkLabel) {
		open(branding, INFORMATION, parent, dialogTitle, message, 0,
				new String[] { linkLabel });
	}

	public static int open(ITransDialogBrandingProvider branding,
			int imageType, Shell parent, String dialogTitle, String message,
			int imageIndent, String[] linkLabels) {
		return new TransNotificationPopup(branding, parent, dialogTitle,
				message, imageType, linkLabels).open();
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setSplitLastAction(boolean splitLastAction) {
		this.splitLastAction = splitLastAction;
	}

	/**
	 * Keeps the popup pinned to the parent: every move or resize re-runs positionPopup, and
	 * disposing the parent disposes the popup, with any error from that swallowed.
	 */
	private final class ParentShellListener implements ControlListener,
			DisposeListener {
		public void controlResized(ControlEvent e) {
			positionPopup();
		}

		public void controlMoved(ControlEvent e) {
			positionPopup();
		}

		public void widgetDisposed(DisposeEvent e) {
			try {
				getShell().dispose();
			} catch (Throwable t) {
			}
		}
	}

	public void setButtonListener(IPopupButtonListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	/**
	 * Scales a width to the current shell font by the ratio of the sample string's measured width
	 * to 98; a sample measuring 196 px turns 280 into 560. Advanced drawing is requested for
	 * antialiasing, and if that fails the text is measured without it.
	 */
	protected int dpiRatioWidth(int width) {
		final String sampleString = "aAbBcCwWxXyYzZ"; //$NON-NLS-1$
		final int luanaReferenceWidth = 98;
		GC gc = new GC(getShell());
		try {
			gc.setFont(getShell().getFont());

			try {
				gc.setAdvanced(true);
				gc.setTextAntialias(SWT.ON);
			} catch (Exception e) {
			}

			Point p = gc.textExtent(sampleString);
			return (int) (((double) width * p.x) / luanaReferenceWidth);
		} finally {
			gc.dispose();
		}
	}

	@Override
	protected void setReturnCode(int code) {
		// Records the label for any in-range code before storing the code; an out-of-range code
		// such as -1 leaves selectedLink unchanged.
		if (linkLabels != null && code >= 0 && code < linkLabels.length) {
			selectedLink = linkLabels[code];
		}
		super.setReturnCode(code);
	}

	public String getSelectedLink() {
		return selectedLink;
	}

	/**
	 * Opens the anchor's target, delivered in event.text, as a URL; a malformed URL or a failure
	 * to open is logged instead of thrown.
	 */
	private final class MessageLinkSelectionListener implements Listener {
		public void handleEvent(Event event) {
			try {
				BrowserServices.openURL(new URL(event.text));
			} catch (Exception e2) {
				log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
						"Unable to open " + event.text, e2)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Writes to the platform log of the bundle identified by the plugin id.
	 */
	private void log(IStatus status) {
		Platform.getLog(Platform.getBundle(Activator.PLUGIN_ID)).log(status);
	}

}
