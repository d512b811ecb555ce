/*
 * Lets the user pick one blueprint, then hands the pick to the subclass to store. The constructor
 * copies the blueprints into a set sorted by the subclass comparator. The body shows a selectable
 * group when there are six or fewer, otherwise a table. Exactly one of group and viewer is
 * non-null after the body is built. A shared listener reads the pick from whichever one exists
 * into selectedBlueprint, which is what makes the page complete. Moving forward passes the pick to
 * saveBlueprintIntoContext.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Base class for a page that shows multiple blueprints in a trans selectables group, or in a
 * table when there are many of them. Clients could define a <T extends IClientBlueprintMeta> and
 * describe how these blueprints need to be seen on the UI.
 */

public abstract class ChooseAbstractProfilePage<T extends IClientBlueprintMeta> extends TitledContentPage {

    // fields
    private TextKey messageKey;
    /**
     * Fallback image key, used whenever the blueprint's own image is not wanted or cannot be
     * resolved.
     */
    private ImageKey imageKey;
    /**
     * Ordered by the subclass comparator; blueprints the comparator ranks equal are kept only
     * once, because TreeSet treats them as the same element.
     */
    protected SortedSet<T> blueprints;
    /**
     * Set only in selectable mode and null in table mode; the listener uses this pairing to tell
     * which widget fired.
     */
    private TransSelectableGroup group;
    private TableViewer viewer;
    /**
     * Null until the user picks something, so the page starts incomplete.
     */
    protected T selectedBlueprint;

    public ChooseAbstractProfilePage(TextKey titleKey, TextKey messageKey, ImageKey imageKey, Set<T> blueprints) {
        super(titleKey);
        this.messageKey = messageKey;
        // createComparator runs during construction, before any subclass field is assigned, so it
        // must not depend on subclass state.
        this.blueprints = new TreeSet<T>(createComparator());
        this.blueprints.addAll(blueprints);
        this.imageKey = imageKey;
    }

    // whether as image for the selectable we should use the one from the blueprint, or we should use
    // a default one
    abstract protected boolean useBlueprintImage();

    // details of the comparator
    abstract protected Comparator<T> createComparator();

    // customize the labels of the selectable (subclass should take advantage of the full types)
    abstract protected void updateTextAndNotes(TransSelectable selectable, T blueprint);

    // save entry into blueprint shared context
    abstract protected void saveBlueprintIntoContext(T selectedBlueprint);

    // custom label provider for the table alternative to the trans selectable
    abstract protected IBaseLabelProvider createLabelProvider(IImagesContext imagesContext, IConfigurationContext configurationContext);

    @Override
    public boolean canGoBack() {
        return !(getContextProvider().getSequenceMachine().isFirstStep());
    }

    /**
     * The Next button is enabled only after the listener has stored a selection.
     */
    @Override
    public boolean isComplete() {
        if (this.selectedBlueprint != null)
            return true;
        return false;
    }

    @Override
    public SequenceResult goForward() {
        // The selection is handed over only when moving forward; going back leaves the shared
        // context untouched.
        saveBlueprintIntoContext(selectedBlueprint);
        return SequenceResult.createNext();
    }

