package com.privavik.pulse.tools.installer.actions;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerExtensions;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.common.util.MD5Checksum;
import com.privavik.pulse2.common.util.NoCloseOutputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.director.PermissiveSlicer;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the settings folder of one installer target: the installer.xml the installer reads
 * (registered with the server, which encrypts it and hands back the key to read it), the images
 * its configurations name, its properties, its manifest and what the extra content provider adds.
 */
@SuppressWarnings("restriction")
public class SettingsGenerator {

	/**
	 * Where the installer reads the key of its installer.xml, gzipped.
	 */
	public static final String CONTENT_CONTROL_KEY = "images/8E15E47429509D8FD645B96F8A78392E";

	public static final String INSTALLER_XML = "installer.xml";

	public static final String PROPERTIES_XML = "properties.xml";

	public static final String MANIFEST = "onemeta/META-INF/MANIFEST.MF";

	/**
	 * Where the installer reads the uninstaller's executable on Linux, before its architecture.
	 */
	public static final String UNINSTALLER_BINARY = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.";

	/**
	 * The path of the server's installer registration under its client web services.
	 */
	public static final String REGISTER_INSTALLER_PATH = WSType.WSEND.getPrefix() + "/installer/register";

	private static ISettingsContentProvider extraContentProvider;

	/**
	 * Shared by every build in this process; callers set it and build under a lock on this class.
	 */
	public static void setExtraContentProvider(ISettingsContentProvider provider) {
		extraContentProvider = provider;
	}

	public static ISettingsContentProvider getExtraContentProvider() {
		return extraContentProvider;
	}

	private final BuildRequest request;

	public SettingsGenerator(BuildRequest request) {
		this.request = request;
	}

	/**
	 * Fills settingsDirectory. A resource the definition names that cannot be read, or a
	 * registration the server refuses, fails with an exception naming it.
	 */
	public void generate(File settingsDirectory) throws Exception {
		settingsDirectory.mkdirs();
		MInstallerInstance instance = createInstance();
		// the instance shares its configurations with the definition, which later targets read
		Map<Object, String> sources = new IdentityHashMap<Object, String>();
		try {
			copyImages(instance, settingsDirectory, sources);
			writeManifest(new File(settingsDirectory, MANIFEST));
			writeProperties(new File(settingsDirectory, PROPERTIES_XML));
			writeUninstallerExecutable(instance, settingsDirectory);
			if (extraContentProvider != null) {
				extraContentProvider.contributeContent(settingsDirectory);
			}
			register(instance, settingsDirectory);
		} finally {
			for (Map.Entry<Object, String> source : sources.entrySet()) {
				if (source.getKey() instanceof MImage) {
					((MImage) source.getKey()).setSrc(source.getValue());
				} else {
					((MImagesEntry) source.getKey()).setSrc(source.getValue());
				}
			}
		}
	}

	/**
	 * The installer instance of the request's target: its sequences, container and unattended
	 * settings, then everything the definition gives every target.
	 */
	protected MInstallerInstance createInstance() {
		MInstallerDefinition definition = request.getDefinitionWithDefaults();
		MInstallerTarget target = request.getTarget();
		MInstallerInstance instance = new MInstallerInstance();
		instance.setPrimarySequence(target.getSequenceID());
		instance.setUndoSequence(target.getUndoSequenceID());
		instance.setIncompleteDownloadSequence(target.getIncompleteDownloadSequenceID());
		instance.setContainer(target.getContainerID());
		instance.setUnattended(target.getUnattended());
		instance.setRuntimeSettings(definition.getRuntimeSettings());
		MInstallDefinition install = definition.getInstallDefinition();
		if (install != null) {
			instance.setProfile(install.getProfile());
			instance.setEclipsePlugin(install.getEclipsePlugin());
			instance.setExternalLineup(install.getExternalLineup());
		}
		if (definition.getOptionalSoftware() != null && !definition.getOptionalSoftware().isEmpty()) {
			instance.setOptionalSoftware(definition.getOptionalSoftware().first());
		}
		instance.setIuDisplayCategories(definition.getIuDisplayCategories());
		instance.setAvailableProfiles(definition.getAvailableProfiles());
		instance.setInternalVersion(getParameter(definition, "internal.version"));
		instance.setPublicVersion(getParameter(definition, "public.version"));
		instance.mergeWith(definition);
		addParameterTexts(definition, instance);
		return instance;
	}

