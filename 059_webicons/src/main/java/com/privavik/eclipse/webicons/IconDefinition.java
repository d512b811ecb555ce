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
 * "size", the square icon's side in pixels at 100% zoom; "color", "red,green,blue" of the glyph
 * (black when absent); "font", the font's name (the display's own font when absent). The glyph is
 * drawn centred on a transparent square.
 */
public class IconDefinition {

	private final int codePoint;

	private final int size;

	private final RGB color;

	private final String fontName;

	public IconDefinition(int codePoint, int size, RGB color, String fontName) {
		this.codePoint = codePoint;
		this.size = size;
		this.color = color;
		this.fontName = fontName;
	}

	/**
	 * A definition missing its glyph or size is an IllegalArgumentException.
	 */
	public static IconDefinition fromJSON(JSONObject json) {
		if (json == null)
			throw new IllegalArgumentException("No icon definition");
		Object glyph = json.get("char");
		Object size = json.get("size");
		if (glyph == null || size == null)
			throw new IllegalArgumentException("An icon needs char and size: " + json);
		String text = glyph.toString();
		int codePoint = text.codePointCount(0, text.length()) == 1 ? text.codePointAt(0)
				: Integer.parseInt(text, 16);
		RGB color = new RGB(0, 0, 0);
		Object colorValue = json.get("color");
		if (colorValue != null) {
			String[] parts = colorValue.toString().split(",");
			if (parts.length != 3)
				throw new IllegalArgumentException("color must be <red>,<green>,<blue>: " + colorValue);
			color = new RGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()));
		}
		Object font = json.get("font");
		return new IconDefinition(codePoint, Integer.parseInt(size.toString()), color,
				font == null ? null : font.toString());
	}

	public int getSize() {
		return size;
	}

	/**
	 * The icon at the zoom (100 for 100%): the glyph's coverage becomes the alpha of the glyph's
	 * color. Needs the display.
	 */
	public ImageData createImageData(int zoom) {
		int side = Math.max(1, size * zoom / 100);
		Display display = Display.getDefault();
		Image mask = new Image(display, side, side);
		Font font = null;
		GC gc = new GC(mask);
		try {
			gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, side, side);
			String glyph = new String(Character.toChars(codePoint));
			if (glyph.trim().length() > 0) {
				font = fitFont(gc, glyph, side);
				gc.setFont(font);
				gc.setAntialias(SWT.ON);
				gc.setTextAntialias(SWT.ON);
				gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
				Point extent = gc.textExtent(glyph);
				gc.drawString(glyph, (side - extent.x) / 2, (side - extent.y) / 2, true);
			}
		} finally {
			gc.dispose();
			if (font != null)
				font.dispose();
		}
		ImageData coverage = mask.getImageData();
		mask.dispose();
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData icon = new ImageData(side, side, 24, palette);
		int pixel = palette.getPixel(color);
		byte[] alpha = new byte[side * side];
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				icon.setPixel(x, y, pixel);
				RGB covered = coverage.palette.getRGB(coverage.getPixel(x, y));
				alpha[y * side + x] = (byte) Math.max(covered.red, Math.max(covered.green, covered.blue));
			}
		}
		icon.alphaData = alpha;
		return icon;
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
