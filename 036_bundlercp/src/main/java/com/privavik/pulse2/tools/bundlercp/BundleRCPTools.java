package com.privavik.pulse2.tools.bundlercp;

import com.privavik.pulse2.client.common.eclipseaccess.LatestIUCollector;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.tools.bundlercp.internal.SiteUtilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.publisher.eclipse.ProductFile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.publisher.AbstractPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.Publisher;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.eclipse.ProductAction;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns an RCP product definition (a .product file) and the repositories that hold its bundles
 * into the p2 metadata that installs it: the product's own unit with its configuration units
 * for each target platform, published by p2's ProductAction into a simple repository.
 * <p>
 * The launcher options (architecture in the executable's name, i18n launcher library, flat
 * macOS layout, Eclipse 3.6 launcher arguments) are kept for the launchers; this tool bundles
 * no executables, so they change nothing in what it writes.
 */
@SuppressWarnings("restriction")
public class BundleRCPTools {

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.bundlercp";

	private boolean addArchitectureToEXEName = true;
	private boolean allowi18nLauncherLibrary = true;
	private boolean flattenMac = true;
	private boolean generateApplicationAndProductMeta = true;
	private boolean generateConfiguratorIUs = true;
	private boolean generateSimpleConfiguratorMeta = true;
	private boolean generateUpdateConfiguratorMeta = false;
	private boolean eclipse36AndHigher = true;

	/**
	 * Each entry: ws, os, arch, short code (e.g. gtk, linux, x86_64, linux-gtk-x86_64).
	 */
	private String[][] targetOSsToBundle = { { "gtk", "linux", "x86_64", "linux-gtk-x86_64" },
			{ "win32", "win32", "x86_64", "win64" }, { "cocoa", "macosx", "x86_64", "macosx" } };

	private File signScript;

	/**
	 * The source repositories loaded by loadSourceRepositories, as one repository.
	 */
	private CompositeMetadataRepository sources;

	public void setAddArchitectureToEXEName(boolean addArchitectureToEXEName) {
		this.addArchitectureToEXEName = addArchitectureToEXEName;
	}

	public void setAllowi18nLauncherLibrary(boolean allowi18nLauncherLibrary) {
		this.allowi18nLauncherLibrary = allowi18nLauncherLibrary;
	}

	public void setFlattenMac(boolean flattenMac) {
		this.flattenMac = flattenMac;
	}

	/**
	 * Whether the product unit itself is published; without it only the configuration units are.
	 */
	public void setGenerateApplicationAndProductMeta(boolean generateApplicationAndProductMeta) {
		this.generateApplicationAndProductMeta = generateApplicationAndProductMeta;
	}

	/**
	 * Whether the product's configuration units (start levels, config.ini properties) are published.
	 */
	public void setGenerateConfiguratorIUs(boolean generateConfiguratorIUs) {
		this.generateConfiguratorIUs = generateConfiguratorIUs;
	}

	/**
	 * Whether the default configuration units that start the simple configurator are published.
	 */
	public void setGenerateSimpleConfiguratorMeta(boolean generateSimpleConfiguratorMeta) {
		this.generateSimpleConfiguratorMeta = generateSimpleConfiguratorMeta;
	}

	/**
	 * Whether the product also requires the update configurator, as products before p2 did.
	 */
	public void setGenerateUpdateConfiguratorMeta(boolean generateUpdateConfiguratorMeta) {
		this.generateUpdateConfiguratorMeta = generateUpdateConfiguratorMeta;
	}

	public void setEclipse36AndHigher(boolean eclipse36AndHigher) {
		this.eclipse36AndHigher = eclipse36AndHigher;
	}

	public void setTargetOSsToBundle(String[][] targetOSsToBundle) {
		this.targetOSsToBundle = targetOSsToBundle;
	}

	/**
	 * A script that takes a file to sign as its only argument; it is run on every Windows
	 * executable of the bundled site.
	 */
	public void setSignScript(File signScript) {
		this.signScript = signScript;
	}

