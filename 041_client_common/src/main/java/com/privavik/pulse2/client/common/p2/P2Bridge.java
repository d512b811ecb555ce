package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitPropertyOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * Translates between blueprints and p2. A blueprint becomes one root installable unit that
 * requires what the blueprint requires: a required capability as that capability, a piece of
 * catalog software as the delivery component of its id (the capability its component lineup
 * provides). The blueprint's sites and the sites its capabilities come from are its repositories.
 */
public class P2Bridge {

	/**
	 * The namespace in which a delivery package's component lineups provide their component.
	 */
	public static final String COMPONENT_NAMESPACE = "com.privavik.delivery.component";

	/**
	 * The id prefix of a blueprint's root unit.
	 */
	public static final String ROOT_IU_PREFIX = "com.poweredbypulse.blueprint.";

	private final DefaultLocalEnvironment environment;

	public P2Bridge(DefaultLocalEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * The units a blueprint is installed as for user: its root unit (property
	 * org.eclipse.equinox.p2.type.root) first. With loadRepositories the blueprint's metadata
	 * repositories are given to the context as well.
	 *
	 * @param rootProperties further properties of the root unit, may be null
	 * @param catalog the software the blueprint's software requirements name, may be null
	 */
	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta blueprint, IProgressMonitor monitor,
			boolean loadRepositories, ProvisioningContext context, Map<String, String> rootProperties,
			ClientCatalog catalog) throws CoreException {
		SortedSet<ClientBlueprintRequirement> requirements = blueprint.getMergedRequirements(false);
		List<IRequirement> required = new ArrayList<IRequirement>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
				required.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), null, false, false));
			} else if (requirement instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
				ClientCatalogSoftware catalogSoftware = catalog == null ? null
						: catalog.getSoftwareBySoftwareID(software.getCatalogSoftwareID());
				if (catalogSoftware == null)
					throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
							"Blueprint " + blueprint.getPrimaryID() + " requires software "
									+ software.getCatalogSoftwareID() + " that its catalog does not hold"));
				software.markSoftwareInResolve(catalogSoftware);
				required.add(MetadataFactory.createRequirement(COMPONENT_NAMESPACE, software.getCatalogSoftwareID(),
						VersionRange.emptyRange, null, false, false));
			}
		}

		InstallableUnitDescription root = new InstallableUnitDescription();
		root.setId(ROOT_IU_PREFIX + blueprint.getPrimaryID());
		root.setVersion(blueprint.getOmniVersion());
		root.setSingleton(true);
		root.setProperty("org.eclipse.equinox.p2.type.root", "true");
		root.setProperty("org.eclipse.equinox.p2.type.group", "true");
		ClientBlueprintBranding branding = blueprint.getBranding();
		if (branding != null && branding.getTitle() != null)
			root.setProperty("org.eclipse.equinox.p2.name", branding.getTitle());
		if (user != null)
			root.setProperty("pulse.userid", String.valueOf(user.getUserID()));
		if (rootProperties != null)
			for (Map.Entry<String, String> property : rootProperties.entrySet())
				root.setProperty(property.getKey(), property.getValue());
		root.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] { MetadataFactory
				.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, root.getId(), root.getVersion()) });
		root.setRequirements(required.toArray(new IRequirement[required.size()]));

		if (loadRepositories && context != null)
			context.setMetadataRepositories(resolve(getMetadataRepositories(requirements, catalog)));
		return new IInstallableUnit[] { MetadataFactory.createInstallableUnit(root) };
	}

	private URI[] resolve(URI[] locations) {
		URI[] resolved = new URI[locations.length];
		for (int i = 0; i < locations.length; i++)
			resolved[i] = environment == null ? locations[i] : environment.resolve(locations[i]);
		return resolved;
	}

	/**
	 * The repositories the blueprint's artifacts come from: its sites that serve artifacts and
	 * the sites its capabilities name.
	 */
	public static URI[] getArtifactRepositories(SortedSet<ClientBlueprintRequirement> requirements,
			ClientCatalog catalog) {
		return getRepositories(requirements, true);
	}

	/**
	 * The repositories the blueprint's metadata comes from: its sites that serve metadata and the
	 * sites its capabilities name.
	 */
	public static URI[] getMetadataRepositories(SortedSet<ClientBlueprintRequirement> requirements,
			ClientCatalog catalog) {
		return getRepositories(requirements, false);
	}

	private static URI[] getRepositories(SortedSet<ClientBlueprintRequirement> requirements, boolean artifacts) {
		Set<URI> locations = new LinkedHashSet<URI>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) requirement;
				if (site.getUpdateSiteURI() != null && (artifacts ? site.isArtifacts() : site.isMetadata()))
					locations.add(site.getUpdateSiteURI());
			} else if (requirement instanceof ClientBlueprintRequiredCapability) {
				URI site = ((ClientBlueprintRequiredCapability) requirement).getUpdateSiteURI();
				if (site != null)
					locations.add(site);
			}
		}
		return locations.toArray(new URI[locations.size()]);
	}

	/**
	 * Turns a plan made against an empty profile into the operands that bring profile, whose
	 * units are installed, to the plan's result: units the plan adds and profile holds stay,
	 * others are installed or replace the installed unit of the same id, installed units the plan
	 * does not hold are removed; property changes are made relative to profile's values.
	 */
	public void processOperands(IProfile profile, IProvisioningPlan plan, List<Operand> operands,
			IUCollector installed) {
		List<Operand> changes = new ArrayList<Operand>();
		Set<IInstallableUnit> kept = new java.util.HashSet<IInstallableUnit>();
		for (Operand operand : P2Accessor.ProvisioningPlan_getOperands(plan)) {
			if (operand instanceof InstallableUnitOperand) {
				IInstallableUnit added = ((InstallableUnitOperand) operand).second();
				if (added == null)
					continue;
				if (installed.contains(added)) {
					kept.add(added);
					continue;
				}
				IInstallableUnit replaced = null;
				for (IInstallableUnit unit : installed)
					if (unit.getId().equals(added.getId()) && !kept.contains(unit))
						replaced = unit;
				if (replaced != null)
					kept.add(replaced);
				changes.add(new InstallableUnitOperand(replaced, added));
			} else if (operand instanceof InstallableUnitPropertyOperand) {
				InstallableUnitPropertyOperand property = (InstallableUnitPropertyOperand) operand;
				String current = installed.contains(property.getInstallableUnit())
						? profile.getInstallableUnitProperty(property.getInstallableUnit(), property.getKey())
						: null;
				Object value = property.second();
				if (value != null && !value.equals(current))
					changes.add(new InstallableUnitPropertyOperand(property.getInstallableUnit(), property.getKey(),
							current, value));
			} else if (operand instanceof PropertyOperand) {
				PropertyOperand property = (PropertyOperand) operand;
				String current = profile.getProperty(property.getKey());
				if (property.second() != null && !property.second().equals(current))
					changes.add(new PropertyOperand(property.getKey(), current, property.second()));
			}
		}
		for (IInstallableUnit unit : installed)
			if (!kept.contains(unit))
				operands.add(new InstallableUnitOperand(unit, null));
		operands.addAll(changes);
	}

	/**
	 * After the blueprint was applied to profile, ties the installed product to them: its
	 * configuration/config.ini names the blueprint, the profile, the client's base directory and the server.
	 */
	public void postProcessProfileAfterChanges(ClientBlueprint blueprint, IProfile profile) throws CoreException {
		File configIni = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "configuration/config.ini");
		Properties properties = new SortedProperties();
		try {
			if (configIni.isFile())
				try (InputStream in = new FileInputStream(configIni)) {
					properties.load(in);
				}
			properties.setProperty("com.privavik.pulse.installed.blueprint", blueprint.getPrimaryID());
			properties.setProperty("com.privavik.pulse.installed.profile", profile.getProfileId());
			properties.setProperty("com.privavik.pulse.client.blueprint.id", blueprint.getPrimaryID());
			properties.setProperty("eclipse.p2.profile", profile.getProfileId());
			properties.setProperty("com.privavik.pulse.client.basedir.location.override",
					PulseClientPaths.getInstance().getBaseDirectory().getAbsolutePath());
			if (environment != null && environment.getServerURI() != null)
				properties.setProperty("com.privavik.pulse.common.server.url", environment.getServerURI().toString());
			configIni.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(configIni)) {
				properties.store(out, null);
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
					"Unable to update " + configIni, e));
		}
	}

	/**
	 * The bundle pool of the client's profiles as last recorded, null when none was.
	 */
	public static File getExistingCacheDirectory() {
		String location = PulseClientProperties.getProperty("com.privavik.pulse.client.previous.common.cache.location");
		return location == null ? null : new File(location);
	}
}
