/*
 * Lets the user pick a repair mode from those the owning module redirects to, then jumps to it and
 * runs that mode's processors. getOnRedirects collects the ids of the module's on-redirects,
 * getOnOptions keeps those that match a ModeType, and createBodyContents builds one selectable per
 * match, formatting each label and notes with the public version. selectionChanged stores the
 * chosen ModeType in type. goForward turns it into a jump to the mode's id, and processResult runs
 * the module's processors for that id before the result is returned. With no matching redirect the
 * page shows only its message and cannot be completed.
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
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ChooseRepairModePage extends TitledContentPage implements
        ISelectionChangedListener {

    /**
     * Mode chosen in the group, or null when nothing is selected; only selectionChanged sets it.
     */
    private ModeType type;
    /**
     * Owning module: its on-redirects decide which modes appear, and its on-processors run on a
     * jump.
     */
    private final Module module;
    /**
     * Stays null when no mode is available, because createBodyContents returns before building it.
     */
    private TransSelectableGroup group;

    public ChooseRepairModePage(Module module) {
        super(ChooseRepairModeKeys.TITLE);
        this.module = module;
    }

    @Override
    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    public SequenceResult goForward() {
        SequenceResult result;
        if (type != null) {
            // type.getType() gives the step id; for example, FACTORY_RESET jumps to
            // "factory-reset".
            result = createJumpResult(type.getType());
        } else {
            result = SequenceResult.createNext();
        }
        // Processors run here, when Next is pressed and before the container gets the result, not
        // when a mode is merely selected.
        processResult(result);
        return result;
    }

    public boolean canCancel() {
        return true;
    }

    private void processResult(SequenceResult result){
        // A non-jump result comes only from a null type, so this check also keeps type.getType()
        // from running on null.
        if(result.getType().equals(SequenceResult.SequenceResultType.JUMP)){
            // A null or empty list means this mode needs nothing extra. Processors run in list
            // order with a no-op monitor; an exception from one skips the rest and propagates out
            // of goForward.
            List<Processor> processors = module.getOnProcessors(type.getType());
            if(processors != null && !processors.isEmpty()){
                for(Processor it : processors){
                    it.run(new NullProgressMonitor());
                }
            }
        }
    }
    
    public boolean isComplete() {
        if (group == null || group.getSelection().isEmpty())
            return false;
        return true;
    }

    public ModeType getType() {
        return type;
    }

    @Override
    protected void createBodyContents(Composite parent) {
        TransLabel description = getToolkit().createLocalizedMessageLabel(
                parent, ChooseRepairModeKeys.MESSAGE);
        getToolkit().adjustForFullWidth(description);

        // The set is sorted by enum order, so REPAIR_CONFIGURATION always comes before
        // FACTORY_RESET, whatever order the redirects are in.
        SortedSet<ModeType> types = getOnOptions();

        // With no matching redirect the page keeps only its message, group stays null and
        // isComplete stays false.
        if (types.isEmpty())
            return;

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

        int[] iconPosition = config.get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] labelPosition = config.get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] descriptionPosition = config
                .get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);
        group = new TransSelectableGroup(branding, normalBackground,
                hoverBackground, selectionOverlay, iconPosition,
                labelPosition, descriptionPosition);
        group.addSelectionChangedListener(this);

        TransSelectableComposite selectableComposite = new TransSelectableComposite(
                "options", group, types.size(), true, parent);

        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        data.widthHint = getToolkit().getMaximumContentsWidth();
        selectableComposite.setLayoutData(data);

        if (types.size() == 5) {
            selectableComposite.setRowDistribution(new int[] { 2, 3 });
        }

        // An override is passed only when one is set; otherwise the composite keeps its own
        // foreground.
        if (getOverrideForeground() != null)
            selectableComposite.setOverrideForeground(getOverrideForeground());

        IInstallerInstanceContext iic = getContextProvider()
                .getContext(IInstallerInstanceContext.class);
        // The public version is fetched once and used as argument {0} for every label and note.
        String version= getContextProvider().getContext(
                IConfigurationContext.class).get(TextKey
                .resolve("%public.version"));
        // The loop variable shadows the type field, so the field is not touched here.
        for (ModeType type : types) {
            TransSelectable selectable = selectableComposite
                    .createNextSelectable(type.getType());
            // The ModeType itself becomes the item data; selectionChanged casts it back.
            selectable.setData(type);
            
            //mode image
            ImageKey imageKey = getImageKeyForType(type);
            selectable.setImage(images.get(imageKey));
            //mode label
            TextKey labelTextKey = getLabelTextForType(type);
            // The configured text goes through MessageFormat, so a label "Repair {0}" becomes
            // "Repair " followed by the version; single quotes in the text act as MessageFormat
            // quoting.
            selectable.setText(MessageFormat.format(config.get(labelTextKey), version));
            //mode notes
            TextKey notesKey =  getNoteKeyForType(type);
            selectable.setNotes(MessageFormat.format(config.get(notesKey), version)); 
        }
    }
    /**
     * Keeps the module's redirect ids that equal a ModeType id. For example, redirects
     * {"factory-reset", "other"} give {FACTORY_RESET}: unknown ids are dropped, and repeated ids
     * collapse in the sets.
     */
    SortedSet<ModeType> getOnOptions() {
        SortedSet<ModeType> types = new TreeSet<ModeType>();
        SortedSet<String> redirects = getOnRedirects();
        if (redirects == null) {
            return types;
        }
        Iterator<String> iter = redirects.iterator();
        while (iter.hasNext()) {
            String redirect = iter.next();
            if(redirect.equals(ModeType.FACTORY_RESET.getType())){
                types.add(ModeType.FACTORY_RESET);
            }else if(redirect.equals(ModeType.REPAIR_CONFIGURATION.getType())){
                types.add(ModeType.REPAIR_CONFIGURATION);
            }
        }
        return types;
    }

    /**
     * Copies each on-redirect id into a sorted set, and returns an empty set when the module has
     * none, so callers never get null.
     */
    private SortedSet<String> getOnRedirects() {
        SortedSet<String> result = new TreeSet<String>();
        if(module.getOnRedirects() != null){
            Iterator<MOnRedirect> iter = module.getOnRedirects().iterator();
            while (iter.hasNext()) {
                MOnRedirect redirect = iter.next();
                result.add(redirect.getId());
            }
        }else{
            return result;
        }
        return result;
    }
    /**
     * This and the two methods below map each mode to its key through the same switch; any
     * ModeType missing from a switch maps to a null key.
     */
    private ImageKey getImageKeyForType(ModeType type) {
        ImageKey result = null;
        switch (type) {
        case REPAIR_CONFIGURATION:
            result = ChooseRepairModeKeys.REPAIR_CONFIGURATION_IMAGE;
            break;
        case FACTORY_RESET:
            result = ChooseRepairModeKeys.FACTORY_RESET_IMAGE;
            break;
        default:
            break;
        }
        return result;
    }
    private TextKey getLabelTextForType(ModeType type){
        TextKey result = null;
        switch (type) {
        case REPAIR_CONFIGURATION:
            result = ChooseRepairModeKeys.REPAIR_CONFIGURATION_LABEL;
            break;
        case FACTORY_RESET:
            result = ChooseRepairModeKeys.FACTORY_RESET_LABEL;    
            break;
        default:
            break;
        }
        return result;
    }
    private TextKey getNoteKeyForType(ModeType type){
        TextKey result = null;
        switch (type) {
        case REPAIR_CONFIGURATION:
            result = ChooseRepairModeKeys.REPAIR_CONFIGURATION_NOTES;
            break;
        case FACTORY_RESET:
            result = ChooseRepairModeKeys.FACTORY_RESET_NOTES;
            break;
        default:
            break;
        }
        return result;
    }
    @Override
    public void cancelAndWait() {
        // Same cleanup as the other choice pages: undo-install cleanup with a no-op progress
        // monitor.
        IUndoInstallContext cleanupContext = getContextProvider()
                .getContext(IUndoInstallContext.class);
        cleanupContext.cleanup(new NullProgressMonitor());
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection().isEmpty()) {
            type = null;
        } else {
            Object data = ((TransSelectable) ((IStructuredSelection) event
                    .getSelection()).getFirstElement()).getData();
            // createBodyContents sets each item's data to a ModeType, so this cast holds for the
            // items built there.
            type = (ModeType) data;
        }
        getContainer().updateButtons();
    }

    public enum ModeType {
        REPAIR_CONFIGURATION("repair-configuration"), FACTORY_RESET("factory-reset");
        private final String id;

        private ModeType(String id)  {
            this.id = id;
        }
        
        String getType() {
            return id;
        }
        
        /**
         * Returns the id, so string concatenation shows "factory-reset" rather than the constant
         * name.
         */
        @Override
        public String toString() {
            return getType();
        }
    }

}