	/**
	 * The installer's texts name the definition's parameters as texts (${product.name}): each
	 * parameter becomes a text of the global configuration that gives none under its name.
	 */
	private static void addParameterTexts(MInstallerDefinition definition, MInstallerInstance instance) {
		if (definition.getParameters() == null || definition.getParameters().getParams() == null
				|| instance.getConfiguration() == null) {
			return;
		}
		for (MConfiguration configuration : instance.getConfiguration()) {
			if (configuration.isGlobal()) {
				for (MParam param : definition.getParameters().getParams()) {
					if (!configuration.containsKeyedValue(param.getId())) {
						MText text = new MText();
						text.setKey(param.getId());
						text.setValue(param.getValue());
						configuration.getValues().add(text);
					}
				}
				return;
			}
		}
	}

	private static String getParameter(MInstallerDefinition definition, String id) {
		if (definition.getParameters() == null || definition.getParameters().getParams() == null) {
			return null;
		}
		for (MParam param : definition.getParameters().getParams()) {
			if (id.equals(param.getId())) {
				return param.getValue();
			}
		}
		return null;
	}

	/**
	 * Each image is read through its configuration's provider and stored under images/ by the
	 * checksum of its bytes; its src then names that entry until generate restores it. Built-in
	 * icons ("icon:") stay as they are.
	 */
	private void copyImages(MInstallerInstance instance, File settingsDirectory, Map<Object, String> sources) throws IOException {
		if (instance.getConfiguration() == null) {
			return;
		}
		for (MConfiguration configuration : instance.getConfiguration()) {
			for (MKeyedValue value : configuration.getValues()) {
				if (value instanceof MImage) {
					MImage image = (MImage) value;
					if (image.getSrc() != null && !image.getSrc().startsWith("icon:")) {
						sources.put(image, image.getSrc());
						image.setSrc(copyResource(value, image.getSrc(), settingsDirectory));
					}
				} else if (value instanceof MImages && ((MImages) value).getImages() != null) {
					for (MImagesEntry entry : ((MImages) value).getImages()) {
						if (entry.getSrc() != null && !entry.getSrc().startsWith("icon:")) {
							sources.put(entry, entry.getSrc());
							entry.setSrc(copyResource(value, entry.getSrc(), settingsDirectory));
						}
					}
				}
			}
		}
	}

