package com.privavik.pulse.installer.application;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Plays the steps of a WizardIT job on the installer's window, through the container's own calls
 * (the buttons' goForward and cancel) and the widgets' events, and prints what it sees:
 * <ul>
 * <li>{@code page:Name} waits for the page of that class (or of one of Name|Other), prints it with
 * its Next state, texts and field messages
 * (and, with -Dwizard.screenshots=DIR, saves the window as DIR/NN-Name.png);</li>
 * <li>{@code next} presses Next (which must be on), {@code cancel} presses Cancel;</li>
 * <li>{@code close} closes the window as its title bar's X does (Shell.close(): the shell's close
 * event, which the container may refuse);</li>
 * <li>{@code text:VALUE} types VALUE into the page's text field, {@code fill:VALUE} into its first
 * empty one, {@code password:VALUE} into its password field, {@code spin:N} sets its spinner;</li>
 * <li>{@code click:TEXT} clicks the control that shows TEXT or has it as its tooltip (a choice, a
 * check box, an image button), or selects the row of the page's table that shows it;</li>
 * <li>{@code wait:FILE} waits for the test to make FILE (what it does meanwhile, the page sees
 * after);</li>
 * <li>{@code end} waits for the run to end.</li>
 * </ul>
 * Linked by WizardDriver against the installer's bundles; returns whether every step was played.
 */
public class WizardSteps {

	private Display display;

	private int shots;

	public boolean play(Thread installer, String[] steps) throws Exception {
		long until = System.currentTimeMillis() + 120000;
		while ((display = Display.findDisplay(installer)) == null && installer.isAlive() && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		if (display == null) {
			return false;
		}
		for (String step : steps) {
			String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : null;
			boolean done;
			if (step.startsWith("page:")) {
				done = waitForPage(argument);
			} else if (step.startsWith("wait:")) {
				long waitUntil = System.currentTimeMillis() + 120000;
				while (!new File(argument).exists() && System.currentTimeMillis() < waitUntil) {
					Thread.sleep(100);
				}
				done = new File(argument).exists();
			} else if (step.equals("end")) {
				installer.join(120000);
				done = !installer.isAlive();
			} else {
				done = onDisplay(() -> act(step, argument));
			}
			System.out.println((done ? "step " : "step failed ") + step);
			if (!done) {
				return false;
			}
		}
		return true;
	}

	private boolean waitForPage(String name) throws Exception {
		long until = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < until) {
			boolean shown = onDisplay(() -> {
				IContentPage page = currentPage();
				if (page == null || !List.of(name.split("\\|")).contains(page.getClass().getSimpleName())) {
					return false;
				}
				System.out.println("page " + page.getClass().getSimpleName() + " next=" + page.isComplete());
				for (String text : texts(container().getShell(), new ArrayList<String>())) {
					System.out.println("text " + text);
				}
				// the messages a page shows beside its fields
				for (Class<?> type = page.getClass(); type != null; type = type.getSuperclass()) {
					for (Field field : type.getDeclaredFields()) {
						if (field.getType() == ControlDecoration.class) {
							field.setAccessible(true);
							ControlDecoration decoration = (ControlDecoration) field.get(page);
							if (decoration != null && decoration.isVisible()) {
								System.out.println("message " + decoration.getDescriptionText());
							}
						}
					}
				}
				screenshot(page.getClass().getSimpleName());
				return true;
			});
			if (shown) {
				return true;
			}
			Thread.sleep(250);
		}
		return false;
	}

