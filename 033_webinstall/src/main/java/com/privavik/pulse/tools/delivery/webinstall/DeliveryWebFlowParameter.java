/*
 * Describes the named applet parameters as nested subclasses, each fixing a name, a description
 * and whether it is published. getValue reads a parameter's value from the applet by that name.
 * getParameterInfo finds each public nested subclass by reflection, instantiates it, and returns
 * the name and description of every published one as rows of applet parameter info. A new
 * parameter is picked up only if it is a public static nested class with a public no-argument
 * constructor.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters recognized by the Tools Delivery Web Installation Applet are
 * defined here.
 */
public abstract class DeliveryWebFlowParameter {

	public static final class BackgroundColor extends DeliveryWebFlowParameter {
		public BackgroundColor() {
			super("background.color",
					"Defines the background color for the applet");
		}
	}

	public static final class PackageGUID extends DeliveryWebFlowParameter {
		public PackageGUID() {
			super("package.guid",
					"The guid of the package that is being installed");
		}
	}

	public static final class PackageTitle extends DeliveryWebFlowParameter {
		public PackageTitle() {
			super("package.title",
					"The title of the package that is being installed");
		}
	}

	public static final class PackageVersion extends DeliveryWebFlowParameter {
		public PackageVersion() {
			super("package.version",
					"The version of the package that is being installed");
		}
	}

	public static final class WebInstallerWS extends DeliveryWebFlowParameter {
		public WebInstallerWS() {
			super("web.installer.ws",
					"The URL of the web installer web service");
		}
	}

	public static final class DebugServerURL extends DeliveryWebFlowParameter {
		public DebugServerURL() {
			// Passing false keeps this parameter out of getParameterInfo, so it can still be read
			// with getValue but is never listed.
			super("debug.server.url", null, false);
		}
	}

	private final String name;
	private final String description;
	private final boolean published;

	/**
	 * Parameters built through this constructor are always published.
	 */
	protected DeliveryWebFlowParameter(String name, String description) {
		this(name, description, true);
	}

	protected DeliveryWebFlowParameter(String name, String description,
			boolean published) {
		this.name = name;
		this.description = description;
		this.published = published;
	}

	/**
	 * Returns null when the page sets no parameter of this name, as Applet.getParameter does.
	 */
	public String getValue(Applet applet) {
		return applet.getParameter(getName());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public static String[][] getParameterInfo(DeliveryWebFlowApplet applet) {
		// getClasses returns only public member classes, in no guaranteed order, and the result
		// rows follow that order.
		Class[] parameters = DeliveryWebFlowParameter.class.getClasses();
		List publishedParameters = new ArrayList();
		for (int i = 0; i < parameters.length; i++) {
			Class parameter = parameters[i];
			if (DeliveryWebFlowParameter.class.isAssignableFrom(parameter)) {
				try {
					DeliveryWebFlowParameter webFlowParameter = (DeliveryWebFlowParameter) parameter
							.newInstance();
					if (webFlowParameter.published) {
						publishedParameters.add(webFlowParameter);
					}
				} catch (Exception e) {
					// A class that cannot be instantiated, such as one without a public
					// no-argument constructor, is reported through the browser and skipped, so the
					// result simply lacks its row.
					applet.getBrowser().error(
							"Could not instantiate [" + parameter.getName()
									+ "]", e);
				}
			}
		}
		// The array is sized after filtering, so unpublished and failed classes leave no empty
		// rows.
		String[][] result = new String[publishedParameters.size()][];
		for (int i = 0; i < publishedParameters.size(); i++) {
			DeliveryWebFlowParameter parameter = (DeliveryWebFlowParameter) publishedParameters
					.get(i);
			result[i] = new String[] { parameter.getName(),
					parameter.getDescription() };
		}
		return result;
	}
}
