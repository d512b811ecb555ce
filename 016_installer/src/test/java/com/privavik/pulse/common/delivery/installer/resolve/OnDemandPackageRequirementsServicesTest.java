package com.privavik.pulse.common.delivery.installer.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * An on-demand package's requirements for each of its Eclipse (eclipse-discovery) versions, worked
 * out from packs and a package built in memory.
 */
class OnDemandPackageRequirementsServicesTest {

	private final Map<String, SoftwarePack> packs = new HashMap<String, SoftwarePack>();

	/** The package's environmental policy, if any. */
	private EnvironmentalPolicy environmental;

	/**
	 * The package's included software "tool" of pack "tools" (version left open) is looked up in
	 * the pack version exposed for the Eclipse being resolved: tools 1.1.0 republishes tool 1.0.0
	 * for Eclipse 4.5 only, so Eclipse 4.4 must take it from tools 1.0.0.
	 */
	@Test
	void includedSoftwareComesFromThePackVersionExposedForTheEclipse() {
		packVersion("base", "1.0.0");
		packVersion("eclipse-discovery", "4.4.0");
		expose(packVersion("tools", "1.0.0"), "1.0.0", "[4.4.0,4.4.0]", "[1.0.0,2.0.0]");
		expose(packVersion("tools", "1.1.0"), "1.0.0", "[4.5.0,4.5.0]", "[1.0.0,2.0.0]");

		PackageResolution resolution = resolve(included(), "4.4.0");

		assertEquals(List.of(), resolution.getErrors());
		assertEquals(1, resolution.getRequirements().size());
	}

	/**
	 * With tool 1.0.0 exposed for Eclipse 4.4 and tool 2.0.0 for Eclipse 4.5, each Eclipse takes
	 * its own latest tool, and the package's entry keeps its open version.
	 */
	@Test
	void eachEclipseVersionPicksItsOwnSoftwareVersion() {
		packVersion("base", "1.0.0");
		packVersion("eclipse-discovery", "4.4.0");
		packVersion("eclipse-discovery", "4.5.0");
		expose(packVersion("tools", "1.0.0"), "1.0.0", "[4.4.0,4.4.0]", "[1.0.0,2.0.0]");
		expose(packVersion("tools", "2.0.0"), "2.0.0", "[4.5.0,4.5.0]", "[1.0.0,2.0.0]");
		DeliveryPackageIncludeExposedSoftware tool = included();

		PackageResolution resolution = resolve(tool, "4.4.0", "4.5.0");

		assertEquals(List.of(), resolution.getErrors());
		assertEquals(2, resolution.getRequirements().size());
		assertEquals(Version.emptyVersion, tool.getVersion());
	}

	/**
	 * Tool's requirement on lib and its selected option's requirement on extra, both [1.0.0,2.0.0),
	 * take lib and extra 1.x but not 2.0.0.
	 */
	@Test
	void exclusiveUpperBoundStaysExclusive() {
		packVersion("base", "1.0.0");
		packVersion("eclipse-discovery", "4.4.0");
		expose(packVersion("tools", "1.0.0"), "1.0.0", "[4.4.0,4.4.0]", "[1.0.0,2.0.0)");
		DeliveryPackageIncludeExposedSoftware tool = included();
		tool.addOptional(new IDValue("extra"));

		PackageResolution resolution = resolve(tool, "4.4.0");

		assertEquals(List.of(), resolution.getErrors());
		assertEquals(List.of("extra [1.0.0,2.0.0)", "lib [1.0.0,2.0.0)"), ranges(resolution));
	}

	/** The same for tool included by the package's environmental policy. */
	@Test
	void exclusiveUpperBoundStaysExclusiveForPolicySoftware() {
		packVersion("base", "1.0.0");
		packVersion("eclipse-discovery", "4.4.0");
		expose(packVersion("tools", "1.0.0"), "1.0.0", "[4.4.0,4.4.0]", "[1.0.0,2.0.0)");
		DeliveryPackageIncludeExposedSoftware tool = included();
		tool.addOptional(new IDValue("extra"));
		environmental = new EnvironmentalPolicy();
		environmental.setExtraSoftware(new DeliveryPackageExtraSoftware());
		environmental.getExtraSoftware().setIncludedSoftware(new TreeSet<DeliveryPackageIncludeExposedSoftware>(List.of(tool)));

		PackageResolution resolution = resolve(null, "4.4.0");

		assertEquals(List.of(), resolution.getErrors());
		assertEquals(List.of("extra [1.0.0,2.0.0)", "lib [1.0.0,2.0.0)"), ranges(resolution));
	}

	private SoftwarePackVersion packVersion(String id, String version) {
		SoftwarePackVersion packVersion = new SoftwarePackVersion();
		packVersion.setId(id);
		packVersion.setVersion(Version.parseVersion(version));
		packs.computeIfAbsent(id, key -> new SoftwarePack()).addChildIfParentMatches(packVersion);
		return packVersion;
	}