	private boolean act(String step, String argument) throws Exception {
		IGUIContainer container = container();
		if (step.equals("next")) {
			if (!currentPage().isComplete()) {
				return false;
			}
			container.goForward();
		} else if (step.equals("cancel")) {
			container.cancel();
		} else if (step.equals("close")) {
			container.getShell().close();
		} else if (step.startsWith("text:") || step.startsWith("fill:") || step.startsWith("password:")) {
			Text text = step.startsWith("password:") ? password(container.getShell())
					: find(container.getShell(), Text.class, step.startsWith("fill:") ? "" : null);
			if (text == null) {
				return false;
			}
			text.setText(argument);
		} else if (step.startsWith("spin:")) {
			Spinner spinner = find(container.getShell(), Spinner.class, null);
			if (spinner == null) {
				return false;
			}
			spinner.setSelection(Integer.parseInt(argument));
			spinner.notifyListeners(SWT.Modify, new Event());
		} else if (step.startsWith("click:")) {
			Control control = find(container.getShell(), Control.class, argument);
			Table table = find(container.getShell(), Table.class, null);
			if (control == null && table != null) {
				// a row of the page's table
				for (TableItem item : table.getItems()) {
					if (item.getText().equals(argument)) {
						table.setSelection(item);
						Event event = new Event();
						event.item = item;
						table.notifyListeners(SWT.Selection, event);
						return true;
					}
				}
			}
			if (control == null) {
				return false;
			}
			Rectangle bounds = control.getBounds();
			// posted: what the click starts (a branch's page) may run its own event loop
			display.asyncExec(() -> {
				for (int type : new int[] { SWT.MouseEnter, SWT.MouseDown, SWT.MouseUp }) {
					Event event = new Event();
					event.button = 1;
					event.x = bounds.width / 2;
					event.y = bounds.height / 2;
					control.notifyListeners(type, event);
				}
			});
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The window's container: the one the shell's contents name as theirs and that knows the page
	 * on top (the main container; a branch's page is shown through it).
	 */
	private IGUIContainer container() {
		for (Shell shell : display.getShells()) {
			IGUIContainer container = container(shell);
			if (container != null) {
				return container;
			}
		}
		return null;
	}

	private IGUIContainer container(Control control) {
		if (control.getData() instanceof IGUIContainer && !((IGUIContainer) control.getData()).isBranched()) {
			return (IGUIContainer) control.getData();
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				IGUIContainer container = container(child);
				if (container != null) {
					return container;
				}
			}
		}
		return null;
	}

	private IContentPage currentPage() throws Exception {
		IGUIContainer container = container();
		return container == null ? null : (IContentPage) container.getClass().getMethod("getCurrentPage").invoke(container);
	}

	/**
	 * The first visible control of the type under control (depth first) that shows the text, when
	 * one is given.
	 */
	private <T extends Control> T find(Control control, Class<T> type, String text) {
		if (!control.isVisible()) {
			return null;
		}
		if (type.isInstance(control) && (text == null || text.equals(text(control)) || text.equals(control.getToolTipText()))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Text password(Control control) {
		if (control instanceof Text && control.isVisible() && (control.getStyle() & SWT.PASSWORD) != 0) {
			return (Text) control;
		}
		if (control instanceof Composite && control.isVisible()) {
			for (Control child : ((Composite) control).getChildren()) {
				Text found = password(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<String> texts(Control control, List<String> texts) {
		if (control.isVisible()) {
			String text = text(control);
			if (text != null && !text.isEmpty()) {
				texts.add(control.getClass().getSimpleName() + " " + text.replace('\n', ' '));
			}
			if (control instanceof Composite) {
				for (Control child : ((Composite) control).getChildren()) {
					texts(child, texts);
				}
			}
		}
		return texts;
	}

	private static String text(Control control) {
		try {
			Method getText = control.getClass().getMethod("getText");
			return getText.getReturnType() == String.class ? (String) getText.invoke(control) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void screenshot(String name) {
		String directory = System.getProperty("wizard.screenshots");
		if (directory == null) {
			return;
		}
		Shell shell = container().getShell();
		Rectangle bounds = shell.getBounds();
		Image image = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(display);
		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(new File(directory, String.format("%02d-%s.png", ++shots, name)).getPath(), SWT.IMAGE_PNG);
		image.dispose();
	}

	private interface Action {

		boolean run() throws Exception;
	}

	private boolean onDisplay(Action action) throws Exception {
		AtomicReference<Object> result = new AtomicReference<Object>(false);
		if (display.isDisposed()) {
			return false;
		}
		display.syncExec(() -> {
			try {
				result.set(action.run());
			} catch (Exception e) {
				result.set(e);
			}
		});
		if (result.get() instanceof Exception) {
			throw (Exception) result.get();
		}
		return (Boolean) result.get();
	}
}
