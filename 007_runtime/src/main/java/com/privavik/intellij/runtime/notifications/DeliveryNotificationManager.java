/*
 * Shows delivery notifications as IDE balloons through one shared instance. Each request becomes
 * an Eclipse Job. The job uses the window passed in, or one found by getWindow, and on the event
 * thread it creates a balloon, attaches the optional popup listener and hands it to showBalloon,
 * which adds it to the frame's balloon layout. When no IdeFrame is available, the job reschedules
 * itself 30 seconds later, so the request waits until a project frame exists.
 */
package com.privavik.intellij.runtime.notifications;

import com.intellij.ide.FrameStateManager;
import com.intellij.notification.Notification;
import com.intellij.notification.impl.NotificationsManagerImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.BalloonImpl;
import com.intellij.ui.BalloonLayout;
import com.intellij.util.ui.UIUtil;

import java.awt.Window;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DeliveryNotificationManager {

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static DeliveryNotificationManager instance = new DeliveryNotificationManager();

    private DeliveryNotificationManager() {
    }

    public static DeliveryNotificationManager getInstance() {
        return instance;
    }

    public void showNotification(final DeliveryNotification userNotification) {
        // A null window and listener make the job look up a window itself and skip listener
        // registration.
        showNotification(userNotification, null, null);
    }

    public void showNotification(final DeliveryNotification userNotification, Window window, JBPopupListener listener) {
        // Scheduling returns at once and the balloon appears later on the UI thread, so a caller
        // that needs to know when it closes must pass a listener.
        new ShowNotificationJob(window, userNotification, listener).schedule();
    }

    /**
     * Prefers the window the notifications manager picks for balloons and falls back to the first
     * non-null project frame; it returns null when neither exists.
     */
    public Window getWindow() {
        Window w = NotificationsManagerImpl.findWindowForBalloon(null);
        if (w == null) {
            WindowManager windowManager = WindowManager.getInstance();
            if (w == null) {
                IdeFrame[] projectFrames = windowManager.getAllProjectFrames();
                if (projectFrames != null) {
                    for (IdeFrame frame : projectFrames) {
                        if (frame != null) {
                            w = (Window) frame;
                            break;
                        }
                    }
                }
            }
        }

        return w;
    }

    private void showBalloon(final Notification notification, Window window, final Balloon balloon) {
        // Registering the balloon under the application disposable ties its disposal to the
        // application, including on the early-return paths below where it is hidden without being
        // shown.
        Disposer.register(ApplicationManager.getApplication(), balloon);

        if (notification.isExpired()) {
            balloon.hide();
            return;
        }

        // The cast relies on the caller passing an IdeFrame, which the job checks before calling.
        BalloonLayout layout = (((IdeFrame) window).getBalloonLayout());
        if (layout == null) {
            balloon.hide();
            return;
        }

        layout.add(balloon);

        ((BalloonImpl) balloon).startFadeoutTimer(0);
        // Once the application is active, the fade-out is restarted with zero delay and clicks
        // outside no longer hide the balloon; the disposal check skips balloons that were already
        // closed in the meantime.
        FrameStateManager.getInstance().getApplicationActive().doWhenDone(new Runnable() {
            @Override
            public void run() {
                if (balloon.isDisposed())
                    return;

                ((BalloonImpl) balloon).startFadeoutTimer(0);
                ((BalloonImpl) balloon).setHideOnClickOutside(false);
            }
        });
    }

    private class ShowNotificationJob extends Job {
        private Window window;
        private DeliveryNotification notification;
        private JBPopupListener listener;

        public ShowNotificationJob(Window window, DeliveryNotification userNotification, JBPopupListener listener) {
            super("Show notification job");
            this.window = window;
            this.notification = userNotification;
            this.listener = listener;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {

            // An explicit window wins. Otherwise the window is looked up on every run, so a retry
            // can find a frame that appeared after the first attempt.
            Window workingWindow = window != null ? window : getWindow();

            if ((workingWindow instanceof IdeFrame)) {
                final IdeFrame ideFrame = (IdeFrame) workingWindow;
                // Balloon creation and layout touch Swing, so they run on the event dispatch
                // thread.
                UIUtil.invokeLaterIfNeeded(new Runnable() {
                    @Override
                    public void run() {

                        final Balloon balloon =
                                NotificationsManagerImpl.createBalloon(ideFrame, notification, true, false);

                        if (listener != null)
                            balloon.addListener(listener);

                        showBalloon(notification, workingWindow, balloon);
                    }
                });

            } else {
                // no frame available yet, retry later
                schedule(30000);
            }
            // Returns OK even after rescheduling; the retry is the pending scheduled run, not a
            // failure status.
            return Status.OK_STATUS;

        }
    }
}
