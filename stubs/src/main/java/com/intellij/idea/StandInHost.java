// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves: the host's
// part and no more. It reads the plug-ins' META-INF/plugin.xml, creates their application
// components and calls them as the IDE does, and shows their balloons on standard output.
package com.intellij.idea;

import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.BalloonImpl;
import com.intellij.ui.BalloonLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.event.HyperlinkEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts on an IDE home: loads its bin/idea.properties into the system properties (as the IDE
 * does, ${user.home} and a leading ~ expanded), opens a main window, then starts every plug-in in
 * plugins/ of the home and in idea.plugins.path: a folder whose META-INF/plugin.xml, or that of a
 * jar in its lib/, names application components. The plug-in's classes are those of its lib/*.jar
 * and classes/, else the host's own class path. On standard input: "click N [M]" follows the M-th
 * link (default 1) of balloon N, "close N" closes balloon N, "exit" (or the end of input) exits.
 */
public class StandInHost {

	private static final Pattern LINK = Pattern.compile("href=\"([^\"]*)\"");

	private final List<ApplicationComponent> components = new ArrayList<ApplicationComponent>();
	private Frame frame;

	public static void main(String[] args) throws Exception {
		StandInHost host = start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && host.command(line.trim())) {
		}
		host.stop();
		System.exit(0);
	}

	public static StandInHost start(File home) throws Exception {
		StandInHost host = new StandInHost();
		System.setProperty("idea.home.path", home.getAbsolutePath());
		File ideaProperties = new File(home, "bin/idea.properties");
		if (ideaProperties.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(ideaProperties)) {
				properties.load(in);
			}
			for (String name : properties.stringPropertyNames()) {
				String value = properties.getProperty(name).replace("${user.home}", System.getProperty("user.home"));
				if (value.startsWith("~/")) {
					value = System.getProperty("user.home") + value.substring(1);
				}
				System.setProperty(name, value);
			}
		}
		host.frame = new Frame();
		host.frame.setSize(800, 600);
		host.frame.setVisible(true);
		WindowManager.getInstance().frameOpened(host.frame);
		List<File> pluginFolders = new ArrayList<File>();
		pluginFolders.add(new File(home, "plugins"));
		if (System.getProperty("idea.plugins.path") != null) {
			pluginFolders.add(new File(System.getProperty("idea.plugins.path")));
		}
		for (File folder : pluginFolders) {
			File[] plugins = folder.listFiles(File::isDirectory);
			if (plugins != null) {
				for (File plugin : plugins) {
					host.startPlugin(plugin);
				}
			}
		}
		return host;
	}

	private void startPlugin(File plugin) throws Exception {
		List<URL> classPath = new ArrayList<URL>();
		Document descriptor = null;
		File xml = new File(plugin, "META-INF/plugin.xml");
		if (xml.isFile()) {
			descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		}
		File[] jars = new File(plugin, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			classPath.add(jar.toURI().toURL());
			try (ZipFile zip = new ZipFile(jar)) {
				ZipEntry entry = zip.getEntry("META-INF/plugin.xml");
				if (descriptor == null && entry != null) {
					try (InputStream in = zip.getInputStream(entry)) {
						descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					}
				}
			}
		}
		if (descriptor == null) {
			return;
		}
		if (new File(plugin, "classes").isDirectory()) {
			classPath.add(new File(plugin, "classes").toURI().toURL());
		}
		ClassLoader loader = classPath.isEmpty() ? getClass().getClassLoader()
				: new URLClassLoader(classPath.toArray(new URL[0]), getClass().getClassLoader());
		String id = text(descriptor.getDocumentElement(), "id");
		NodeList declared = descriptor.getElementsByTagName("application-components");
		for (int i = 0; i < declared.getLength(); i++) {
			NodeList classes = ((Element) declared.item(i)).getElementsByTagName("implementation-class");
			for (int j = 0; j < classes.getLength(); j++) {
				String name = classes.item(j).getTextContent().trim();
				ApplicationComponent component = (ApplicationComponent) loader.loadClass(name)
						.getDeclaredConstructor().newInstance();
				component.initComponent();
				components.add(component);
				System.out.println("[ide] plugin " + id + ": " + component.getComponentName() + " started");
			}
		}
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Does one command of standard input; false for "exit".
	 */
	public boolean command(String line) throws MalformedURLException {
		String[] words = line.split("\\s+");
		if (words[0].equals("exit")) {
			return false;
		}
		if (words.length < 2 || !(words[0].equals("click") || words[0].equals("close"))) {
			System.out.println("[ide] commands: click N [M], close N, exit");
			return true;
		}
		List<Balloon> balloons = frame.getBalloonLayout().getBalloons();
		int number = Integer.parseInt(words[1]);
		if (number < 1 || number > balloons.size()) {
			System.out.println("[ide] no balloon " + number);
		} else if (words[0].equals("close")) {
			balloons.get(number - 1).hide();
		} else {
			click(((BalloonImpl) balloons.get(number - 1)).getNotification(), words.length > 2 ? Integer.parseInt(words[2]) : 1);
		}
		return true;
	}

	/**
	 * Follows the n-th link of the notification as the user's click does.
	 */
	public static void click(Notification notification, int n) throws MalformedURLException {
		Matcher matcher = LINK.matcher(notification.getContent());
		for (int i = 0; i < n; i++) {
			if (!matcher.find()) {
				System.out.println("[ide] no link " + n + " in " + notification.getTitle());
				return;
			}
		}
		String href = matcher.group(1);
		URL url = null;
		try {
			url = new URL(href);
		} catch (MalformedURLException e) {
			// a link that is no URL reaches the listener with its text alone
		}
		System.out.println("[ide] click " + (href.isEmpty() ? "\"\"" : href) + " in " + notification.getTitle());
		notification.getListener().hyperlinkUpdate(notification,
				new HyperlinkEvent(notification, HyperlinkEvent.EventType.ACTIVATED, url, href));
	}

	public BalloonLayout getBalloonLayout() {
		return frame.getBalloonLayout();
	}

	public void stop() {
		for (ApplicationComponent component : components) {
			component.disposeComponent();
		}
		components.clear();
		Disposer.dispose(ApplicationManager.getApplication());
		WindowManager.getInstance().frameClosed(frame);
		frame.dispose();
	}

	/**
	 * The IDE's main window.
	 */
	private static class Frame extends JFrame implements IdeFrame {

		private static final long serialVersionUID = 1L;

		private final BalloonLayout balloonLayout = new BalloonLayout();

		Frame() {
			super("IDE stand-in");
		}

		@Override
		public BalloonLayout getBalloonLayout() {
			return balloonLayout;
		}
	}
}
