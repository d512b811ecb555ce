/*
 * Lets the user pick one target platform from the available-architectures context, then writes
 * that platform's OS, windowing system and architecture into the profile target environment
 * context on Next. createBodyContents builds a selectable group with one entry per available
 * platform. Each entry gets an image, a title and notes through three key-choosing helpers, and
 * the Mac cases depend on whether "cocoa" and "carbon" windowing systems both occur among the
 * available platforms. A selection listener stores the picked platform and refreshes the container
 * buttons, so isComplete turns true only after a pick, and goForward relies on that.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.client.trans.ui.TransSelectableComposite;
import com.privavik.pulse.client.trans.ui.TransSelectableGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.SortedSet;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseArchitecturePage extends TitledContentPage {

    /**
     * Created in createBodyContents and read by the selection listener to find the current pick.
     */
    private TransSelectableGroup group;
    /**
     * Null until the user picks an entry. Only the selection listener sets it, and isComplete and
     * goForward read it.
     */
    private AbstractSupportedPlatform selectedPlatform;

    public ChooseArchitecturePage() {
        super(ChooseArchitectureKeys.TITLE);
    }

    /**
     * Back is allowed unless the sequence machine reports this page as its first step.
     */
    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    public boolean isComplete() {
        return selectedPlatform != null;
    }

    /**
     * Maps the platform's OSGi os, ws and arch strings to the context's enum values. It needs
     * selectedPlatform to be non-null, which the container ensures by calling it only once
     * isComplete is true.
     */
    public SequenceResult goForward() {
        IProfileTargetEnvironmentContext def = getContextProvider()
                .getContext(IProfileTargetEnvironmentContext.class);
        def.setOperatingSystem(IProfileTargetEnvironmentContext.OperatingSystem.fromOSGiString(selectedPlatform
                .getOs()));
        def.setWindowingSystem(IProfileTargetEnvironmentContext.WindowingSystem
                .fromOSGiString(selectedPlatform.getWs()));
        def.setArchitecture(IProfileTargetEnvironmentContext.Architecture.fromOSGiString(selectedPlatform
                .getArch()));
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    protected void createBodyContents(Composite parent) {
        // adjust the vertical spacing
        GridLayout gridLayout = (GridLayout) parent.getLayout();
        // The Mac layout uses 2 pixels between rows and other systems use 8.
        gridLayout.verticalSpacing = isMac() ? 2 : 8;

        // the message label
        TransLabel messageLabel = getToolkit()
                .createLocalizedMessageLabel(parent,
                        ChooseArchitectureKeys.MESSAGE,
                        branding.isFlatTheme());
        getToolkit().adjustForFullWidth(messageLabel);

        // and the images
        IImagesContext imagesContext = getContextProvider().getContext(
                IImagesContext.class);
        Image background_normal = imagesContext
                .get(ChoicePageKeys.BACKGROUND_NORMAL);
        Image background_hover = imagesContext
                .get(ChoicePageKeys.BACKGROUND_HOVER);
        Image selected_overlay = imagesContext
                .get(ChoicePageKeys.SELECTED_OVERLAY);

        // The three placement arrays go unchanged to the group, which uses them to place each
        // item's icon, title and subtitle.
        IConfigurationContext configurationContext = getContextProvider()
                .getContext(IConfigurationContext.class);
        int[] iconPlacement = configurationContext
                .get(ChoicePageKeys.ITEM_ICON_PLACEMENT);
        int[] titlePlacement = configurationContext
                .get(ChoicePageKeys.ITEM_TITLE_PLACEMENT);
        int[] subtitlePlacement = configurationContext
                .get(ChoicePageKeys.ITEM_SUBTITLE_PLACEMENT);

        IShellBrandingContext shellBranding = getContextProvider().getContext(
                IShellBrandingContext.class);

        // add the selectable group to the page
        group = new TransSelectableGroup(shellBranding,
                background_normal, background_hover, selected_overlay,
                iconPlacement, titlePlacement, subtitlePlacement);
        // The listener is registered before any entries exist, so every later selection change
        // reaches it.
        group.addSelectionChangedListener(new ArchitectureSelectionChangedListener());

        // add all available platforms as selectables
        IAvailableArchitecturesContext availableArchitecturesContext = getContextProvider()
                .getContext(IAvailableArchitecturesContext.class);
        // The set's sort order is the order in which the entries are created below.
        SortedSet<AbstractSupportedPlatform> availablePlatforms = availableArchitecturesContext
                .getAvailablePlatforms();

        // The composite is told the number of platforms up front, and the loop below fills exactly
        // that many selectables.
        TransSelectableComposite selectableComposite = new TransSelectableComposite(
                "architectures", group, availablePlatforms.size(), true,
                parent, shellBranding.isFlatTheme());

        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // Caps the width at the toolkit's maximum content width while the composite stays centered
        // in the parent.
        gd.widthHint = getToolkit().getMaximumContentsWidth();
        gd.verticalIndent = 6;
        selectableComposite.setLayoutData(gd);
        
        // apply the override color if any
        if (getOverrideForeground() != null) {
            selectableComposite.setOverrideForeground(getOverrideForeground());
        }

        // iterate over the platforms and add them to the group
        for (AbstractSupportedPlatform supportedPlatform : availablePlatforms) {
            // The platform object itself is stored as the selectable's data, and the listener
            // later casts it back from there.
            TransSelectable selectable = selectableComposite
                    .createNextSelectable(supportedPlatform.toString());
            selectable.setData(supportedPlatform);

            // and associate it with an image, a title and notes

            selectable.setImage(imagesContext.get(getImageKey(supportedPlatform), 48, 48));
            selectable.setText(configurationContext.get(getTextKey(supportedPlatform)));
            selectable.setNotes(configurationContext.get(getNotesKey(supportedPlatform)));
        }

    }

    /**
     * Branches are tried in order and the first match wins. Linux and Windows are split by bitness
     * only. For Mac, when both cocoa and carbon platforms are available, each windowing system
     * gets its own key. For example, with mac/carbon/32 and mac/cocoa/64 both present, carbon 32
     * gives MAC_32_CARBON_IMAGE and cocoa 64 gives MAC_64_COCOA_IMAGE. When only one windowing
     * system is present, the plain MAC_32 or MAC_64 key is used. A 64-bit carbon Mac matches
     * nothing and throws, which aborts building the page.
     */
    private ImageKey getImageKey(AbstractSupportedPlatform supportedPlatform) {
        if (supportedPlatform.isLinux() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.LINUX_32_IMAGE;
        }
        if (supportedPlatform.isLinux() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.LINUX_64_IMAGE;
        }
        // A carbon platform needs only supportCocoa here, because the platform itself already
        // proves carbon is available.
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "carbon".equals(supportedPlatform.getWs()) && supportCocoa()) {
            return ChooseArchitectureKeys.MAC_32_CARBON_IMAGE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && supportCocoa()
                && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_COCOA_IMAGE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is64Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && supportCocoa()
                && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_64_COCOA_IMAGE;
        }
        // These three branches cover the case of a single Mac windowing system, where the keys
        // need not name it.
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "carbon".equals(supportedPlatform.getWs()) && !supportCocoa() && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_IMAGE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && !supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_IMAGE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is64Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && !supportCarbon()) {
            return ChooseArchitectureKeys.MAC_64_IMAGE;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.WINDOWS_32_IMAGE;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.WINDOWS_64_IMAGE;
        }
        throw new IllegalStateException(
                "Unknown supported platform type: "
                        + supportedPlatform.toOSGi(false));
    }

    /**
     * Mirrors getImageKey branch for branch but returns title keys, so a change to one method must
     * be repeated in the other.
     */
    private TextKey getTextKey(AbstractSupportedPlatform supportedPlatform) {
        if (supportedPlatform.isLinux() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.LINUX_32_TITLE;
        }
        if (supportedPlatform.isLinux() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.LINUX_64_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "carbon".equals(supportedPlatform.getWs()) && supportCocoa()) {
            return ChooseArchitectureKeys.MAC_32_CARBON_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && supportCocoa()
                && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_COCOA_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is64Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && supportCocoa()
                && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_64_COCOA_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "carbon".equals(supportedPlatform.getWs()) && !supportCocoa() && supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && !supportCarbon()) {
            return ChooseArchitectureKeys.MAC_32_TITLE;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is64Bit()
                && "cocoa".equals(supportedPlatform.getWs()) && !supportCarbon()) {
            return ChooseArchitectureKeys.MAC_64_TITLE;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.WINDOWS_32_TITLE;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.WINDOWS_64_TITLE;
        }
        throw new IllegalStateException(
                "Unknown supported platform type: "
                        + supportedPlatform.toOSGi(false));
    }

    /**
     * Rescans the whole available set on each call and returns true if any platform reports the ws
     * "cocoa". The key helpers may call it several times per entry.
     */
    private boolean supportCocoa() {
        IAvailableArchitecturesContext availableArchitecturesContext = getContextProvider()
                .getContext(IAvailableArchitecturesContext.class);
        SortedSet<AbstractSupportedPlatform> availablePlatforms = availableArchitecturesContext
                .getAvailablePlatforms();
        boolean supportCocoa = false;
        for (AbstractSupportedPlatform platform : availablePlatforms) {
            if ("cocoa".equals(platform.getWs())) {
                supportCocoa = true;
            }
        }
        return supportCocoa;
    }

    /**
     * Same scan as supportCocoa, looking for ws "carbon".
     */
    private boolean supportCarbon() {
        IAvailableArchitecturesContext availableArchitecturesContext = getContextProvider()
                .getContext(IAvailableArchitecturesContext.class);
        SortedSet<AbstractSupportedPlatform> availablePlatforms = availableArchitecturesContext
                .getAvailablePlatforms();
        boolean supportCarbon = false;
        for (AbstractSupportedPlatform platform : availablePlatforms) {
            if ("carbon".equals(platform.getWs())) {
                supportCarbon = true;
            }
        }
        return supportCarbon;
    }

    /**
     * Unlike the image and title helpers, this ignores the windowing system, so Mac entries of the
     * same bitness share notes. A 64-bit carbon Mac still matches here.
     */
    private TextKey getNotesKey(AbstractSupportedPlatform supportedPlatform) {
        if (supportedPlatform.isLinux() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.LINUX_32_DESCRIPTION;
        }
        if (supportedPlatform.isLinux() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.LINUX_64_DESCRIPTION;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.MAC_32_DESCRIPTION;
        }
        if (supportedPlatform.isMac() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.MAC_64_DESCRIPTION;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is32Bit()) {
            return ChooseArchitectureKeys.WINDOWS_32_DESCRIPTION;
        }
        if (supportedPlatform.isWindows() && supportedPlatform.is64Bit()) {
            return ChooseArchitectureKeys.WINDOWS_64_DESCRIPTION;
        }
        throw new IllegalStateException(
                "Unknown supported platform type: "
                        + supportedPlatform.toOSGi(false));
    }

    /**
     * Turns group selection events into the page's selectedPlatform state.
     */
    private class ArchitectureSelectionChangedListener implements
            ISelectionChangedListener {
        public ArchitectureSelectionChangedListener() {
        }

        public void selectionChanged(SelectionChangedEvent event) {
            // Takes the first selected element and assumes the selection is non-empty and holds a
            // TransSelectable.
            TransSelectable selected = (TransSelectable) group.getSelection()
                    .getFirstElement();
            // remember the selected platform from the user data
            selectedPlatform = (AbstractSupportedPlatform) selected.getData();
            // Makes the container re-query isComplete, which now returns true.
            getContainer().updateButtons();
        }
    }

}
