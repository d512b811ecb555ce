package com.privavik.eclipse.webicons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONObject;

/**
 * An icon drawn from a font glyph, as an "icon:" image of the installer's configuration names it.
 * Its JSON form: "char", the glyph (one character, or its code point in hex such as "2714");
 * "size", the square icon's side in pixels at 100% zoom, or "width" and "height" for another
 * rectangle; "color", "red,green,blue" of the glyph (black when absent); "background", the color
 * the icon is filled with (transparent when absent); "font", the font's name (the display's own
 * font when absent). The glyph is drawn centred, as large as the shorter side allows.
 */
public class IconDefinition {

	private final int codePoint;

	private final int width;

	private final int height;

	private final RGB color;

	private final RGB background;

	private final String fontName;

	public IconDefinition(int codePoint, int width, int height, RGB color, RGB background,
			String fontName) {
		this.codePoint = codePoint;
		this.width = width;
		this.height = height;
		this.color = color;
		this.background = background;
		this.fontName = fontName;
	}

	/**
	 * A definition missing its glyph or its size (both width and height, else size) is an
	 * IllegalArgumentException.
	 */
	public static IconDefinition fromJSON(JSONObject json) {
		if (json == null)
			throw new IllegalArgumentException("No icon definition");
		Object glyph = json.get("char");
		Object width = json.get("width") != null ? json.get("width") : json.get("size");
		Object height = json.get("height") != null ? json.get("height") : json.get("size");
		if (glyph == null || width == null || height == null)
			throw new IllegalArgumentException("An icon needs char and size: " + json);
		String text = glyph.toString();
		int codePoint = text.codePointCount(0, text.length()) == 1 ? text.codePointAt(0)
				: Integer.parseInt(text, 16);
		RGB color = toRGB(json.get("color"));
		Object font = json.get("font");
		return new IconDefinition(codePoint, Integer.parseInt(width.toString()),
				Integer.parseInt(height.toString()), color == null ? new RGB(0, 0, 0) : color,
				toRGB(json.get("background")), font == null ? null : font.toString());
	}

	private static RGB toRGB(Object value) {
		if (value == null)
			return null;
		String[] parts = value.toString().split(",");
		if (parts.length != 3)
			throw new IllegalArgumentException("A color must be <red>,<green>,<blue>: " + value);
		return new RGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()));
	}

	/**
	 * The icon at the zoom (100 for 100%): the glyph's coverage blends the glyph's color over the
	 * background, or becomes its alpha on a transparent icon. Needs the display.
	 */
	public ImageData createImageData(int zoom) {
		int w = Math.max(1, width * zoom / 100);
		int h = Math.max(1, height * zoom / 100);
		Display display = Display.getDefault();
		Image mask = new Image(display, w, h);
		Font font = null;
		GC gc = new GC(mask);
		try {
			gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, w, h);
			String glyph = new String(Character.toChars(codePoint));
			if (glyph.trim().length() > 0) {
				font = fitFont(gc, glyph, Math.min(w, h));
				gc.setFont(font);
				gc.setAntialias(SWT.ON);
				gc.setTextAntialias(SWT.ON);
				gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
				Point extent = gc.textExtent(glyph);
				gc.drawString(glyph, (w - extent.x) / 2, (h - extent.y) / 2, true);
			}
		} finally {
			gc.dispose();
			if (font != null)
				font.dispose();
		}
		ImageData coverage = mask.getImageData();
		mask.dispose();
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData icon = new ImageData(w, h, 24, palette);
		byte[] alpha = background == null ? new byte[w * h] : null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				RGB covered = coverage.palette.getRGB(coverage.getPixel(x, y));
				int a = Math.max(covered.red, Math.max(covered.green, covered.blue));
				if (alpha != null) {
					icon.setPixel(x, y, palette.getPixel(color));
					alpha[y * w + x] = (byte) a;
				} else {
					icon.setPixel(x, y, palette.getPixel(new RGB(blend(background.red, color.red, a),
							blend(background.green, color.green, a), blend(background.blue, color.blue, a))));
				}
			}
		}
		icon.alphaData = alpha;
		return icon;
	}

	private static int blend(int under, int over, int alpha) {
		return (under * (255 - alpha) + over * alpha) / 255;
	}

	/**
	 * The largest font whose glyph fits the side, starting from a height of the side in pixels.
	 */
	private Font fitFont(GC gc, String glyph, int side) {
		FontData base = gc.getDevice().getSystemFont().getFontData()[0];
		String name = fontName != null ? fontName : base.getName();
		int dpi = Math.max(1, gc.getDevice().getDPI().y);
		int height = Math.max(1, side * 72 / dpi);
		while (true) {
			Font font = new Font(gc.getDevice(), name, height, SWT.NORMAL);
			gc.setFont(font);
			Point extent = gc.textExtent(glyph);
			if (height <= 1 || extent.x <= side && extent.y <= side)
				return font;
			font.dispose();
			height--;
		}
	}
}