	/**
	 * Exposes software "tool" in the pack version: one root at rootVersion, visible for the
	 * eclipse-discovery versions in eclipseRange, requiring IU "lib" in libRange, and with option
	 * "extra" requiring IU "extra" in that range.
	 */
	private static void expose(SoftwarePackVersion packVersion, String rootVersion, String eclipseRange, String libRange) {
		Requirement lib = new Requirement();
		lib.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		lib.setName("lib");
		lib.setVersionRange(new VersionRange(libRange));
		InstallableRoot root = new InstallableRoot();
		root.setId("tool.root");
		root.setVersion(Version.parseVersion(rootVersion));
		root.setRequirements(new TreeSet<Requirement>(List.of(lib)));
		OptionalRequirement extra = new OptionalRequirement();
		extra.setId("extra");
		extra.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		extra.setName("extra");
		extra.setVersionRange(new VersionRange(libRange));
		root.setOptionalRequirements(new TreeSet<OptionalRequirement>(List.of(extra)));
		IncludeIf includeIf = new IncludeIf();
		includeIf.setPackId("eclipse-discovery");
		includeIf.setVersionRange(new VersionRange(eclipseRange));
		Visibility visibility = new Visibility();
		visibility.setRootId("tool.root");
		visibility.setIncludeIfs(new TreeSet<IncludeIf>(List.of(includeIf)));
		ExposedSoftware tool = new ExposedSoftware();
		tool.setSoftwareId("tool");
		tool.setName("Tool");
		tool.setVisibilities(new TreeSet<Visibility>(List.of(visibility)));
		tool.setInstallableRoots(new TreeSet<InstallableRoot>(List.of(root)));
		SoftwarePackVersionExposedSoftware exposed = new SoftwarePackVersionExposedSoftware();
		exposed.setSoftware(new TreeSet<ExposedSoftware>(List.of(tool)));
		packVersion.setExposedSoftware(exposed);
	}

	/** "name range" of each requirement on extra or lib of the only version resolved, sorted. */
	private static List<String> ranges(PackageResolution resolution) {
		List<String> ranges = new ArrayList<String>();
		for (IRequirement requirement : resolution.getRequirements().iterator().next().getRequirements().getRequirementsForBasePackage()) {
			IRequiredCapability capability = (IRequiredCapability) requirement;
			if (capability.getName().equals("extra") || capability.getName().equals("lib")) {
				ranges.add(capability.getName() + " " + capability.getRange());
			}
		}
		Collections.sort(ranges);
		return ranges;
	}

	/** Software "tool" of pack "tools", its version left to the resolution. */
	private static DeliveryPackageIncludeExposedSoftware included() {
		DeliveryPackageIncludeExposedSoftware tool = new DeliveryPackageIncludeExposedSoftware();
		tool.setReference("tools");
		tool.setId("tool");
		return tool;
	}

	/**
	 * Resolves an on-demand package of pack "base" for the given eclipse-discovery versions, with
	 * the included software (if any) and environmental policy (if any).
	 */
	private PackageResolution resolve(DeliveryPackageIncludeExposedSoftware included, String... eclipseVersions) {
		IVersionedContentProvider content = stub(IVersionedContentProvider.class, Map.of("getVCVersion", "1"));
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId("demo");
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setTitle("Demo");
		deliveryPackage.setBranding(branding);
		deliveryPackage.setPrimaryPackReference(packs.get("base"));
		DeliveryPackageReferencedPack primary = new DeliveryPackageReferencedPack();
		primary.setId("base");
		deliveryPackage.setPrimaryPack(primary);
		DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
		versions.setVersions(new TreeSet<IDValue>());
		for (String eclipseVersion : eclipseVersions) {
			versions.getVersions().add(new IDValue(eclipseVersion));
		}
		DeliveryPackageReferencedPack eclipse = new DeliveryPackageReferencedPack();
		eclipse.setId("eclipse-discovery");
		eclipse.setVersions(versions);
		deliveryPackage.setSecondaryPacks(new TreeSet<DeliveryPackageReferencedPack>(List.of(eclipse)));
		DeliveryPackagePolicies policies = new DeliveryPackagePolicies();
		policies.setAccessPolicy(new IDValue());
		policies.setSecurityPolicy(new IDValue("security"));
		if (environmental != null) {
			policies.setEnvironmentalPolicy(new IDValue("environmental"));
			environmental.init(content);
		}
		deliveryPackage.setPolicies(policies);
		if (included != null) {
			deliveryPackage.setIncludedSoftware(new TreeSet<DeliveryPackageIncludeExposedSoftware>(List.of(included)));
		}
		deliveryPackage.init(content);
		SecurityPolicy security = new SecurityPolicy();
		security.init(content);

		IPackageDependencyProvider provider = (IPackageDependencyProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPackageDependencyProvider.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSecurityPolicy")) {
						return security;
					}
					if (method.getName().equals("getEnvironmentalPolicy")) {
						return environmental;
					}
					if (!method.getName().equals("getPackVersion") || !packs.containsKey(args[0])) {
						return null;
					}
					// the latest version of the pack in the range
					List<SoftwarePackVersion> latestFirst = new ArrayList<SoftwarePackVersion>(packs.get(args[0]).getVersions());
					Collections.reverse(latestFirst);
					for (SoftwarePackVersion version : latestFirst) {
						if (args[1] == null || ((VersionRange) args[1]).isIncluded(version.getVersion())) {
							return version;
						}
					}
					return null;
				});
		PackageResolution resolution = new PackageResolution(deliveryPackage, null, provider);
		new OnDemandPackageRequirementsServices(resolution, stub(IMirrorURIProvider.class, Map.of()), null)
				.determineRequirements(new NullProgressMonitor());
		return resolution;
	}

	/**
	 * The type's methods named in answers return the answer; others return null, or a URI where
	 * they return one.
	 */
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
						: method.getReturnType() == URI.class ? URI.create("file:/" + method.getName()) : null));
	}
}
