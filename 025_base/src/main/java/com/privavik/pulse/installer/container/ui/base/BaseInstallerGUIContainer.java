/*
 * Builds and runs the installer's SWT window, showing one content page at a time and passing each
 * page's navigation result back to the sequence code that waits on it. prepareContainer builds the
 * shell from branding, then showPage, goForward and goBack drive pages, while waitForModule pumps
 * events until a result is set. Closing goes through canCloseShell, then a background job that
 * cancels page work, then closeInternal, which either jumps to the undo sequence or disposes the
 * shell. When another container's composite is the stack's top control, navigation and page lookup
 * are sent to that branched container.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.BackgroundResultVisualization;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.IOpenFileListener;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.SequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.OSServices;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

@ConfigurationConsumer({ ShellCloseKeys.class, ShellBrandingKeys.class })
@ContextConsumer({ IShellBrandingContext.class, IInstallerInstanceContext.class, IStepsContext.class, IConfigurationContext.class, IInstallerInstanceContext.class, IUndoInstallContext.class })
public class BaseInstallerGUIContainer implements IGUIContainer {

    // Set just before the final shell.close() in closeInternal, so ShellCloseListener lets that
    // close through instead of starting the cancel flow again.
    protected boolean lastClose = false;

    protected IScopedContextProvider context;

    protected IShellBrandingContext branding;

    protected Shell shell;

    protected TransComposite contentsStack;

    protected StackLayout contentsStackLayout;

    protected InstallerContents contents;

    private boolean isOpen;

    // Becomes true once a close has been accepted; any later close attempt only shows the
    // already-closing dialog.
    private boolean closing = false;

    protected ButtonsContainer buttons;

    private IContentPage currentPage;

    private StepsCanvas steps;

    // Set by goForward or goBack and read by waitForModule, which clears it after each wait.
    private SequenceResult moduleResult = null;

    // Used in place of moduleResult while overridingModuleResult is true; close sets the flag and
    // closeInternal sets this to the undo jump.
    private SequenceResult overrideModuleResult;

    private boolean overridingModuleResult;

    private Module stageModule;

    protected Display containerDisplay;

    private boolean unattended;

    private File unattendedFile;

    private TransWorkIndicator workingIndicator;

    // Created on the first open-document event, so it stays null until one arrives.
    private Set<File> openFiles;

    private Set<IOpenFileListener> openListeners;

    {
        openListeners = new HashSet<IOpenFileListener>();
    }

    protected ShellCloseListener shellCloseListener;

    {
        shellCloseListener = new ShellCloseListener();
    }

    protected ShellLayout shellLayout;

    {
        shellLayout = new ShellLayout();
    }

    protected BackgroundCanvas background;

    protected OpenFileListener openFileListener;

    {
        openFileListener = new OpenFileListener();
    }

    public BaseInstallerGUIContainer() {
    }

    // Order matters here: the shell must exist before fonts, colours and child canvases are set on
    // it, and every child must exist before updateButtons and pack. The packed size comes from
    // ShellLayout.computeSize, which is the branding background size.
    public void prepareContainer(final IScopedContextProvider context) {
        this.context = context;
        branding = context.getContext(IShellBrandingContext.class);
        final PageToolkit toolkit = new PageToolkit(context);

        // A non-null "oneinstall.appname" system property overrides the branding title as the SWT
        // application name.
        Display.setAppName(System.getProperty("oneinstall.appname", branding.getInstallerTitle()));

        containerDisplay = Display.getDefault();
        containerDisplay.addListener(SWT.OpenDocument, openFileListener);
        createShell();
        shell.setLayout(new ShellLayout());
        final Image[] images = { branding.getWindowIcon128(), branding.getWindowIcon64(), branding.getWindowIcon32(), branding.getWindowIcon16() };

        // Images are set as JFace defaults only when none exist yet, so dialogs opened later share
        // the installer icons.
        if (Window.getDefaultImages() == null || Window.getDefaultImages().length == 0) {
            Window.setDefaultImages(images);
        }
        adjustShellFont();

        shell.setImages(images);

        shell.addShellListener(shellCloseListener);
        // The branding foreground colour is used only when a steps panel with positive width is
        // configured; otherwise the text stays black.
        final boolean steps = branding.getStepsBounds() != null && branding.getStepsBounds().width > 0;
        shell.setForeground(branding.getContentForegroundColor() != null && steps ? branding.getContentForegroundColor() : Display.getCurrent().getSystemColor(
                SWT.COLOR_BLACK));
        shell.setBackground(branding.getContentBackgroundColor() != null ? branding.getContentBackgroundColor() : Display.getCurrent().getSystemColor(
                SWT.COLOR_WHITE));
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        TransCompatibility.setBrandingParenting(shell, branding);

        background = new BackgroundCanvas(branding, shell, branding.isFlatTheme());
        background.setBounds(branding.getBackgroundBounds());

        // The steps panel is optional; when its bounds are missing or have zero width, steps stays
        // null and updateSteps does nothing.
        if (branding.getStepsBounds() != null && branding.getStepsBounds().width > 0) {
            this.steps = new StepsCanvas(branding, this.context, background, this);
            this.steps.setBounds(branding.getStepsBounds());
        }

        buttons = new ButtonsContainer(branding, background, toolkit, this);
        buttons.setBounds(branding.getButtonsBounds());

        final Rectangle workingIndicatorBounds = branding.getWorkingIndicatorBounds();
        workingIndicator = new TransWorkIndicator(branding, background, workingIndicatorBounds.width, workingIndicatorBounds.height, 3,
                branding.isFlatTheme());
        workingIndicator.setBounds(workingIndicatorBounds);

        contentsStack = new TransComposite("contentstack", branding, background, branding.isFlatTheme());
        contentsStack.setBounds(branding.getContentBounds());
        contents = new InstallerContents(branding, contentsStack);
        contents.setData(this);
        // The stack starts with this container's own contents on top; other code compares
        // topControl with contents to see whether a branched container is active.
        contentsStackLayout = new StackLayout();
        contentsStackLayout.marginWidth = 0;
        contentsStackLayout.marginHeight = 0;
        contentsStackLayout.topControl = contents;
        contentsStack.setLayout(contentsStackLayout);
        contentsStack.layout(true);

        updateButtons();

        shell.pack();
        // Centres the packed shell on the primary monitor.
        final Point location = getShellLocation(shell.getBounds());
        shell.setLocation(location.x, location.y);
        shell.setText(branding.getInstallerTitle());
    }

    protected void createShell() {
        shell = new Shell(containerDisplay, SWT.CLOSE | SWT.TITLE);
    }

    // Centres the given size on the primary monitor: for a 1920x1080 monitor at (0,0) and an
    // 800x600 shell, the point is (560 + 0, 240 + 0) = (560, 240).
    protected Point getShellLocation(final Rectangle portalBounds) {
        final Rectangle bounds = Display.getCurrent().getPrimaryMonitor().getBounds();
        return new Point(bounds.x + (bounds.width - portalBounds.width) / 2, bounds.y + (bounds.height - portalBounds.height) / 2);
    }

    // Replaces the shell font with one that getSafeFont fits to a fixed text size; the GC is
    // disposed inside getSafeFont.
    protected void adjustShellFont() {
        final GC gc = new GC(shell);
        gc.setFont(shell.getFont());
        final Font f = getSafeFont(gc);
        shell.setFont(f);
    }

    // Lowers the font size one point at a time until a sample string fits in 175x16 pixels, then
    // disposes the GC and returns the font it fits. For example, with a 12-point system font that
    // measures too wide, it tries 11, then 10, and so on. The loop stops at 4 points even if the
    // text still does not fit. The returned font may be the GC's original font or a new one.
    public Font getSafeFont(final GC gc) {
        boolean match = false;
        boolean created = false;
        // Advanced graphics are turned on everywhere except Windows versions older than Vista; an
        // SWTException from setAdvanced is ignored and measuring continues without it.
        final boolean setAdvanced = !"win32".equals(Platform.getOS()) ? true : OSServices.isWindowsVistaOrLater();
        try {
            if (setAdvanced) {
                gc.setAdvanced(true);
            }
        } catch (final SWTException ex) {
        }
        Font f = gc.getFont();
        final FontData fontDatas[] = f.getFontData();
        // Only the first FontData entry gives the starting size, name and style.
        int size = fontDatas[0].getHeight();
        // The first pass measures with the GC's current font. Only fonts created by this loop are
        // disposed when replaced (tracked by created); the original font is never disposed here.
        do {
            final Point p = gc.stringExtent("Regular text string on windows.");
            if (p.x <= 175 && p.y <= 16) {
                match = true;
            } else {
                if (created) {
                    f.dispose();
                }
                f = new Font(shell.getDisplay(), fontDatas[0].getName(), --size, fontDatas[0].getStyle());
                gc.setFont(f);
                created = true;
            }
        } while (!match && size > 4);
        gc.dispose();
        return f;
    }

    public Display getContainerDisplay() {
        return containerDisplay;
    }

    public void updateButtons() {
        buttons.update(getCurrentPage());
    }

    // Runs the SWT event loop until the shell or display is disposed, then disposes the display if
    // it still exists.
    public void waitForCompletion() {
        final Display display = Display.getDefault();
        while (!display.isDisposed() && !shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        if (!display.isDisposed()) {
            display.dispose();
        }
    }

    // The page is given this container and the current stage module before it is shown. The shell
    // opens only on the first page shown.
    public void showPage(final IContentPage page) {
        page.init(this, stageModule);
        this.currentPage = page;
        contents.showPage(page, this);
        updateButtons();
        if (!isOpen) {
            isOpen = true;
            shell.open();
        }
    }

    // Passes false, so the close goes ahead even when no undo is available.
    public void cancel() {
        close(false);
    }

    // The return value becomes the shell event's doit flag. True lets SWT close the shell at once;
    // this happens when a module allows closing without cancel, or when the close came from the
    // window and nothing can be undone. False keeps the shell open, either because the close is
    // refused or handled by a cancel branch, or because ShellCloseJob will finish it later.
    protected boolean close(final boolean canCancel) {
        if (!canCloseShell()) {
            return false;
        }
        if (canCancel && !context.getContext(IUndoInstallContext.class).canUndo()) {
            return true;
        }

        closing = true;
        // The override flag is set on whichever container is on top, so its waitForModule returns
        // the close result instead of a page result.
        if (contentsStackLayout.topControl == contents) {
            overridingModuleResult = true;
        } else {
            ((BranchedInstallerGUIContainer) contentsStackLayout.topControl.getData()).overridingModuleResult = true;
        }

        final Display display = Display.getCurrent();
        // Page work is cancelled on a system job thread so cancelAndWait does not block the UI
        // thread.
        final Job job = new ShellCloseJob(display);
        job.setSystem(true);
        job.schedule();
        return false;
    }

    // Runs on the UI thread after page work has been cancelled. If undo is possible, the waiting
    // sequence is sent to the undo sequence, which is the unattended one in unattended mode.
    // Otherwise the shell is closed and disposed.
    private void closeInternal() {
        final IUndoInstallContext undoc = context.getContext(IUndoInstallContext.class);
        if (undoc.canUndo()) {
            final IInstallerInstanceContext instanceContext = context.getContext(IInstallerInstanceContext.class);
            String undoSequence;
            if (isUnattended()) {
                undoSequence = instanceContext.getInstallerInstance().getUnattended().getUndoSequence();
            } else {
                undoSequence = instanceContext.getInstallerInstance().getUndoSequence();
            }

            if (contentsStackLayout.topControl == contents) {
                overrideModuleResult = SequenceResult.createJump(new SequenceIdentifier(undoSequence));
            } else {
                ((BranchedInstallerGUIContainer) contentsStackLayout.topControl.getData()).overrideModuleResult = SequenceResult
                        .createJump(new SequenceIdentifier(undoSequence));
            }
            // Wakes the event loop so that waitForModule sees the new override result and returns.
            Display.getCurrent().wake();
        } else {
            // Must be set before shell.close(), or ShellCloseListener would call close(true)
            // again.
            lastClose = true;
            shell.close();
            cleanup();
        }
    }

    // Decides whether a close may proceed now. For a module page with a cancel redirect it starts
    // the cancel branch instead and returns false, so the close is handled by that branch.
    private boolean canCloseShell() {
        if (closing) {
            final IConfigurationContext configurationContext = context.getContext(IConfigurationContext.class);
            final String title = configurationContext.get(ShellCloseKeys.ALREADY_CLOSING_TITLE);
            final String message = configurationContext.get(ShellCloseKeys.ALREADY_CLOSING_MESSAGE);
            MessageDialog.openInformation(shell, title, message);
            return false;
        }
        final IContentPage page = getCurrentPage();
        if (page != null) {
            if (page.blocksShellClose()) {
                showCloseBlocked();
                return false;
            }

            // If the module class, a superclass or any interface has CloseWithoutCancel, no cancel
            // branch is looked for.
            final Module module = page.getModule();
            if (!findAnnotations(module.getClass(), CloseWithoutCancel.class).isEmpty()) {
                return true;
            }

            // A "cancel" redirect on the running processor wins over one on the module; the first
            // match in each list is used.
            MOnRedirect cancelRedirect = null;
            final Processor r = module.getRunningProcessor();
            if (r != null && r.getOnRedirects() != null) {
                for (final MOnRedirect redirect : r.getOnRedirects()) {
                    if (redirect.getOnIdentifier().equals("cancel")) {
                        cancelRedirect = redirect;
                        break;
                    }
                }
            }
            if (cancelRedirect == null && module.getOnRedirects() != null) {
                for (final MOnRedirect redirect : module.getOnRedirects()) {
                    if (redirect.getOnIdentifier().equals("cancel")) {
                        cancelRedirect = redirect;
                        break;
                    }
                }
            }
            if (cancelRedirect == null) {
                return true;
            }
            // The cancel branch runs on a job, and false keeps the shell open until
            // CancelBranchJob decides whether to dispose it.
            final Job job = new CancelBranchJob(module, cancelRedirect);
            job.schedule();
            return false;
        }
        return true;
    }

    private void showCloseBlocked() {
        final IConfigurationContext configurationContext = context.getContext(IConfigurationContext.class);
        final String title = configurationContext.get(ShellCloseKeys.CANCEL_DISABLED_TITLE);
        final String message = configurationContext.get(ShellCloseKeys.CANCEL_DISABLED_MESSAGE);
        MessageDialog.openInformation(shell, title, message);
    }

    // When a branched container is on top, the request goes to that container.
    public void goBack() {
        if (contentsStackLayout.topControl != contents) {
            ((BranchedInstallerGUIContainer) contentsStackLayout.topControl.getData()).goBack();
            return;
        }
        if (currentPage == null || !currentPage.canGoBack()) {
            return;
        }
        final SequenceResult result = currentPage.goBackward();
        if (result == null || result.getType().equals(SequenceResult.SequenceResultType.BREAK)) {
            return;
        }
        // BACK with a page as extra data shows that page in place. BACK with any other extra data
        // falls through, like NEXT and JUMP, and becomes the module result that wakes
        // waitForModule. Other result types are ignored.
        switch (result.getType()) {
            case BACK:
                if (result.getExtraData() instanceof IContentPage) {
                    showPage((IContentPage) result.getExtraData());
                    break;
                }
            case NEXT:
            case JUMP:
                moduleResult = result;
                Display.getDefault().wake();
                break;
        }
    }

    public void goForward() {
        if (contentsStackLayout.topControl != contents) {
            ((BranchedInstallerGUIContainer) contentsStackLayout.topControl.getData()).goForward();
            return;
        }
        if (currentPage == null) {
            return;
        }
        final SequenceResult result = currentPage.goForward();
        if (result == null || result.getType().equals(SequenceResult.SequenceResultType.BREAK)) {
            return;
        }
        // NEXT with a page as extra data shows that page in place. NEXT without one falls through,
        // so the result is handed to the waiting sequence the same way as BACK and JUMP.
        switch (result.getType()) {
            case NEXT:
                if (result.getExtraData() instanceof IContentPage) {
                    showPage((IContentPage) result.getExtraData());
                    break;
                }
            case BACK:
            case JUMP:
                moduleResult = result;
                Display.getDefault().wake();
                break;
        }
    }

    // Pumps events until a result is available or the display or shell is disposed; in that last
    // case it may return null. The result is checked again before sleeping so a result set while
    // dispatching does not leave the thread waiting. An override is used only once, and
    // moduleResult is always cleared on exit so the next wait starts empty.
    public SequenceResult waitForModule() {
        try {
            final Display display = getContainerDisplay();
            while (getModuleResult() == null && !display.isDisposed() && !shell.isDisposed()) {
                if (!display.readAndDispatch() && getModuleResult() == null) {
                    display.sleep();
                }
            }
            final SequenceResult result = getModuleResult();
            if (overridingModuleResult) {
                overridingModuleResult = false;
                overrideModuleResult = null;
            }
            return result;
        } finally {
            moduleResult = null;
        }
    }

    // While a close is in progress, only the override result counts, so a page result set
    // meanwhile is ignored.
    private SequenceResult getModuleResult() {
        if (overridingModuleResult) {
            return overrideModuleResult;
        }
        return moduleResult;
    }

    public void updateSteps() {
        if (steps != null) {
            steps.redraw();
        }
    }

    public boolean hasFinished() {
        return shell.isDisposed();
    }

    // Off the UI thread, disposal is posted with asyncExec and the shell state is checked again
    // when it runs, because it may change first. On the UI thread, the shell is disposed at once.
    public void cleanup() {
        final Display c = Display.getCurrent();
        if (c == null) {
            if (containerDisplay.isDisposed()) {
                return;
            }
            containerDisplay.asyncExec(new Runnable() {

                public void run() {
                    if (containerDisplay == null || containerDisplay.isDisposed() || shell.isDisposed()) {
                        return;
                    }
                    shell.dispose();
                }
            });
        } else if (c != null && !c.isDisposed() && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    public void setModule(final Module module) {
        stageModule = module;
        updateTitle();
    }

    // The title is read from configuration each time, so it follows the current context, and it is
    // set only when it differs from the shell text.
    public void updateTitle() {
        final String title = context.getContext(IConfigurationContext.class).get(ShellBrandingKeys.TITLE);
        if (!shell.getText().equals(title)) {
            shell.setText(title);
        }
    }

    public Module getModule() {
        return stageModule;
    }

    public boolean isUnattended() {
        return unattended;
    }

    public File getUnattendedResponseFile() {
        return unattendedFile;
    }

    public void setUnattended(final boolean unattended, final File unattendedFile) {
        this.unattended = unattended;
        this.unattendedFile = unattendedFile;
    }

    public IContainer startBranch() {
        return new BranchedInstallerGUIContainer(this);
    }

    // With a branched container on top, its page is returned. From a non-UI thread it is read
    // through syncExec on the container display, so this call blocks until the UI thread runs it.
    public IContentPage getCurrentPage() {
        if (contentsStackLayout.topControl == contents) {
            return currentPage;
        } else {
            if (Display.getCurrent() == null) {
                final IContentPage[] arr = new IContentPage[1];
                getContainerDisplay().syncExec(new DetermineCurrentPageRunnable(contentsStackLayout.topControl, arr));
                return arr[0];
            } else {
                return ((BranchedInstallerGUIContainer) contentsStackLayout.topControl.getData()).currentPage;
            }
        }
    }

    // On a UI thread the runnable runs at once; otherwise it runs on the container display and
    // this call waits for it.
    public void runInContainer(final Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            getContainerDisplay().syncExec(runnable);
        }
    }

    public Shell getShell() {
        return shell;
    }

    // Walks the class, its superclasses and its interfaces breadth-first, collecting the given
    // annotation wherever it is declared directly. The inspected set keeps types already done from
    // being queued again.
    private <E extends Annotation> Set<E> findAnnotations(final Class<?> c, final Class<E> annotationClass) {
        final List<Class<?>> toInspect = new ArrayList<Class<?>>();
        toInspect.add(c);
        final Set<Class<?>> inspected = new HashSet<Class<?>>();
        final Set<E> result = new HashSet<E>();
        while (!toInspect.isEmpty()) {
            final Class<?> current = toInspect.remove(0);
            inspected.add(current);
            if (current.getSuperclass() != null && !inspected.contains(current.getSuperclass())) {
                toInspect.add(current.getSuperclass());
            }
            if (current.getInterfaces() != null) {
                for (final Class<?> ii : current.getInterfaces()) {
                    if (!inspected.contains(ii)) {
                        toInspect.add(ii);
                    }
                }
            }
            final E a = current.getAnnotation(annotationClass);
            if (a != null) {
                result.add(a);
            }
        }
        return result;
    }

    // Only this container's own page is cancelled, not a page of a branched container on top.
    public void cleanupProcessors() {
        final IContentPage page = currentPage;
        if (page != null) {
            page.cancelAndWait();
        }
    }

    public void runInBackground(final Processor processor) {
        new BackgroundProcessorJob(processor).start();
    }

    public void notifyExpiredInstaller() {
        Display.getDefault().syncExec(new Runnable() {

            public void run() {
                MessageDialog
                        .openError(
                                null,
                                "Expired Installer",
                                "This installer has expired.  Contact your administrator if you believe you are receiving this message in error.\n\nPlease download a licensed version of this software and try again.");
            }
        });

    }

    public String getMode() {
        return "graphical"; //$NON-NLS-1$
    }

    public Collection<File> getOpenFiles() {
        return openFiles;
    }

    public boolean isBranched() {
        return false;
    }

    // Adding and removing lock the same set that the notify job locks, so a change cannot happen
    // while listeners are being called.
    public void addOpenFileListener(final IOpenFileListener listener) {
        synchronized (openListeners) {
            openListeners.add(listener);
        }
    }

    public void removeOpenFileListener(final IOpenFileListener listener) {
        synchronized (openListeners) {
            openListeners.remove(listener);
        }
    }

    // Window closes other than the final one go through close(true), which may keep the shell open
    // with doit false.
    private final class ShellCloseListener extends ShellAdapter {

        public void shellClosed(final ShellEvent event) {
            if (lastClose) {
                return;
            }
            event.doit = close(true);
        }
    }

    // Sizes the shell to the branding background size and makes the background canvas fill the
    // client area.
    private final class ShellLayout extends Layout {

        protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
            final Rectangle backgroundBounds = branding.getBackgroundBounds();
            return new Point(backgroundBounds.width, backgroundBounds.height);
        }

        protected void layout(final Composite composite, final boolean flushCache) {
            final Rectangle bounds = composite.getClientArea();
            background.setBounds(new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
        }
    }

    private final class OpenFileListener implements Listener {

        /**
         * Every opened path is recorded, even when no listener is registered yet, so getOpenFiles
         * can report files opened before listeners are added.
         */
        public void handleEvent(final Event event) {
            if (openFiles == null) {
                openFiles = new HashSet<File>();
            }
            openFiles.add(new File(event.text));
            InstallLog.io().log(Level.INFO, "Open file triggered for: " + event.text); //$NON-NLS-1$

            if (!openListeners.isEmpty()) {
                final File openFile = new File(event.text);
                // Listeners are called on a system job, not on the UI thread that delivered the
                // event.
                final Job job = new Job("Open File") { //$NON-NLS-1$

                    protected IStatus run(final IProgressMonitor monitor) {
                        synchronized (openListeners) {
                            for (final Iterator i = openListeners.iterator(); i.hasNext();) {
                                final IOpenFileListener listener = (IOpenFileListener) i.next();
                                listener.openFile(openFile);
                            }
                        }
                        return Status.OK_STATUS;
                    }
                };
                job.setSystem(true);
                job.schedule();
            }
        }
    }

    // A low-priority daemon thread, so it does not keep the JVM running. It shows the working
    // indicator while the processor runs, then shows the processor's result or clears the
    // indicator.
    private final class BackgroundProcessorJob extends Thread {

        private Processor processor;

        public BackgroundProcessorJob(final Processor processor) {
            super("background-work");
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(true);
            this.processor = processor;
        }

        @Override
        public void run() {
            final Display display = getShell().getDisplay();
            // Widget changes are posted to the UI thread because this code runs on the background
            // thread.
            display.asyncExec(new Runnable() {

                public void run() {
                    workingIndicator.setWorking(true);
                    workingIndicator.setImage(null);
                    workingIndicator.setToolTipText(processor.getLabelForProgress(null));
                }
            });

            final BackgroundResultVisualization[] result = new BackgroundResultVisualization[1];
            try {
                // Only extra data of type BackgroundResultVisualization is shown; any other result
                // just clears the indicator.
                final Object ro = processor.run(new NullProgressMonitor()).getExtraData();
                if (ro instanceof BackgroundResultVisualization) {
                    result[0] = (BackgroundResultVisualization) ro;
                }
            } finally {
                // The finally block resets the indicator even if the processor throws, unless the
                // display is already disposed.
                if (!display.isDisposed()) {
                    display.asyncExec(new Runnable() {

                        public void run() {
                            if (result[0] == null) {
                                workingIndicator.setWorking(false);
                                workingIndicator.setImage(null);
                                workingIndicator.setToolTipText(null);
                            } else {
                                // The image is found in the images context bound to the result's
                                // own scoped provider, by the key the result gives.
                                final Image image = context.getContext(IImagesContext.class).getBoundTo(result[0].getScopedContentProvider())
                                        .get(result[0].getImage());
                                final String tooltip = result[0].getTooltip();
                                workingIndicator.setWorking(false);
                                workingIndicator.setImage(image);
                                workingIndicator.setToolTipText(tooltip);
                            }

                        }
                    });
                }
            }
        }
    }

    private final class DetermineCurrentPageRunnable implements Runnable {

        private final Control topControl;

        private final IContentPage[] result;

        private DetermineCurrentPageRunnable(final Control topControl, final IContentPage[] result) {
            this.topControl = topControl;
            this.result = result;
        }

        public void run() {
            result[0] = ((BranchedInstallerGUIContainer) topControl.getData()).currentPage;
        }
    }

    // Branch identity for the cancel sequence; it shares this container's context provider.
    @BranchID(value = "cancel")
    private final class CancelBranch implements IBranch {

        public IScopedContextProvider getContextProvider() {
            return context;
        }
    }

    private final class CancelBranchJob extends Job {

        private MOnRedirect cancelOn;

        private Module module;

        private CancelBranchJob(final Module module, final MOnRedirect cancelOn) {
            super("close-branch");
            setSystem(false);
            this.cancelOn = cancelOn;
            this.module = module;
        }

        /**
         * Pauses the module while the cancel sequence runs. Only a JUMP to RETURN_TO_PARENT counts
         * as going back to the installer; any other result, or SequenceTerminated, disposes the
         * shell. The module is unpaused only if this job paused it and the branch went back.
         */
        protected IStatus run(final IProgressMonitor monitor) {
            final boolean wasPaused = module.isPaused();
            if (!wasPaused) {
                module.setPaused(true);
            }
            boolean returnedToParent = false;
            try {
                try {
                    final SequenceResult result = context.getSequenceMachine().branchTo(new CancelBranch(), cancelOn.getSequence());
                    if (result.getType() == SequenceResult.SequenceResultType.JUMP) {
                        // RETURN_TO_PARENT is matched by identity, not by equals.
                        returnedToParent = result.getSequenceIdentifier() == ISequenceIdentifier.RETURN_TO_PARENT;
                    }
                } catch (final SequenceTerminated e) {
                    returnedToParent = false;
                }
                if (!shell.isDisposed() && !returnedToParent) {
                    cleanup();
                }
            } finally {
                if (!wasPaused && returnedToParent) {
                    module.setPaused(false);
                }
            }
            return Status.OK_STATUS;
        }
    }

    // Runs on a worker thread so the page can be cancelled and waited for without freezing the UI.
    // closeInternal is then posted back to the display the close came from.
    private final class ShellCloseJob extends Job {

        private final Display display;

        private ShellCloseJob(final Display display) {
            super("close-job");
            this.display = display;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            final IContentPage p = getCurrentPage();
            if (p != null) {
                p.cancelAndWait();
            }
            display.asyncExec(new Runnable() {

                public void run() {
                    closeInternal();
                }
            });
            return Status.OK_STATUS;
        }
    }
}
