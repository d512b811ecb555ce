package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The p2 provisioning agent the program works with. Without initialize or initializeExternalP2,
 * that is the agent of the running system; initialize starts one on the eclipse.p2.data.area
 * property, initializeExternalP2 one on another installation's p2 folder, until uninitialize.
 */
public class P2Provider {

	private static IProvisioningAgent agent;

	/**
	 * True when the agent was started here and is stopped by uninitialize.
	 */
	private static boolean startedAgent;

	/** The started agent's registration as the running system's current agent, the one p2 itself looks up. */
	private static ServiceRegistration<IProvisioningAgent> current;

	private P2Provider() {
	}

	public static synchronized boolean isInitialized() {
		return agent != null;
	}

	/**
	 * Starts an agent on the folder named by the eclipse.p2.data.area system property, or on the
	 * running system's p2 area when the property is not set.
	 */
	public static synchronized void initialize() {
		// an installer's undo stops p2's repository bundles (the artifact repository's and the
		// metadata's) after uninitialize: an agent started again needs them running
		for (Bundle bundle : getContext().getBundles()) {
			if (("org.eclipse.equinox.p2.artifact.repository".equals(bundle.getSymbolicName())
					|| "org.eclipse.equinox.p2.metadata".equals(bundle.getSymbolicName())) && bundle.getState() == Bundle.RESOLVED) {
				try {
					bundle.start(Bundle.START_TRANSIENT);
				} catch (BundleException e) {
					throw new IllegalStateException("Unable to start " + bundle.getSymbolicName(), e);
				}
			}
		}
		String dataArea = System.getProperty("eclipse.p2.data.area");
		agent = createAgent(dataArea == null ? null : new File(dataArea));
		startedAgent = true;
		// p2 asks the OSGi registry for the agent (its credential prompts take that agent's
		// UIServices): this one, ranked above the agent p2 starts on its own
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(IProvisioningAgent.SERVICE_CURRENT, Boolean.TRUE.toString());
		properties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		if (current != null)
			current.unregister();
		current = getContext().registerService(IProvisioningAgent.class, agent, properties);
	}

	/**
	 * Starts an agent on the p2 folder of another installation, whose own profile (SELF) is
	 * profileId.
	 */
	public static synchronized void initializeExternalP2(File p2Directory, String profileId) {
		IProvisioningAgent external = createAgent(p2Directory);
		external.registerService(IProvisioningAgent.INSTALLER_AGENT, external);
		external.registerService(IProvisioningAgent.INSTALLER_PROFILEID, profileId);
		agent = external;
		startedAgent = true;
	}

	public static synchronized void uninitialize() {
		if (current != null)
			current.unregister();
		current = null;
		if (agent != null && startedAgent)
			agent.stop();
		agent = null;
		startedAgent = false;
	}

	public static synchronized IProvisioningAgent getAgent() {
		if (agent == null) {
			startedAgent = false;
			agent = getCurrentAgent();
		}
		return agent;
	}

	/**
	 * An agent service (planner, engine, repository managers, profile registry, ...) or, when the
	 * agent has none of that type, an OSGi service (SignedContentFactory, EnvironmentInfo, ...).
	 * Null when neither has one.
	 */
	public static <T> T service(Class<T> type) {
		Object service = getAgent().getService(type.getName());
		if (service == null) {
			BundleContext context = getContext();
			ServiceReference<T> reference = context.getServiceReference(type);
			if (reference != null)
				service = context.getService(reference);
		}
		return type.cast(service);
	}

	public static IQuery<IInstallableUnit> createSimpleIUQuery() {
		return QueryUtil.createIUAnyQuery();
	}

	/**
	 * The LDAP text of a filter made from one (InstallableUnit.parseFilter, IRequirement.getFilter),
	 * for an OSGi Filter.
	 */
	public static String getLDAPString(IMatchExpression<IInstallableUnit> filter) {
		return filter.getParameters()[0].toString();
	}

	private static IProvisioningAgent getCurrentAgent() {
		BundleContext context = getContext();
		try {
			Collection<ServiceReference<IProvisioningAgent>> references = context.getServiceReferences(
					IProvisioningAgent.class, "(" + IProvisioningAgent.SERVICE_CURRENT + "=true)");
			if (!references.isEmpty())
				return context.getService(references.iterator().next());
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		IProvisioningAgent created = createAgent(null);
		startedAgent = true;
		return created;
	}

	private static IProvisioningAgent createAgent(File location) {
		BundleContext context = getContext();
		ServiceReference<IProvisioningAgentProvider> reference = context
				.getServiceReference(IProvisioningAgentProvider.class);
		if (reference == null)
			throw new IllegalStateException("The p2 agent provider is not running");
		try {
			return context.getService(reference).createAgent(location == null ? null : location.toURI());
		} catch (ProvisionException e) {
			throw new IllegalStateException("Unable to start p2 on " + location, e);
		}
	}

	private static BundleContext getContext() {
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null)
			throw new IllegalStateException("p2 needs the OSGi framework: " + P2Provider.class.getName()
					+ " is not in a started bundle");
		return context;
	}
}
