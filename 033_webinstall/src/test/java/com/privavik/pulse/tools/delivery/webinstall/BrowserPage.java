package com.privavik.pulse.tools.delivery.webinstall;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The browser's part for the web-install applet (an example: browsers no longer host applets).
 * It is the page that embeds DeliveryWebFlowApplet: the applet's parameters (AppletStub), its
 * context, which is also the page's window that the applet calls back (each sdc* call is printed
 * and recorded), and the page's answer to sdcAskLaunch. It runs the applet as a browser does:
 * init and start, then stop and destroy when the page is left.
 *
 * Usage: BrowserPage web.installer.ws package.guid package.version [launch|cancel]
 */
public class BrowserPage extends JSObject implements AppletStub, AppletContext {

	final Map<String, String> parameters = new HashMap<String, String>();

	/** The page's callbacks in the order the applet made them: name, then the arguments. */
	final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

	private final boolean launch;

	private DeliveryWebFlowApplet applet;

	private boolean active;

	public BrowserPage(String webInstallerWS, String guid, String version, boolean launch) {
		parameters.put("web.installer.ws", webInstallerWS);
		parameters.put("package.guid", guid);
		parameters.put("package.title", guid);
		parameters.put("package.version", version);
		parameters.put("background.color", "#FFFFFF");
		this.launch = launch;
	}

	public void run() {
		applet = new DeliveryWebFlowApplet();
		applet.setStub(this);
		applet.init();
		active = true;
		applet.start();
		active = false;
		applet.stop();
		applet.destroy();
	}

	/** The last callback that is not a trace, e.g. sdcFinished: name, then the arguments. */
	public List<Object> lastCall() {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (!((String) calls.get(i).get(0)).startsWith("sdcTrace")) {
				return calls.get(i);
			}
		}
		return Collections.<Object>singletonList(null);
	}

	public Object call(String methodName, Object... args) throws JSException {
		List<Object> call = new ArrayList<Object>();
		call.add(methodName);
		Collections.addAll(call, args);
		calls.add(call);
		StringBuilder line = new StringBuilder("[page] ").append(methodName);
		for (Object arg : args) {
			// a trace's details are a stack trace: its first line is enough here
			line.append(" | ").append(arg == null ? null : String.valueOf(arg).split("\n")[0].trim());
		}
		System.out.println(line);
		if ("sdcAskLaunch".equals(methodName)) {
			if (launch) {
				applet.doLaunch();
			} else {
				applet.cleanup();
			}
		}
		return null;
	}

	public Object eval(String s) throws JSException {
		throw new JSException("The page runs no script: " + s);
	}

	public Object getMember(String name) throws JSException {
		throw new JSException("The page has no member " + name);
	}

	public void setMember(String name, Object value) throws JSException {
		throw new JSException("The page has no member " + name);
	}

	public void removeMember(String name) throws JSException {
		throw new JSException("The page has no member " + name);
	}

	public Object getSlot(int index) throws JSException {
		throw new JSException("The page has no slot " + index);
	}

	public void setSlot(int index, Object value) throws JSException {
		throw new JSException("The page has no slot " + index);
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("[page] open " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("[page] status " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}

	public static void main(String[] args) {
		BrowserPage page = new BrowserPage(args[0], args[1], args[2], args.length < 4 || "launch".equals(args[3]));
		page.run();
		System.exit("sdcFinished".equals(page.lastCall().get(0)) ? 0 : 1);
	}
}
