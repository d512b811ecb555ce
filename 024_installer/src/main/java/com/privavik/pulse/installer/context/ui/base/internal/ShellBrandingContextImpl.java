/*
 * Supplies the installer window's branding: its title, icons, button texts, colors, layout
 * rectangles and the background, checkbox, radio and logo images. Values come from the
 * configuration and images contexts, which are looked up through contextProvider on each call.
 * Images that are resolved once are stored in the shared data object under string keys, so later
 * calls return the same instance. The background image gets a semi-transparent text watermark
 * unless the runtime content control is registered and not expired. For the flat layout, the
 * button and steps rectangles are derived from the content and background bounds.
 */
package com.privavik.pulse.installer.context.ui.base.internal;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.container.ui.base.ContainerBrandingKeys;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MContentControl;
import com.privavik.pulse.installer.model.MContentControlType;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse2.common.util.OSServices;

import java.util.Random;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

@ContextConsumer(IInstallerInstanceContext.class)
public class ShellBrandingContextImpl extends TypedContext implements
		IShellBrandingContext {
	private static final String BACKGROUND_IMAGE = "background_image";
	private static final String ALTERNATE_BACKGROUND_IMAGE = "alternate_background_image";
	private static final String CHECKBOX_PREFIX = "checkbox_";
	private static final String RADIO_PREFIX = "radio_";
	private static final String LOGO_IMAGE = "logo_image";
	private static final int FLAT_STEPS_WIDTH = 140;
	/**
	 * Static, so it is shared by every instance. watermarkImage clears it when setAdvanced throws,
	 * and from then on it skips anti-aliasing and alpha.
	 */
	protected static boolean useAdvanced;

	static {
		// Off Windows, advanced drawing is always tried; on Windows it is tried only when
		// OSServices reports Vista or later.
		if (!"win32".equals(Platform.getOS())) {
			useAdvanced = true;
		} else {
			useAdvanced = OSServices.isWindowsVistaOrLater();
		}
	}

	@Override
	public void init(IScopedContextProvider provider, IInstallerContextData data)
			throws TypedContextInitException {
		super.init(provider, data);
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getInstallerTitle() {
		return getConfig().get(ShellBrandingKeys.TITLE);
	}

	public Image getBackgroundImage() {
		// An alternate image set through setAlternateBackgroundImages wins.
		// getOriginalBackgroundImage still runs first, so the watermarked original is built and
		// cached either way.
		Image data = (Image) this.data.getData(ALTERNATE_BACKGROUND_IMAGE);
		Image originalBackgroundImage = getOriginalBackgroundImage();
		return data != null ? data : originalBackgroundImage;
	}

	/**
	 * Draws straight onto the given image and returns that same instance. It returns the image
	 * untouched if the display is disposed or the image is null or disposed.
	 */
	private Image watermarkImage(String itext, Image image) {
		final Display display = Display.getDefault();
		if (display.isDisposed() || image == null || image.isDisposed()) {
			return image;
		}
		final GC gc = new GC(image);
		if (useAdvanced) {
			try {
				gc.setAdvanced(true);
			} catch (Exception e) {
				useAdvanced = false;
			}
		}
		if (useAdvanced)
			gc.setAntialias(SWT.ON);
		if (useAdvanced)
			gc.setTextAntialias(SWT.ON);
		int side_indent = 10;
		int shadow_width = 1;
		int shadow_height = 1;
		final Rectangle rect = image.getBounds();
		// Leaves a 10 px margin on each side plus 1 px for the shadow offset. For example, an
		// image 500 wide gives a text limit of 479.
		final Font font = fitFont(itext, rect.width
				- (side_indent * 2 + shadow_width), gc);
		// fitFont leaves the fitted font set on the GC, so these metrics describe the font the
		// text is drawn with.
		final FontMetrics fMetrics = gc.getFontMetrics();
		// Places the text near the vertical middle. For example, height 400, leading 2 and ascent
		// 20 give 200 - 22 + 10 = 188.
		int y = rect.height / 2 - (fMetrics.getLeading() + fMetrics.getAscent())
				+ (fMetrics.getAscent() / 2);
		// Adds a random upward shift of 0 to 9 px, so the text's position differs between calls.
		y -= new Random().nextInt(10);
		gc.setFont(font);
		if (useAdvanced)
			gc.setAlpha(32);
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		Point size = gc.textExtent(itext);
		// Centres the text horizontally using the measured width of the fitted font.
		int x = (rect.width - size.x) / 2;
		// shadow first, then the text itself on top
		gc.drawText(itext, x + shadow_width, y + shadow_height, true);
		if (useAdvanced)
			gc.setAlpha(96);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.drawText(itext, x, y, true);
		// This font was created by fitFont and is owned here, so it is disposed before the GC.
		font.dispose();
		gc.dispose();
		return image;
	}

	/**
	 * Takes a bold copy of the GC's font, then scales its point size so the text width fits
	 * maxLength, then steps down one point at a time until it fits. For example, limit 479, 9 pt
	 * and width 180 give 479 * 9 / 180 = 23 pt. Each replaced font is disposed only after its
	 * successor is set, and the returned font belongs to the caller.
	 */
	private Font fitFont(String text, int maxLength, GC gc) {
		Font font = getBoldFont(gc.getFont());
		gc.setFont(font);
		gc.getFontMetrics().getAverageCharWidth();
		Point size = gc.textExtent(text);
		int allowedFontLength = maxLength * getPoint(gc.getFont()) / size.x;
		gc.setFont(getScaledFont(gc.getFont(), allowedFontLength));
		font.dispose();
		size = gc.textExtent(text);
		while (size.x > maxLength) {
			font = gc.getFont();
			gc.setFont(getScaledFont(font, --allowedFontLength));
			font.dispose();
			size = gc.textExtent(text);
		}
		return gc.getFont();
	}

	private Font getBoldFont(Font source) {
		// Only the first FontData entry supplies the name and height.
		FontData data = source.getFontData()[0];
		return new Font(source.getDevice(), data.getName(), data.getHeight(),
				SWT.BOLD);
	}

	private int getPoint(Font font) {
		return font.getFontData()[0].getHeight();
	}

	/**
	 * Copies every FontData entry with the new height, keeping each name and style.
	 */
	private Font getScaledFont(Font source, int points) {
		FontData[] fontData = source.getFontData();
		FontData[] newdata = new FontData[fontData.length];
		for (int i = 0; i < fontData.length; i++) {
			newdata[i] = new FontData(fontData[i].getName(),
					points, fontData[i].getStyle());
		}
		return new Font(source.getDevice(), newdata);
	}

	/**
	 * When there are no runtime settings or no content control, this counts as not registered.
	 */
	private boolean isRegistered() {
		MContentControl contentControl = getContentControl();
		if (contentControl == null)
			return false;
		if (MContentControlType.REGISTERED == contentControl
				.getContentControlType())
			return true;
		return false;
	}

	private boolean isExpired() {
		MContentControl contentControl = getContentControl();
		if (contentControl == null)
			return false;
		return contentControl.isExpired();
	}

	/**
	 * Returns null when the installer instance has no runtime settings.
	 */
	private MContentControl getContentControl() {
		IInstallerInstanceContext instanceContext = contextProvider
				.getContext(IInstallerInstanceContext.class);
		MRuntimeSettings runtimeSettings = instanceContext.getInstallerInstance().getRuntimeSettings();
		if (runtimeSettings == null)
			return null;
		return runtimeSettings.getContentControl();
	}

	/**
	 * None of the icon getters cache their result in data; each call goes back to the images
	 * context.
	 */
	public Image getWindowIcon16() {
		return contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.SHELL_ICON_16);
	}

	public Image getWindowIcon32() {
		return contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.SHELL_ICON_32);
	}

	public Image getWindowIcon64() {
		return contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.SHELL_ICON_64);
	}

	public Image getWindowIcon128() {
		return contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.SHELL_ICON_128);
	}

	/**
	 * A non-flat theme uses the configured rectangle as is. A flat theme takes x and width from
	 * the content bounds. With no steps panel, the rectangle moves down 6 px and loses 6 px of
	 * height. Otherwise it runs from the bottom of the content area to the bottom of the
	 * background, for example content height 400 and background height 480 give y 400 and height
	 * 80.
	 */
	public Rectangle getButtonsBounds() {
		if (!isFlatTheme())
			return asRectangle(getConfig().get(ShellBrandingKeys.BUTTONS_BOUNDS));
		Rectangle bounds = asRectangle(getConfig().get(ShellBrandingKeys.BUTTONS_BOUNDS));
		bounds.x = getContentBounds().x;
		bounds.width = getContentBounds().width;
		if (getStepsBounds() == null || getStepsBounds().width <= 0) {
			int height = 6;
			return new Rectangle(bounds.x, bounds.y + height, bounds.width,
					bounds.height - height);
		}
		bounds.y = getContentBounds().height;
		bounds.height = getBackgroundBounds().height - getContentBounds().height;
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public Rectangle getContentBounds() {
		return asRectangle(getConfig().get(ShellBrandingKeys.CONTENT_BOUNDS));
	}

	/**
	 * For a flat installer the steps panel keeps its configured x but spans the full background
	 * height from y 0, with a fixed width of 140.
	 */
	public Rectangle getStepsBounds() {
		if (!isFlatInstaller())
			return asRectangle(getConfig().get(ShellBrandingKeys.STEPS_BOUNDS));
		Rectangle bounds = asRectangle(getConfig().get(ShellBrandingKeys.STEPS_BOUNDS));
		if (bounds == null)
			return null;
		bounds.y = 0;
		bounds.height = getBackgroundBounds().height;
		bounds.width = FLAT_STEPS_WIDTH;
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public Rectangle getBackgroundBounds() {
		return asRectangle(getConfig().get(ShellBrandingKeys.BACKGROUND_BOUNDS));
	}

	public Rectangle getWorkingIndicatorBounds() {
		return asRectangle(getConfig().get(ShellBrandingKeys.WORKING_INDICATOR_BOUNDS));
	}

	/**
	 * The array is read as x, y, width, height and must hold at least four values.
	 */
	private Rectangle asRectangle(int[] bounds) {
		if (bounds == null)
			return null;
		return new Rectangle(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public int getCommonIndent() {
		return getConfig().get(ShellBrandingKeys.COMMON_INDENT);
	}

	public int getTitleIndent() {
		return getConfig().get(ShellBrandingKeys.TITLE_INDENT);
	}

	public String getBackText() {
		return getConfig().get(ContainerBrandingKeys.BACK);
	}

	public String getCancelText() {
		return getConfig().get(ContainerBrandingKeys.CANCEL);
	}

	public String getForwardText() {
		return getConfig().get(ContainerBrandingKeys.FORWARD);
	}

	private IConfigurationContext getConfig() {
		return contextProvider.getContext(IConfigurationContext.class);
	}

	/**
	 * The value must be "red,green,blue", for example "255,128,0". Any other number of parts logs
	 * a warning and returns null. The parts are parsed as they are, so spaces around a number make
	 * Integer.parseInt throw. Each call creates a new Color on the current display.
	 */
	public Color getButtonsBackgroundColor() {
		String buttonsBackground = getConfig().get(ShellBrandingKeys.BUTTONS_BACKGROUND_COLOR);
		if (buttonsBackground == null)
			return null;
		String[] colors = buttonsBackground.split(",");
		if (colors.length != 3) {
			InstallLog.sequence().log(
					Level.WARNING,
					"shell.buttons.background.color must be specified as <red>,<green>,<blue> but is specified as "
							+ buttonsBackground);
			return null;
		}
		return new Color(Display.getCurrent(), Integer.parseInt(colors[0]),
				Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	}

	public Color getButtonsForegroundColor() {
		String buttonsForeground = getConfig().get(ShellBrandingKeys.BUTTONS_FOREGROUND_COLOR);
		if (buttonsForeground == null)
			return null;
		String[] colors = buttonsForeground.split(",");
		if (colors.length != 3) {
			InstallLog
					.sequence()
					.log(Level.WARNING,
							"shell.buttons.foreground.color must be specified as <red>,<green>,<blue> but is specified as "
									+ buttonsForeground);
			return null;
		}
		return new Color(Display.getCurrent(), Integer.parseInt(colors[0]),
				Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	}

	/**
	 * Computed once and then served from data. The first call fetches the configured background
	 * and may watermark it in place.
	 */
	public Image getOriginalBackgroundImage() {
		Image data = (Image) this.data.getData(BACKGROUND_IMAGE);
		if (data != null)
			return data;
		Image image = contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.BACKGROUND);
		// A registered control adds the watermark only when it is expired. In every other case the
		// trial watermark is drawn.
		if (isRegistered()) {
			if (isExpired()) {
				image = watermarkImage("Expired Installer", image);
			}
		} else {
			// The built-in text is replaced only when the content control supplies trial text that
			// is not blank after trimming.
			String trialText = "OneInstall Trial";
			if (getContentControl().getTrialText() != null
					&& !"".equals(getContentControl().getTrialText().trim()))
				trialText = getContentControl().getTrialText();
			image = watermarkImage(trialText, image);
		}
		data = image;
		this.data.setData(BACKGROUND_IMAGE, data);
		return data;
	}

	public void setAlternateBackgroundImages(Image altImage) {
		data.setData(ALTERNATE_BACKGROUND_IMAGE, altImage);
	}

	public Image getAlternateBackgroundImage() {
		return (Image) data.getData(ALTERNATE_BACKGROUND_IMAGE);
	}

	public Image getCheckboxImage(boolean active, boolean focus) {
		// The cache key encodes both flags, for example "checkbox_true_false". A null image is not
		// kept, because the null check treats it as a cache miss and fetches again.
		String key = CHECKBOX_PREFIX + active + "_" + focus;
		Object data = this.data.getData(key);
		if (data != null)
			return (Image) data;
		ImageKey imageKey;
		if (active && focus) {
			imageKey = ShellBrandingKeys.CHECKBOX_CHECKED_FOCUS;
		} else if (active && !focus) {
			imageKey = ShellBrandingKeys.CHECKBOX_CHECKED_INACTIVE;
		} else if (!active && focus) {
			imageKey = ShellBrandingKeys.CHECKBOX_UNCHECKED_FOCUS;
		} else {
			imageKey = ShellBrandingKeys.CHECKBOX_UNCHECKED_INACTIVE;
		}
		Image resource = contextProvider
				.getContext(IImagesContext.class).get(imageKey);
		this.data.setData(key, resource);
		return resource;
	}

	public Image getRadioButtonImage(boolean active, boolean focus) {
		// The same caching and four-way key choice as getCheckboxImage, under a separate key
		// prefix.
		String key = RADIO_PREFIX + active + "_" + focus;
		Object data = this.data.getData(key);
		if (data != null)
			return (Image) data;
		ImageKey radioKey;
		if (active && focus) {
			radioKey = ShellBrandingKeys.RADIOBUTTON_SELECTED_FOCUS;
		} else if (active && !focus) {
			radioKey = ShellBrandingKeys.RADIOBUTTON_SELECTED_INACTIVE;
		} else if (!active && focus) {
			radioKey = ShellBrandingKeys.RADIOBUTTON_UNSELECTED_FOCUS;
		} else {
			radioKey = ShellBrandingKeys.RADIOBUTTON_UNSELECTED_INACTIVE;
		}
		Image resource = contextProvider
				.getContext(IImagesContext.class).get(radioKey);
		this.data.setData(key, resource);
		return resource;
	}

	/**
	 * With a steps panel, the FLAT_INSTALLER flag decides. Without one, the theme is always flat.
	 */
	public boolean isFlatTheme() {
		if (isInstaller())
			return isFlatInstaller();
		return true;
	}

	public boolean isFlatTitle() {
		// A missing FLAT_TITLE entry reads as false instead of being unboxed.
		if (getConfig().get(ShellBrandingKeys.FLAT_TITLE) == null)
			return false;
		return getConfig().get(ShellBrandingKeys.FLAT_TITLE);
	}

	/**
	 * A missing or false FLAT_INSTALLER entry both give false.
	 */
	private boolean isFlatInstaller() {
		if (getConfig().get(ShellBrandingKeys.FLAT_INSTALLER) != null
				&& getConfig().get(ShellBrandingKeys.FLAT_INSTALLER))
			return true;
		return false;
	}

	/**
	 * getStepsBounds consults isFlatInstaller, not isFlatTheme, so this check does not loop back
	 * on itself.
	 */
	public boolean isInstaller() {
		if (getStepsBounds() != null && getStepsBounds().width > 0)
			return true;
		return false;
	}

	public Color getContentBackgroundColor() {
		String contentBackground = getConfig().get(ShellBrandingKeys.CONTENT_BACKGROUND_COLOR);
		if (contentBackground == null)
			return null;
		String[] colors = contentBackground.split(",");
		if (colors.length != 3) {
			InstallLog.sequence().log(
					Level.WARNING,
					"shell.content.background.color must be specified as <red>,<green>,<blue> but is specified as "
							+ contentBackground);
			return null;
		}
		return new Color(Display.getCurrent(), Integer.parseInt(colors[0]),
				Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	}

	public Color getContentForegroundColor() {
		String contentForeground = getConfig().get(ShellBrandingKeys.CONTENT_FOREGROUND_COLOR);
		if (contentForeground == null)
			return null;
		String[] colors = contentForeground.split(",");
		if (colors.length != 3) {
			InstallLog
					.sequence()
					.log(Level.WARNING,
							"shell.content.foreground.color must be specified as <red>,<green>,<blue> but is specified as "
									+ contentForeground);
			return null;
		}
		return new Color(Display.getCurrent(), Integer.parseInt(colors[0]),
				Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
	}

	/**
	 * Fetched from the images context on the first call and cached under LOGO_IMAGE after that.
	 */
	public Image getLogoImage() {
		Object resource = this.data.getData(LOGO_IMAGE);
		if (resource != null)
			return (Image) resource;
		final Image logo = contextProvider
				.getContext(IImagesContext.class)
				.get(ShellBrandingKeys.SHELL_LOGO);
		resource = logo;
		this.data.setData(LOGO_IMAGE, resource);
		return (Image) resource;
	}
}
