/*
 * Checks, with a proxy container whose only behavior is counting goForward calls (every call
 * answers null), that a file opened before the page's location field exists and then again once it
 * does leads to a single move forward.
 */
package com.privavik.pulse.installer.module.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.installer.container.ui.IGUIContainer;

import java.io.File;
import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class WelcomeExternalLineupPageTest {

	/**
	 * An open-file event before the body, then the body's replay of it: one move forward.
	 */
	@Test
	void fileOpenedBeforeTheBodyMovesForwardOnce() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			int[] forwards = { 0 };
			IGUIContainer container = (IGUIContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IGUIContainer.class }, (proxy, method, args) -> {
						if (method.getName().equals("goForward")) {
							forwards[0]++;
						}
						return null;
					});
			WelcomeExternalLineupPage page = new WelcomeExternalLineupPage(container);
			page.init(container, new WelcomeExternalLineupModule());
			File file = new File("example.oneinstall");
			page.openFile(file);
			page.locationText = new Text(shell, SWT.BORDER);
			page.openFile(file);
			// Runs every event already queued on the display, so work posted there is counted
			// before the assert.
			while (display.readAndDispatch()) {
			}
			assertEquals(1, forwards[0]);
		} finally {
			shell.dispose();
		}
	}
}