    @Override
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    /**
     * Assumes the body uses a GridLayout, and sets its row spacing to 2 on Mac and 8 elsewhere.
     */
    @Override
    protected void createBodyContents(Composite body) {
        ((GridLayout) body.getLayout()).verticalSpacing = isMac() ? 2 : 8;

        TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(body, messageKey);
        getToolkit().adjustForFullWidth(messageLabel);

        // The count threshold decides the widget: for example, 6 blueprints give the selectable
        // group and 7 give the table.
        if (useTransSelectable()) {
            // get elements and instantiate group
            IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
            Image defaultNormalImage = imagesContext.get(ChoicePageKeys.BACKGROUND_NORMAL);
            Image defaultHoverImage = imagesContext.get(ChoicePageKeys.BACKGROUND_HOVER);
            Image selectedOverlayImage = imagesContext.get(ChoicePageKeys.SELECTED_OVERLAY);
            IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
            int[] itemIconPlacement = configurationContext.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
            int[] itemTitlePlacement = configurationContext.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
            // This is the optional key, so the subtitle placement may be missing from the
            // configuration.
            int[] itemSubtitlePlacement = configurationContext.get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
            IShellBrandingContext shellBrandingContext = getContextProvider().getContext(IShellBrandingContext.class);
            group = new TransSelectableGroup(shellBrandingContext,
                    defaultNormalImage,
                    defaultHoverImage,
                    selectedOverlayImage,
                    itemIconPlacement,
                    itemTitlePlacement,
                    itemSubtitlePlacement);
            // add a listener to the group
            group.addSelectionChangedListener(new BlueprintsSelectionChangedListener());

            TransSelectableComposite selectableComposite = new TransSelectableComposite("presets", group, blueprints.size(), true, body);
            GridData selectableLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
            // Caps the group at the toolkit's maximum content width while still centring it in the
            // body.
            selectableLayoutData.widthHint = getToolkit().getMaximumContentsWidth();
            selectableLayoutData.verticalIndent = 6;
            selectableComposite.setLayoutData(selectableLayoutData);
            if (getOverrideForeground() != null) {
                selectableComposite.setOverrideForeground(getOverrideForeground());
            }

            // Iterates the sorted set, so the items appear in comparator order.
            for (IClientBlueprintMeta bp : blueprints) {
                TransSelectable selectable = selectableComposite.createNextSelectable(bp.getBranding().getTitle());
                selectable.setData(bp);
                Image choiceImage = null;
                // The image is chosen in two steps: the blueprint's own 48x48 image if the
                // subclass allows it, otherwise the fallback key's image, which is also used when
                // the first lookup yields null.
                if (useBlueprintImage()) {
                    choiceImage = imagesContext.get(bp.getBranding().getImage(), 48, 48);
                }
                if (choiceImage == null) {
                    choiceImage = imagesContext.get(imageKey, 48, 48);
                }
                selectable.setImage(choiceImage);
                // The unchecked cast holds because the set contains only elements of type T.
                updateTextAndNotes(selectable, (T) bp);
            }

            // Cleared so that the listener sees group mode alone, even if the body is built again.
            viewer = null;
        } else {
            // create a table
            viewer = new TableViewer(body, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
            // ArrayContentProvider also accepts a Collection, so the sorted set can be passed in
            // as the input directly.
            viewer.setContentProvider(new ArrayContentProvider());
            IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
            IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
            viewer.setLabelProvider(createLabelProvider(imagesContext, configurationContext));
            Table table = viewer.getTable();
            GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tableLayoutData.verticalIndent = 6;
            table.setLayoutData(tableLayoutData);
            table.setLinesVisible(true);

            TableLayout layout = new TableLayout();
            table.setLayout(layout);

            // Columns must exist before the input is set so that the label provider has somewhere
            // to put text.
            addTableColumns(table, layout);
            // Cleared so that the listener takes the table branch only.
            group = null;

            viewer.addSelectionChangedListener(new BlueprintsSelectionChangedListener());

            // Rows follow the sorted set's order.
            viewer.setInput(blueprints);
        }
        // Hook that runs after either widget is built; empty by default.
        addExtraControls(body);
    }

    protected void addExtraControls(Composite body) {

    }

    /**
     * Two left-aligned columns sized by weight 3 to 7, so the first gets 30% of the width and the
     * second 70%. Column 0 carries the image.
     */
    protected void addTableColumns(Table table, TableLayout layout) {
        new TableColumn(table, SWT.LEFT);
        layout.addColumnData(new ColumnWeightData(3));
        new TableColumn(table, SWT.LEFT);
        layout.addColumnData(new ColumnWeightData(7));
    }

    /**
     * Returns true up to six blueprints, including none.
     */
    protected boolean useTransSelectable() {
        // hardcoded threshold: above it a table is used instead
        if (blueprints.size() <= 6)
            return true;
        return false;
    }

    /**
     * Null in selectable mode and before the body is built.
     */
    public Viewer getViewer() {
        return viewer;
    }

    /**
     * Supplies the table's column-0 image with the same two-step fallback as the selectable group,
     * at 16x16 instead of 48x48. Subclasses supply only the column text.
     */
    protected abstract class AbstractBlueprintsLabelProvider implements ITableLabelProvider {
        protected final IImagesContext images;
        protected final IConfigurationContext config;

        public AbstractBlueprintsLabelProvider(IImagesContext images, IConfigurationContext config) {
            this.images = images;
            this.config = config;
        }

        /**
         * Any column other than 0, or any element that is not a blueprint, gets no image.
         */
        public Image getColumnImage(Object obj, int col) {
            if (obj instanceof IClientBlueprintMeta) {
                IClientBlueprintMeta bp = (IClientBlueprintMeta) obj;
                if (col == 0) {
                    Image choiceImage = null;
                    if (useBlueprintImage()) {
                        choiceImage = images.get(bp.getBranding().getImage(), 16, 16);
                    }
                    if (choiceImage == null) {
                        choiceImage = images.get(imageKey, 16, 16);
                    }
                    return choiceImage;
                }
            }
            return null;
        }

        public abstract String getColumnText(Object obj, int col);

        /**
         * No listeners are tracked and nothing is released, so the provider never signals label
         * changes.
         */
        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        /**
         * Returning false means property updates never force a relabel.
         */
        public boolean isLabelProperty(Object obj, String arg1) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * Shared by both widgets. It stores the first selected element as the pick, then asks the
     * container to refresh its buttons so that isComplete is checked again.
     */
    private class BlueprintsSelectionChangedListener implements ISelectionChangedListener {

        public void selectionChanged(SelectionChangedEvent event) {
            if (group != null && viewer == null) {
                // Each selectable's data was set to its blueprint when it was created, and that
                // blueprint is read back here.
                TransSelectable clickedSelectable = (TransSelectable) group.getSelection().getFirstElement();
                selectedBlueprint = (T) clickedSelectable.getData();
            }
            if (viewer != null && group == null) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                selectedBlueprint = (T) selection.getFirstElement();
            }
            // Without this the Next button would keep its earlier enabled state after a selection
            // change.
            getContainer().updateButtons();
        }

    }
}
