package com.google.eclipse.mechanic.internal;

import com.google.eclipse.mechanic.Task;
import com.google.eclipse.mechanic.TaskCollector;
import com.google.eclipse.mechanic.TaskScanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Stand-in for the IDE with Workspace Mechanic (no registry serves the Mechanic; the workbench is
 * Eclipse's own). The application starts the workbench with one window and, once it is up, runs
 * the Mechanic's pass: the tasks of the scanners registered on com.google.eclipse.mechanic.scanners
 * are each evaluated, repaired when not done, and evaluated again; then the workbench closes. It
 * prints what it does ([mechanic] lines) and each dialog that opens ([dialog] its title, then its
 * texts). The user's answers to the dialogs are the buttons named by -Dmechanic.answers (labels,
 * comma-separated, in order); without them the user clicks.
 */
public class StandInHost implements IApplication {

	private static final String SCANNERS = "com.google.eclipse.mechanic.scanners";

	/** The window's (empty) perspective. */
	public static class Perspective implements IPerspectiveFactory {
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
		}
	}

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		try {
			watchDialogs(display);
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "com.google.eclipse.mechanic.internal.perspective";
				}

				public void postStartup() {
					new Job("Workspace Mechanic") {
						protected IStatus run(IProgressMonitor monitor) {
							try {
								runTasks(monitor);
							} finally {
								display.asyncExec(() -> PlatformUI.getWorkbench().close());
							}
							return Status.OK_STATUS;
						}
					}.schedule();
				}
			});
			return code == PlatformUI.RETURN_OK ? EXIT_OK : Integer.valueOf(code);
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}

	private void runTasks(IProgressMonitor monitor) {
		final List<Task> tasks = new ArrayList<Task>();
		TaskCollector collector = tasks::add;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(SCANNERS)) {
			try {
				((TaskScanner) element.createExecutableExtension("class")).scan(collector);
			} catch (CoreException e) {
				print("[mechanic] the scanner of " + element.getContributor().getName() + " failed: " + e.getMessage());
			}
		}
		print("[mechanic] " + tasks.size() + " task(s)");
		for (Task task : tasks) {
			boolean done = task.getEvaluator().evaluate();
			print("[mechanic] " + task.getTitle() + ": " + (done ? "done" : "not done"));
			if (!done) {
				IStatus status = task.getRepairAction().repair(monitor);
				print("[mechanic] " + task.getTitle() + " repaired: " + describe(status));
				print("[mechanic] " + task.getTitle() + ": " + (task.getEvaluator().evaluate() ? "done" : "not done"));
			}
		}
	}

	private static String describe(IStatus status) {
		String[] severities = { "OK", "INFO", "WARNING", "", "ERROR", "", "", "", "CANCEL" };
		StringBuilder text = new StringBuilder(severities[status.getSeverity()]).append(' ').append(status.getMessage());
		if (status.getException() != null) {
			text.append(" (").append(status.getException()).append(')');
		}
		for (IStatus child : status.getChildren()) {
			text.append("; ").append(describe(child));
		}
		return text.toString();
	}

	private void watchDialogs(final Display display) {
		final Deque<String> answers = new ArrayDeque<String>();
		String property = System.getProperty("mechanic.answers", "");
		if (property.length() > 0) {
			answers.addAll(Arrays.asList(property.split(",")));
		}
		final Set<Shell> seen = new HashSet<Shell>();
		display.addFilter(SWT.Show, (Event event) -> {
			if (!(event.widget instanceof Shell) || ((Shell) event.widget).getParent() == null || !seen.add((Shell) event.widget)) {
				return;
			}
			final Shell shell = (Shell) event.widget;
			print("[dialog] " + shell.getText());
			printTexts(shell);
			final String answer = answers.poll();
			if (answer != null) {
				display.asyncExec(() -> press(shell, answer));
			}
		});
	}

	private void printTexts(Composite composite) {
		for (Control control : composite.getChildren()) {
			String text = control instanceof Label ? ((Label) control).getText() : control instanceof Text ? ((Text) control).getText() : "";
			if (text.length() > 0) {
				print("  " + text.replace("\n", "\n  "));
			}
			if (control instanceof Composite) {
				printTexts((Composite) control);
			}
		}
	}

	private void press(Shell shell, String label) {
		Button button = findButton(shell, label);
		if (button == null || !button.isEnabled()) {
			print("[dialog] " + shell.getText() + " has no enabled button " + label);
			return;
		}
		print("[dialog] " + shell.getText() + ": " + label);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private Button findButton(Composite composite, String label) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && label.equals(((Button) control).getText().replace("&", ""))) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = findButton((Composite) control, label);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private static void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
