/*
 * Shows a two-option choice page and turns the user's pick into the next step of the sequence.
 * createBodyContents builds a selectable group from the shared choice-page images and placements,
 * and registers this page as the group's listener. selectionChanged stores the picked item's data
 * in onGotoID and refreshes the buttons. isComplete holds the page back until something is
 * selected, and goForward jumps to onGotoID, or just moves on when it is null. Cancelling runs the
 * undo-install cleanup.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ChoosePluginOrIDEPage extends TitledContentPage implements ISelectionChangedListener {

    public ChoosePluginOrIDEPage() {
        super(ChoosePluginOrIDEKeys.TITLE);
    }

    @Override
    public boolean canGoBack() {
        // Back is offered on every step except the first one of the sequence machine.
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    public SequenceResult goForward() {
        SequenceResult result;
        // onGotoID is null when nothing is selected or when the selected item's data was null;
        // either way the sequence simply advances one step.
        if (onGotoID != null)
            result = createJumpResult(onGotoID);
        else
            result = SequenceResult.createNext();
        return result;
    }

    public boolean canCancel() {
        return true;
    }

    public boolean isComplete() {
        // group is null until createBodyContents has run, so the page stays incomplete before its
        // body exists and again whenever the selection is cleared.
        if (group == null || group.getSelection().isEmpty())
            return false;
        return true;
    }

    /**
     * Step id to jump to on Next, copied from the selected item's data; reset to null when the
     * selection empties.
     */
    private String onGotoID;
    private TransSelectableGroup group;

    @Override
    protected void createBodyContents(Composite parent) {
        TransLabel description = getToolkit().createLocalizedMessageLabel(
                parent, ChoosePluginOrIDEKeys.MESSAGE);
        getToolkit().adjustForFullWidth(description);

        IShellBrandingContext branding = getContextProvider()
                .getContext(IShellBrandingContext.class);
        IConfigurationContext config = getContextProvider()
                .getContext(IConfigurationContext.class);
        IImagesContext images = getContextProvider()
                .getContext(IImagesContext.class);

        Image normalBackground = images
                .get(ChoicePageKeys.BACKGROUND_NORMAL);
        Image hoverBackground = images.get(ChoicePageKeys.BACKGROUND_HOVER);
        Image selectionOverlay = images.get(ChoicePageKeys.SELECTED_OVERLAY);

        // Where the icon, title and subtitle sit inside each item; these come from ChoicePageKeys,
        // so every choice page shares them.
        int[] iconPosition = config.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] labelPosition = config.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] descriptionPosition = config
                .get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
        group = new TransSelectableGroup(branding, normalBackground,
                hoverBackground, selectionOverlay, iconPosition,
                labelPosition, descriptionPosition);
        // Registered before any item is created, so every later selection change reaches
        // selectionChanged.
        group.addSelectionChangedListener(this);

        // 2 sits where the repair-mode page passes its option count, matching the two selectables
        // created below.
        TransSelectableComposite selectableGroup = new TransSelectableComposite(
                "options", group, 2, true, parent);

        // Centered both ways and allowed to take spare space, with the width hint capped at the
        // toolkit's maximum content width.
        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        data.widthHint = getToolkit().getMaximumContentsWidth();
        selectableGroup.setLayoutData(data);

        // add the plugin selectable
        TransSelectable pluginSelectable = selectableGroup
                .createNextSelectable("plugin");
        // The string "plugin" becomes onGotoID when this item is selected, so it must be an id the
        // sequence can jump to.
        pluginSelectable
               .setData("plugin");
        pluginSelectable
                .setImage(images.get(ChoosePluginOrIDEKeys.PLUGIN_IMAGE));
        pluginSelectable.setText(config
                .get(ChoosePluginOrIDEKeys.PLUGIN_LABEL));
        pluginSelectable.setNotes(config
                .get(ChoosePluginOrIDEKeys.PLUGIN_NOTES));

        // add the IDE selectable
        TransSelectable ideSelectable = selectableGroup
                .createNextSelectable("ide");
        ideSelectable.setImage(images.get(ChoosePluginOrIDEKeys.IDE_IMAGE));
        ideSelectable.setText(config.get(ChoosePluginOrIDEKeys.IDE_LABEL));
        ideSelectable.setNotes(config.get(ChoosePluginOrIDEKeys.IDE_NOTES));
    }

    @Override
    public void cancelAndWait() {
        // Cleanup runs with a no-op progress monitor, so no progress is reported while it works.
        IUndoInstallContext cleanupContext = getContextProvider().getContext(IUndoInstallContext.class);
        cleanupContext.cleanup(new NullProgressMonitor());
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection().isEmpty())
            onGotoID = null;
        else {
            // Only the first selected element counts; the casts expect TransSelectable items whose
            // data is a String, as set on the plugin item.
            onGotoID = (String) ((TransSelectable) ((IStructuredSelection) event
                    .getSelection()).getFirstElement()).getData();
        }

        // Asks the container to re-query canGoBack and isComplete, so the buttons follow the new
        // selection.
        getContainer().updateButtons();
    }

}
