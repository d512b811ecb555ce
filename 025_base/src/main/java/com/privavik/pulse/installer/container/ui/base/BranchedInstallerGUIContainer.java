/*
 * Acts as the container for an installer branch that reuses the base container's shell, page stack
 * and button bar. prepareContainer adds its own InstallerContents to the base's stack and records
 * the control that was on top, and cleanup restores that control and disposes the contents, so
 * prepareContainer must run before showPage or cleanup. The buttons call goBack and goForward,
 * which either show a follow-up page inline or store a SequenceResult and wake the display;
 * waitForModule pumps SWT events until that result arrives. Most other calls are forwarded to the
 * base container.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.IOpenFileListener;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.util.Collection;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@ConfigurationConsumer( { ShellCloseKeys.class, ShellBrandingKeys.class })
@ContextConsumer( { IShellBrandingContext.class, IStepsContext.class,
        IConfigurationContext.class, IInstallerInstanceContext.class,
        IUndoInstallContext.class })
public class BranchedInstallerGUIContainer implements IGUIContainer {

    protected BaseInstallerGUIContainer baseContainer;

    protected IScopedContextProvider contextProvider;
    protected IContentPage currentPage;
    // When overridingModuleResult is true, getModuleResult reports overrideModuleResult instead of
    // moduleResult; waitForModule clears both after one wait.
    protected SequenceResult overrideModuleResult;
    protected boolean overridingModuleResult;

    // Set by cleanup; later cleanup calls then return at once and hasFinished reports true.
    private boolean finished = false;
    private Module module;
    private SequenceResult moduleResult;

    private InstallerContents contents;
    private TransComposite contentsStack;

    // The base stack's visible control at the time this branch was prepared, put back on top by
    // cleanup.
    private Control previousTopOfStack;

    BranchedInstallerGUIContainer(BaseInstallerGUIContainer baseContainer) {
        this.baseContainer = baseContainer;
    }

    public void prepareContainer(IScopedContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        contentsStack = this.baseContainer.contentsStack;
        contents = new InstallerContents(
                this.contextProvider
                        .getContext(IShellBrandingContext.class), contentsStack);
        // Stores this branch as the contents composite's data.
        contents.setData(this);

        // Read before any showPage call, which moves this branch's contents to the top.
        previousTopOfStack = ((StackLayout) contentsStack.getLayout()).topControl;
    }

    public void updateSteps() {
        baseContainer.updateSteps();
    }

    public boolean hasFinished() {
        // A branch counts as finished once it is cleaned up or once the base container itself has
        // finished.
        if (!finished && !baseContainer.hasFinished()) {
            return false;
        }

        return true;
    }

    public void cleanup() {
        if (finished) {
            return;
        }

        if (contentsStack != null) {
            StackLayout layout = (StackLayout) contentsStack.getLayout();
            if (layout != null) {
                layout.topControl = previousTopOfStack;
                // layout(true) makes the StackLayout actually show the restored control.
                contentsStack.layout(true);
            }

            if (contents != null && !contents.isDisposed()) {
                contents.dispose();
                // The shared button bar is refreshed once this branch's page is gone.
                updateButtons();
            }
        }

        finished = true;
    }

    public boolean isUnattended() {
        return baseContainer.isUnattended();
    }

    public File getUnattendedResponseFile() {
        return baseContainer.getUnattendedResponseFile();
    }

    // Unattended state lives only on the base container; a branch just reports it.
    public void setUnattended(boolean unattended, File unattendedFile) {
        throw new IllegalStateException(
                "Unattended can only be enabled on the base container");
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }

    public IContainer startBranch() {
        return baseContainer.startBranch();
    }

    public void showPage(IContentPage page) {
        // The page gets this branch and its module before the contents build its control.
        page.init(this, module);
        currentPage = page;

        contents.showPage(page, this);
        StackLayout layout = (StackLayout) contentsStack.getLayout();
        // Relayout only when the stack is not already showing this branch's contents.
        if (layout.topControl != contents) {
            layout.topControl = contents;
            contentsStack.layout(true);
        }
        updateButtons();
    }

    public void goBack() {
        if (currentPage == null || !currentPage.canGoBack()) {
            return;
        }

        // A null or BREAK result keeps the current page.
        SequenceResult result = currentPage.goBackward();
        if (result == null
                || result.getType().equals(
                        SequenceResult.SequenceResultType.BREAK)) {
            return;
        }

        // BACK carrying a page shows it inline; any other BACK, or JUMP, is stored for
        // waitForModule and the display is woken so its sleep returns. Any other type is ignored.
        switch (result.getType()) {
        case BACK:
            if (result.getExtraData() instanceof IContentPage) {
                showPage((IContentPage) result.getExtraData());
                break;
            }
            // fall-through
        case JUMP:
            moduleResult = result;
            Display.getDefault().wake();
            break;
        }
    }

    public void goForward() {
        if (currentPage == null) {
            return;
        }

        SequenceResult result = currentPage.goForward();

        if (result == null
                || result.getType().equals(
                        SequenceResult.SequenceResultType.BREAK)) {
            return;
        }

        // NEXT carrying a page shows it inline; any other NEXT, as well as BACK and JUMP, is
        // stored for waitForModule. Unlike goBack, BACK here is handed on whether or not it
        // carries a page.
        switch (result.getType()) {
        case NEXT:
            if (result.getExtraData() instanceof IContentPage) {
                showPage((IContentPage) result.getExtraData());
                break;
            }
            // fall-through
        case BACK:
        case JUMP:
            moduleResult = result;
            Display.getDefault().wake();
            break;
        }
    }

    public void cancel() {
        baseContainer.close(false);
    }

    public void updateButtons() {
        baseContainer.updateButtons();
    }

    public SequenceResult waitForModule() {
        try {
            Display display = getContainerDisplay();

            // The loop also ends if the display or shell is disposed, in which case the returned
            // result may be null.
            while (getModuleResult() == null && !display.isDisposed()
                    && !baseContainer.shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    // Checks again after an empty queue because a dispatched event may just have
                    // set the result; sleeping then would stall until the next event.
                    if (getModuleResult() == null) {
                        display.sleep();
                    }
                }
            }

            SequenceResult result = getModuleResult();
            // An override is used for one wait only.
            if (overridingModuleResult) {
                overridingModuleResult = false;
                overrideModuleResult = null;
            }
            return result;
        } finally {
            // Cleared even on failure so the next wait starts without a stale result.
            moduleResult = null;
        }
    }

    private SequenceResult getModuleResult() {
        if (overridingModuleResult) {
            return overrideModuleResult;
        } else {
            return moduleResult;
        }
    }

    public Display getContainerDisplay() {
        return baseContainer.getContainerDisplay();
    }

    public void runInContainer(Runnable runnable) {
        // A non-null current display means the caller is already on a UI thread, so the runnable
        // runs inline; otherwise syncExec blocks until the UI thread has run it.
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            try {
                getContainerDisplay().syncExec(runnable);
            } catch (SWTException e) {
                // syncExec wraps the runnable's exception in SWTException; a SequenceTerminated
                // cause is rethrown as a new SequenceTerminated on this thread with the original
                // as cause, so callers can still catch it by type.
                if (e.getCause() instanceof SequenceTerminated) {
                    SequenceTerminated terminated = new SequenceTerminated();
                    terminated.initCause(e.getCause());
                    terminated.fillInStackTrace();

                    throw terminated;
                }
                throw e;
            }
        }
    }

    public Shell getShell() {
        return baseContainer.getShell();
    }

    public void cleanupProcessors() {
        // Copied to a local so the null check and the call use the same page.
        IContentPage page = currentPage;
        if (page != null) {
            page.cancelAndWait();
        }
    }

    public void runInBackground(Processor processor) {
        baseContainer.runInBackground(processor);
    }

    public void notifyExpiredInstaller() {
        baseContainer.notifyExpiredInstaller();
    }

    public String getMode() {
        return "graphical"; // the only possibility for branched containers
    }

    public void updateTitle() {
        baseContainer.updateTitle();
    }

    public Collection<File> getOpenFiles() {
        return baseContainer.getOpenFiles();
    }

    public void addOpenFileListener(IOpenFileListener listener) {
        baseContainer.addOpenFileListener(listener);
    }

    public void removeOpenFileListener(IOpenFileListener listener) {
        baseContainer.removeOpenFileListener(listener);
    }

    public boolean isBranched() {
        return true;
    }
}