	private String copyResource(MKeyedValue value, String src, File settingsDirectory) throws IOException {
		InputStream in = null;
		IOException failure = null;
		try {
			in = value.getProvider().getResourceInputStream(src);
		} catch (IOException e) {
			failure = e;
		}
		// a definition without a resource root names its resources relative to its base directory
		File relative = new File(request.getBaseDirectory(), src);
		if (in == null && request.getBaseDirectory() != null && relative.isFile()) {
			in = new FileInputStream(relative);
		}
		if (in == null) {
			throw new IOException("Could not read " + src + " named by " + value.getKey(), failure);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			StreamServices.copy(in, bytes);
		} finally {
			in.close();
		}
		MD5Checksum checksum = new MD5Checksum();
		checksum.update(bytes.toByteArray(), 0, bytes.size());
		String name = "images/" + checksum.getHexStringValue().toUpperCase();
		File file = new File(settingsDirectory, name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
		return name;
	}

	/**
	 * The installer takes the version of its settings from Bundle-Version.
	 */
	private void writeManifest(File file) throws IOException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "onemeta." + request.getTarget().getName());
		String version = getParameter(request.getDefinitionWithDefaults(), "internal.version");
		attributes.putValue("Bundle-Version", version != null ? version : "1.0.0");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			manifest.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * The installer refuses to start without its properties file. It holds the properties the
	 * extra content provider contributes, as the installer reads them: key, then the value with
	 * its xsi:type, name, value and scope.
	 */
	private void writeProperties(File file) throws Exception {
		Map<String, Property<?>> properties = new TreeMap<String, Property<?>>();
		if (extraContentProvider != null) {
			extraContentProvider.contributeProperties(properties);
		}
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("properties");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		document.appendChild(root);
		for (Map.Entry<String, Property<?>> entry : properties.entrySet()) {
			Property<?> property = entry.getValue();
			Element element = append(root, "property", null);
			append(element, "key", entry.getKey());
			Element value = append(element, "value", null);
			String type = property.getClass().getSimpleName();
			value.setAttribute("xsi:type", Character.toLowerCase(type.charAt(0)) + type.substring(1));
			append(value, "name", property.getName());
			append(value, "value", property.getValue() == null ? "" : String.valueOf(property.getValue()));
			append(value, "type", property.getType() == null ? "" : property.getType().name().toLowerCase());
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}

	/**
	 * An installer whose instance has an uninstaller copies the uninstaller's executable from its
	 * settings: a zip holding one-uninstall, under the binary name of the platform it runs on. On
	 * Linux that is the stand-in beside this class, for each architecture the installer names.
	 */
	private void writeUninstallerExecutable(MInstallerInstance instance, File settingsDirectory) throws IOException {
		if (instance.getUninstaller() == null || !"linux".equals(request.getTargetOS())) {
			return;
		}
		InputStream in = SettingsGenerator.class.getResourceAsStream("one-uninstall");
		if (in == null) {
			throw new IOException("The uninstaller executable one-uninstall is not part of the builder");
		}
		ByteArrayOutputStream executable = new ByteArrayOutputStream();
		try {
			StreamServices.copy(in, executable);
		} finally {
			in.close();
		}
		for (String arch : new String[] { "x86", "x86_64" }) {
			File file = new File(settingsDirectory, UNINSTALLER_BINARY + arch + "_1.0.0");
			file.getParentFile().mkdirs();
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
			try {
				out.putNextEntry(new ZipEntry("one-uninstall"));
				executable.writeTo(out);
				out.closeEntry();
			} finally {
				out.close();
			}
		}
	}

	private static Element append(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * Sends the instance, gzipped, to the server the definition's runtime settings name. The reply
	 * is the key (two length bytes, then its text) followed by the encrypted installer.xml.
	 */
	private void register(MInstallerInstance instance, File settingsDirectory) throws Exception {
		File registrationBundle = new File(settingsDirectory.getParentFile(), settingsDirectory.getName() + "-registration.xml.gz");
		Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(registrationBundle)), "UTF-8");
		try {
			ValidatedModelMarshaller.getInstance().marshalInstance(instance, writer);
		} finally {
			writer.close();
		}
		try {
			IMaynstallRequest registration = prepareRegisterInstallerRequest(registrationBundle);
			if (instance.getRuntimeSettings().getPulseServer() == null
					|| instance.getRuntimeSettings().getPulseServer().getUrl() == null) {
				throw new IOException("The definition names no server to register the installer with");
			}
			MaynstallClient client = new MaynstallClient(new URL(instance.getRuntimeSettings().getPulseServer().getUrl()));
			MaynstallBinaryResponse response = (MaynstallBinaryResponse) client.execute(registration);
			DataInputStream in = new DataInputStream(response.getInputStream());
			try {
				byte[] key = new byte[in.readUnsignedShort()];
				in.readFully(key);
				File keyFile = new File(settingsDirectory, CONTENT_CONTROL_KEY);
				keyFile.getParentFile().mkdirs();
				OutputStream keyOut = new GZIPOutputStream(new FileOutputStream(keyFile));
				try {
					keyOut.write(key);
				} finally {
					keyOut.close();
				}
				OutputStream out = new FileOutputStream(new File(settingsDirectory, INSTALLER_XML));
				try {
					StreamServices.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			registrationBundle.delete();
		}
	}

	private IMaynstallRequest prepareRegisterInstallerRequest(File registrationBundle) {
		MInstallBlueprint blueprint = null;
		MInstallDefinition install = request.getDefinitionWithDefaults().getInstallDefinition();
		if (install != null && install.getProfile() != null) {
			blueprint = install.getProfile().getBlueprint();
		}
		if (extraContentProvider != null) {
			String ncId = blueprint != null && blueprint.getBlueprintFromCatalog() != null
					? blueprint.getBlueprintFromCatalog().getId() : null;
			return extraContentProvider.prepareRegisterInstallerRequest(request, registrationBundle, ncId);
		}
		InstallDefinitionUploadRequest upload = new InstallDefinitionUploadRequest(registrationBundle);
		if (blueprint != null && blueprint.getBlueprintFromInstaller() != null) {
			upload.setGuid(blueprint.getBlueprintFromInstaller().getGuid());
		}
		return upload;
	}

	/**
	 * Writes what the installer installs from: content.xml (the extra content provider's units
	 * for the target's platform and the installer's own units, those the target's installer-build
	 * requirements and what they require from its update sites), artifacts.xml and the artifact
	 * bin, a zip holding each bundled artifact under the number its descriptor's pulse.artifact.id
	 * gives, "-" and the artifact's name, with its size in pulse.storage.length. The installer's
	 * own artifacts are bundled unless the provider says otherwise. With those units, for each
	 * eclipse-target of the definition's eclipse-plugin, plugin-<version>.xml: the units its software's requirements name,
	 * with what they require, from its update sites, their artifacts in the bin too. False, and
	 * only a content.xml without units written, when there are no units.
	 */
	public boolean writeBundledContent(File settingsDirectory, File artifactBin, IProgressMonitor monitor) throws Exception {
		IProvisioningAgent agent = null;
		Set<IInstallableUnit> units = new LinkedHashSet<IInstallableUnit>();
		Set<IInstallableUnit> withArtifacts = new LinkedHashSet<IInstallableUnit>();
		List<IArtifactRepository> sources = new ArrayList<IArtifactRepository>();
		if (extraContentProvider != null) {
			withArtifacts.addAll(extraContentProvider.getBundleIUs(request.getTargetOS()));
			if (!withArtifacts.isEmpty()) {
				agent = P2Provider.getAgent();
				for (URI uri : extraContentProvider.getBundleURIs(request.getTargetOS())) {
					sources.add(artifactRepositories(agent).loadRepository(uri, monitor));
				}
			}
		}
		MInstallerExtensions extensions = request.getTarget().getInstallerBuild() != null
				? request.getTarget().getInstallerBuild().getExtensions() : null;
		if (extensions != null && extensions.getUpdatesites() != null && extensions.getRequirements() != null
				&& !extensions.getUpdatesites().isEmpty()) {
			agent = P2Provider.getAgent();
			Set<IInstallableUnit> own = resolve(agent, extensions.getUpdatesites(), extensions.getRequirements(), sources, monitor);
			units.addAll(own);
			if (extraContentProvider == null || extraContentProvider.includeStandardIUArtifacts()) {
				withArtifacts.addAll(own);
			}
		}
		// an installer that bundles units: each eclipse-target's units (plugin-<version>.xml), their
		// artifacts in the bin
		Map<String, Set<IInstallableUnit>> targets = new TreeMap<String, Set<IInstallableUnit>>();
		MInstallDefinition install = request.getDefinitionWithDefaults().getInstallDefinition();
		if ((!units.isEmpty() || !withArtifacts.isEmpty()) && install != null && install.getEclipsePlugin() != null
				&& install.getEclipsePlugin().getEclipseTargets() != null) {
			for (MEclipseTarget target : install.getEclipsePlugin().getEclipseTargets()) {
				Set<IInstallableUnit> targetUnits = new LinkedHashSet<IInstallableUnit>();
				if (target.getPluginFromInstaller() != null && target.getPluginFromInstaller().getSoftware() != null) {
					for (MSoftware software : target.getPluginFromInstaller().getSoftware()) {
						if (software.getUpdateSites() != null && software.getRequirements() != null && !software.getUpdateSites().isEmpty()) {
							agent = P2Provider.getAgent();
							targetUnits.addAll(resolve(agent, software.getUpdateSites(), software.getRequirements(), sources, monitor));
						}
					}
				}
				if (!targetUnits.isEmpty()) {
					targets.put(target.getVersion(), targetUnits);
				}
			}
		}
		units.addAll(withArtifacts);
		Map<String, String> uncompressed = new HashMap<String, String>();
		uncompressed.put(IRepository.PROP_COMPRESSED, "false");
		new LocalMetadataRepository(agent, settingsDirectory.toURI(), "bundled", uncompressed).addInstallableUnits(units);
		if (units.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, Set<IInstallableUnit>> target : targets.entrySet()) {
			LocalMetadataRepository repository = new LocalMetadataRepository(agent, settingsDirectory.toURI(), "plugin", uncompressed) {
				@Override
				protected void save() {
				}
			};
			OutputStream out = new FileOutputStream(new File(settingsDirectory, "plugin-" + target.getKey() + ".xml"));
			try {
				new SettingsMetadataRepositoryIO(agent).write(target.getValue().toArray(new IInstallableUnit[0]), repository, out);
			} finally {
				out.close();
			}
			withArtifacts.addAll(target.getValue());
		}
		List<IArtifactDescriptor> descriptors = new ArrayList<IArtifactDescriptor>();
		ZipOutputStream bin = new ZipOutputStream(new FileOutputStream(artifactBin));
		try {
			for (IInstallableUnit unit : withArtifacts) {
				for (IArtifactKey key : unit.getArtifacts()) {
					if (key.getId().startsWith("pulse.onemeta.")) {
						// the installer makes these from its settings (CopyBundledCollect)
						continue;
					}
					IArtifactDescriptor source = findCanonical(sources, key);
					if (source == null) {
						throw new IOException("No update site has the artifact " + key + " of " + unit);
					}
					int id = descriptors.size() + 1;
					ZipEntry entry = new ZipEntry(id + "-" + key.getId() + "_" + key.getVersion());
					bin.putNextEntry(entry);
					IStatus status = source.getRepository().getRawArtifact(source, new NoCloseOutputStream(bin), monitor);
					if (status.matches(IStatus.ERROR)) {
						throw new CoreException(status);
					}
					bin.closeEntry();
					ArtifactDescriptor descriptor = new ArtifactDescriptor(source);
					descriptor.setProperty("pulse.artifact.id", String.valueOf(id));
					descriptor.setProperty("pulse.storage.length", String.valueOf(entry.getSize()));
					descriptors.add(descriptor);
				}
			}
		} finally {
			bin.close();
		}
		new SimpleArtifactRepository(agent, "bundled", settingsDirectory.toURI(), uncompressed)
				.addDescriptors(descriptors.toArray(new IArtifactDescriptor[descriptors.size()]), monitor);
		return true;
	}

	/**
	 * The latest units of the sites that meet the requirements, with what they require from those
	 * sites; the sites' artifact repositories join the sources.
	 */
	private static Set<IInstallableUnit> resolve(IProvisioningAgent agent, Set<MUpdateSite> updateSites, Set<MRequirement> requirements,
			List<IArtifactRepository> sources, IProgressMonitor monitor) throws Exception {
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		List<IMetadataRepository> sites = new ArrayList<IMetadataRepository>();
		for (MUpdateSite site : updateSites) {
			URI uri = site.isDirectory() ? new File(site.getDirectory()).toURI() : new URI(site.getUrl());
			sites.add(metadataManager.loadRepository(uri, monitor));
			sources.add(artifactRepositories(agent).loadRepository(uri, monitor));
		}
		IQueryable<IInstallableUnit> available = QueryUtil.compoundQueryable(sites);
		List<IInstallableUnit> roots = new ArrayList<IInstallableUnit>();
		for (MRequirement requirement : requirements) {
			IRequirement required = MetadataFactory.createRequirement(requirement.getNamespace(), requirement.getName(),
					VersionRange.create(requirement.getRange()), null, false, false);
			roots.addAll(available.query(QueryUtil.createLatestQuery(QueryUtil.createMatchQuery(required.getMatches())), monitor).toUnmodifiableSet());
		}
		return new PermissiveSlicer(available, new HashMap<String, String>(), false, false, true, false, false)
				.slice(roots, monitor).query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet();
	}

	private static IArtifactRepositoryManager artifactRepositories(IProvisioningAgent agent) {
		return (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
	}

	/**
	 * The first descriptor of the key that is not packed, from the first repository that has one.
	 */
	private static IArtifactDescriptor findCanonical(List<IArtifactRepository> repositories, IArtifactKey key) {
		for (IArtifactRepository repository : repositories) {
			for (IArtifactDescriptor descriptor : repository.getArtifactDescriptors(key)) {
				if (descriptor.getProperty(IArtifactDescriptor.FORMAT) == null) {
					return descriptor;
				}
			}
		}
		return null;
	}

	/**
	 * Zips a settings folder: each file under it becomes an entry by its relative path.
	 */
	public static void zip(File directory, File zipFile) throws IOException {
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zip(directory, "", out);
		} finally {
			out.close();
		}
	}

	private static void zip(File directory, String prefix, ZipOutputStream out) throws IOException {
		File[] files = directory.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip(file, prefix + file.getName() + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					StreamServices.copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Writes installable units as a metadata repository document (content.xml) into a stream
	 * the caller keeps open, such as a zip entry.
	 */
	public static class SettingsMetadataRepositoryIO extends MetadataRepositoryIO {

		public SettingsMetadataRepositoryIO(IProvisioningAgent agent) {
			super(agent);
		}

		public void write(IInstallableUnit[] units, IMetadataRepository repository, OutputStream output) throws IOException {
			repository.addInstallableUnits(Arrays.asList(units));
			write(repository, new NoCloseOutputStream(output));
		}
	}

	/**
	 * Posts a gzipped installer.xml to the server's installer registration; the reply is read as
	 * binary. The guid names the blueprint the installer installs.
	 */
	public static class InstallDefinitionUploadRequest implements IMaynstallRequest {

		private final File registrationBundle;
		private String guid;
		private String blueprintID;

		public InstallDefinitionUploadRequest(File registrationBundle) {
			this.registrationBundle = registrationBundle;
		}

		public void setGuid(String guid) {
			this.guid = guid;
		}

		public void setBlueprintID(String blueprintID) {
			this.blueprintID = blueprintID;
		}

		public String getRelativeURL() {
			return REGISTER_INSTALLER_PATH;
		}

		public Class<?> getResponseClass() {
			return MaynstallBinaryResponse.class;
		}

		public void setAttemptRetry(boolean retry) {
		}

		public void toWire(IHttpConnectionRequest request) throws IOException {
			if (guid != null) {
				request.setRequestProperty("guid", guid);
			}
			if (blueprintID != null) {
				request.setRequestProperty("blueprintID", blueprintID);
			}
			request.setRequestProperty("Content-Length", String.valueOf(registrationBundle.length()));
			InputStream in = new FileInputStream(registrationBundle);
			try {
				StreamServices.copy(in, request.getOutputStream());
			} finally {
				in.close();
			}
		}
	}
}
