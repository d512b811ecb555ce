/*
 * Online-profile variant of the abstract profile page. It sorts blueprint metadata by branding
 * title, labels each entry "Option n" with the title as its notes, and adds a new-install
 * checkbox. Ticking the checkbox disables the table and makes the page complete without a
 * selection. Going forward then leaves the context's selection as the module reset it. Both
 * directions jump to the parent sequence, labelled "selected" or "back".
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IOnlineCandidateBlueprintsContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class ChooseOnlineProfilePage extends
        ChooseAbstractProfilePage<IClientBlueprintMeta> {

    /**
     * Written by the checkbox listener and read by isComplete and saveBlueprintIntoContext.
     */
    protected boolean newInstallSelected;

    public ChooseOnlineProfilePage(Set<IClientBlueprintMeta> blueprints) {
        super(ChooseOnlineProfileKeys.TITLE, ChooseOnlineProfileKeys.MESSAGE,
                ChooseOnlineProfileKeys.PROFILE_IMAGE, blueprints);
    }

    public SequenceResult goForward() {
        // When new install is ticked, selectedBlueprint may be stale or null, but the save step
        // returns without using it.
        saveBlueprintIntoContext(selectedBlueprint);
        // Returns to the parent sequence with the label "selected" instead of moving to a next
        // step.
        return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT,
                "selected");
    }

    public SequenceResult goBackward() {
        return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT,
                "back");
    }

    protected boolean useBlueprintImage() {
        return false;
    }

    /**
     * Orders by title ignoring case first. For example, "alpha" comes before "Beta", although
     * plain compareTo would put "B" (66) before "a" (97).
     */
    @Override
    protected Comparator<IClientBlueprintMeta> createComparator() {
        return new Comparator<IClientBlueprintMeta>() {
            @Override
            public int compare(IClientBlueprintMeta o1, IClientBlueprintMeta o2) {
                int retVal = o1.getBranding().getTitle()
                        .compareToIgnoreCase(o2.getBranding().getTitle());

                if (retVal != 0) {
                    return retVal;
                }
                // Breaks ties such as "abc" against "ABC" case-sensitively.
                retVal = o1.getBranding().getTitle()
                        .compareTo(o2.getBranding().getTitle());
                if (retVal != 0) {
                    return retVal;
                }
                // The final tie-break on primary ID keeps distinct blueprints with identical
                // titles from comparing as equal.
                return o1.getPrimaryID().compareTo(o2.getPrimaryID());
            }
        };
    }

    @Override
    protected boolean useTransSelectable() {
        return false;
    }

    @Override
    protected void addTableColumns(Table table, TableLayout tableLayout) {

    }

    @Override
    protected void addExtraControls(Composite container) {
        // The checkbox offers a new install in place of any listed blueprint.
        final TransCheckbox newInstallCheckbox = getToolkit()
                .createLocalizedCheckbox("newinstall", container,
                        ChooseOnlineProfileKeys.NEW_INSTALL_LABEL);
        newInstallCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Disables the table while the box is ticked but does not clear its selection, so
                // unticking restores the earlier pick.
                newInstallSelected = newInstallCheckbox.getSelection();
                final TableViewer viewer = (TableViewer) getViewer();
                if (newInstallSelected) {
                    viewer.getTable().setEnabled(false);
                } else {
                    viewer.getTable().setEnabled(true);
                }
                // isComplete depends on the flag, so the buttons must be re-evaluated.
                getContainer().updateButtons();
            }
        });
    }

    @Override
    protected void updateTextAndNotes(TransSelectable selectable,
            IClientBlueprintMeta o) {
        // The number is the element's position in the set's iteration order plus one, so the third
        // element gives "Option 3" and an element not in the set gives "Option 0". The list is
        // rebuilt on every call.
        List<IClientBlueprintMeta> list = new ArrayList<IClientBlueprintMeta>(
                blueprints);
        selectable.setText("Option " + (list.indexOf(o) + 1));
        selectable.setNotes(o.getBranding().getTitle());
    }

    protected void saveBlueprintIntoContext(IClientBlueprintMeta o) {
        // With new install chosen, the context keeps the null the module set before showing this
        // page.
        if (newInstallSelected) {
            return;
        }
        IOnlineCandidateBlueprintsContext context = getContextProvider()
                .getContext(IOnlineCandidateBlueprintsContext.class);
        context.setSelectedBlueprint(o);
    }

    @Override
    public boolean isComplete() {
        // Ticking new install completes the page whatever the table selection.
        if (newInstallSelected) {
            return true;
        }
        return super.isComplete();
    }

    @Override
    protected IBaseLabelProvider createLabelProvider(IImagesContext imagesContext, IConfigurationContext configurationContext) {
        // Every column of every row shows the blueprint's branding title.
        return new AbstractBlueprintsLabelProvider(imagesContext, configurationContext) {

            @Override
            public String getColumnText(Object element, int columnIndex) {
                return ((IClientBlueprintMeta)element).getBranding().getTitle();
            }
        };
    }
}