	/**
	 * Reads the product definition; its root element is returned.
	 *
	 * @throws MissingProductIDException when the product names no id
	 */
	public Element loadProductDefinition(File productFile, IProgressMonitor monitor) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document = factory.newDocumentBuilder().parse(productFile);
		Element product = document.getDocumentElement();
		if (product.getAttribute("id").length() == 0 && product.getAttribute("uid").length() == 0) {
			throw new MissingProductIDException();
		}
		return product;
	}

	/**
	 * Loads the metadata of the repositories the product's bundles and features come from.
	 */
	public void loadSourceRepositories(List<URI> sourceRepositories, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, sourceRepositories.size());
		sources = CompositeMetadataRepository.createMemoryComposite(P2Provider.getAgent());
		for (URI uri : sourceRepositories) {
			sources.addChild(uri);
			sub.worked(1);
		}
	}

	/**
	 * Adds to requirements one requirement per feature (useFeatures="true") or plug-in of the
	 * product, on the highest version the source repositories hold. An entry the sources do not
	 * hold is required at any version and its id is added to missing.
	 */
	public void createRequiredCapabilities(Element product, String id, Version version,
			List<IRequirement> requirements, List<String> missing) {
		boolean useFeatures = Boolean.parseBoolean(product.getAttribute("useFeatures"));
		NodeList entries = product.getElementsByTagName(useFeatures ? "feature" : "plugin");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			// the <plugin> entries of <configurations> set start levels; they are no content
			if (!useFeatures && !"plugins".equals(((Element) entry.getParentNode()).getTagName())) {
				continue;
			}
			String iuId = useFeatures ? entry.getAttribute("id") + ".feature.group" : entry.getAttribute("id");
			LatestIUCollector collector = new LatestIUCollector();
			if (sources != null) {
				for (IInstallableUnit iu : sources.query(QueryUtil.createIUQuery(iuId), null).toUnmodifiableSet()) {
					collector.accept(iu);
				}
			}
			VersionRange range = VersionRange.emptyRange;
			if (collector.getLatestIU() != null) {
				Version found = collector.getLatestIU().getVersion();
				range = new VersionRange(found, true, found, true);
			} else {
				missing.add(iuId);
			}
			requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, iuId, range, null,
					false, false));
		}
		if (generateUpdateConfiguratorMeta) {
			requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
					"org.eclipse.update.configurator", VersionRange.emptyRange, null, false, false));
		}
	}

	/**
	 * Publishes the product's metadata into a simple repository at target and returns its units
	 * with the requirement that installs the product.
	 *
	 * @param splashBundleId the bundle whose splash screen the product shows, or null for the
	 *            product's own
	 * @param productVersion the version to publish the product at, or null for the product's own
	 */
	public BundleResult bundle(File productFile, File target, List<URI> sourceRepositories, String splashBundleId,
			Version productVersion, IProgressMonitor monitor) throws Exception {
		SubMonitor sub = SubMonitor.convert(monitor, 10);
		Element product = loadProductDefinition(productFile, sub.newChild(1));
		loadSourceRepositories(sourceRepositories, sub.newChild(1));
		List<String> missing = new ArrayList<String>();
		createRequiredCapabilities(product, product.getAttribute("id"), null, new ArrayList<IRequirement>(), missing);
		if (!missing.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The product "
					+ productFile.getName() + " needs units its sources do not hold: " + missing));
		}

		target.mkdirs();
		File definition = productFile;
		if (splashBundleId != null) {
			definition = withSplash(product, splashBundleId, target);
		}
		ProductFile descriptor = new ProductFile(definition.getPath());
		if (definition != productFile) {
			definition.delete();
		}

		PublisherInfo info = new PublisherInfo();
		IMetadataRepository metadata = SiteUtilities.getMetadataRepository(target);
		info.setMetadataRepository(metadata);
		info.setArtifactRepository(SiteUtilities.getArtifactRepository(target));
		info.setContextMetadataRepository(sources);
		info.setArtifactOptions(IPublisherInfo.A_PUBLISH | IPublisherInfo.A_INDEX);
		List<String> configurations = new ArrayList<String>();
		for (String[] os : targetOSsToBundle) {
			configurations.add(AbstractPublisherAction.createConfigSpec(os[0], os[1], os[2]));
		}
		info.setConfigurations(configurations.toArray(new String[configurations.size()]));

		IStatus status = new Publisher(info).publish(
				new IPublisherAction[] { new BundledProductAction(descriptor, productVersion) }, sub.newChild(6));
		if (status.matches(IStatus.ERROR)) {
			throw new CoreException(status);
		}
		signExecutables(target);

		String productId = descriptor.getId();
		Version version = productVersion != null ? productVersion : Version.parseVersion(descriptor.getVersion());
		Collection<IInstallableUnit> ius = metadata.query(QueryUtil.ALL_UNITS, sub.newChild(2)).toUnmodifiableSet();
		for (IInstallableUnit iu : metadata.query(QueryUtil.createIUQuery(productId), null).toUnmodifiableSet()) {
			version = iu.getVersion();
		}
		IRequirement primary = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, productId,
				new VersionRange(version, true, version, true), null, false, false);
		return new BundleResult(ius, productId, primary);
	}

	/**
	 * A copy of the product definition, beside target, that shows the given bundle's splash.
	 */
	private File withSplash(Element product, String splashBundleId, File target) throws Exception {
		NodeList splashes = product.getElementsByTagName("splash");
		Element splash;
		if (splashes.getLength() > 0) {
			splash = (Element) splashes.item(0);
		} else {
			splash = product.getOwnerDocument().createElement("splash");
			product.appendChild(splash);
		}
		splash.setAttribute("location", splashBundleId);
		File copy = File.createTempFile("product", ".product", target.getParentFile());
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(product.getOwnerDocument()),
				new StreamResult(copy));
		return copy;
	}

	private void signExecutables(File directory) throws Exception {
		if (signScript == null) {
			return;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				signExecutables(file);
			} else if (file.getName().toLowerCase().endsWith(".exe")) {
				Process process = new ProcessBuilder(signScript.getAbsolutePath(), file.getAbsolutePath())
						.inheritIO().start();
				if (process.waitFor() != 0) {
					throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Signing " + file + " failed"));
				}
			}
		}
	}

	/**
	 * p2's product publishing, with the product unit, its configuration units and the simple
	 * configurator's defaults each left out when this tool is told not to generate them.
	 */
	private final class BundledProductAction extends ProductAction {

		BundledProductAction(ProductFile product, Version productVersion) {
			super(null, product, "tooling", null);
			if (productVersion != null) {
				version = productVersion;
			}
		}

		@Override
		protected IPublisherAction createConfigCUsAction() {
			return generateConfiguratorIUs ? super.createConfigCUsAction() : new NoAction();
		}

		@Override
		protected IPublisherAction createDefaultCUsAction() {
			return generateSimpleConfiguratorMeta ? super.createDefaultCUsAction() : new NoAction();
		}

		@Override
		protected IPublisherAction createRootIUAction() {
			return generateApplicationAndProductMeta ? super.createRootIUAction() : new NoAction();
		}
	}

	private static final class NoAction implements IPublisherAction {
		public IStatus perform(IPublisherInfo info, org.eclipse.equinox.p2.publisher.IPublisherResult results,
				IProgressMonitor monitor) {
			return Status.OK_STATUS;
		}
	}
}
