/*
 * Groups an image key, tooltip text and scoped context provider given to the constructor; with
 * only getters and no setters, the values set at construction stay the ones returned.
 */
package com.privavik.pulse.installer.container;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;

public class BackgroundResultVisualization {
	private ImageKey image;
	private String tooltip;
	private IScopedContextProvider scopedContentProvider;

	public BackgroundResultVisualization(ImageKey image, String tooltip,
			IScopedContextProvider scopedContentProvider) {
		this.image = image;
		this.tooltip = tooltip;
		this.scopedContentProvider = scopedContentProvider;
	}

	public ImageKey getImage() {
		return image;
	}

	public String getTooltip() {
		return tooltip;
	}

	public IScopedContextProvider getScopedContentProvider() {
		return scopedContentProvider;
	}

}
