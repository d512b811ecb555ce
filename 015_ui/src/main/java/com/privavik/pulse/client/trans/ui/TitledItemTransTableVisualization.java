/*
 * Base for tables whose rows show an icon, a title, a subtitle and an optional right-aligned image
 * for each object of type T, painted by TitledItemRowRenderer. Each of the four MultiLinePart
 * values gets its own TitledItemLabelProvider, which routes text, image and font requests to the
 * abstract or overridable getters of the enclosing instance.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public abstract class TitledItemTransTableVisualization<T> extends TransTableVisualization<TitledItemTransTableVisualization.MultiLinePart> {

    private int imageSize;

    /**
     * Ordinals 0 to 3 match the indices the renderer reads: strings[0] for the title, images[1]
     * for the icon, strings[2] for the subtitle and images[3] for the right image.
     */
    public enum MultiLinePart {
        TITLE, ICON, SUBTITLE, RIGHT_ALIGNED_IMAGE
    }

    protected TitledItemTransTableVisualization(String name, ITransBrandingProvider branding, int imageSize) {
        super(name, branding, MultiLinePart.class);
        this.imageSize = imageSize;
    }

    /**
     * Returns the {@link Font} to use to paint the item subtitle.
     * <p>
     * This method can be implemented if you need to have specific {@link Font}
     * for some of your items.
     * <p>
     * Default is to use the standard Table font for all items.
     */
    protected Font getSubtitleFont(T object) {
        return null;
    }

    /**
     * Same contract as getSubtitleFont, but for the title line; null falls back to the item font
     * or the table font.
     */
    protected Font getTitleFont(T object) {
        return null;
    }

    protected abstract String getTitle(T object);

    protected abstract String getSubtitle(T object);

    protected abstract Image getImage(T object);

    /**
     * Null, the default, draws no image at the row's right edge.
     */
    protected Image getRightAlignedImage(T object) {
        return null;
    }

    @Override
    protected ITransTableRenderer getRenderer() {
        // A new renderer is built on each call with the current imageSize, so setImageSize affects
        // only renderers created afterwards.
        return new TitledItemRowRenderer(imageSize);
    }

    @Override
    protected int getColumnAlignment(MultiLinePart columnPart) {
        return 0;
    }

    @Override
    protected String getColumnHeader(MultiLinePart columnPart) {
        return "Titled";
    }

    @Override
    protected ColumnLayoutData getColumnLayoutData(MultiLinePart columnPart, TransTableViewer viewer) {
        return null;
    }

    @Override
    protected ColumnLabelProvider getLabelProvider(MultiLinePart columnPart) {
        return new TitledItemLabelProvider(columnPart);
    }

    public class TitledItemLabelProvider extends ColumnLabelProvider {

        private final MultiLinePart visualizationPart;

        public TitledItemLabelProvider(MultiLinePart visualizationPart) {
            this.visualizationPart = visualizationPart;
        }

        /**
         * Text parts return the matching getter's value and the image parts return an empty
         * string; element is cast to T unchecked.
         */
        @Override
        public String getText(Object element) {
            if (MultiLinePart.TITLE == visualizationPart) {
                return getTitle((T) element);
            }
            if (MultiLinePart.SUBTITLE == visualizationPart) {
                return getSubtitle((T) element);
            }
            return "";
        }

        @Override
        public Image getImage(Object element) {
            if (MultiLinePart.ICON == visualizationPart) {
                return TitledItemTransTableVisualization.this.getImage((T) element);
            }
            if (MultiLinePart.RIGHT_ALIGNED_IMAGE == visualizationPart) {
                return TitledItemTransTableVisualization.this.getRightAlignedImage((T) element);
            }
            return null;
        }

        /**
         * Only the text parts can have a font; null lets the renderer fall back to the item font
         * and then the table font.
         */
        @Override
        public Font getFont(Object element) {
            if (MultiLinePart.TITLE == visualizationPart) {
                return getTitleFont((T) element);
            }
            if (MultiLinePart.SUBTITLE == visualizationPart) {
                return getSubtitleFont((T) element);
            }
            return null;
        }
    }

    /**
     * A renderer already in use keeps its own value unless its own setImageSize is called.
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }
}
