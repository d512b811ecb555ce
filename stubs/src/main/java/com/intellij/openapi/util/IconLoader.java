// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {

	/**
	 * The icon at the URL, or null when it holds no image.
	 */
	public static Icon findIcon(URL url) {
		ImageIcon icon = new ImageIcon(url);
		return icon.getIconWidth() > 0 ? icon : null;
	}
}
