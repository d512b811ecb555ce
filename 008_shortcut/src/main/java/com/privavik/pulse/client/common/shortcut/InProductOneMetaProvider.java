package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

/**
 * The installer settings an installed product carries: the installer that installed it put its
 * settings (installer.xml, its images and the key to read it) into the profile as the artifact of a
 * pulse.onemeta.* unit. open unpacks them into a settings folder of their own and reads them with
 * the installer's own contexts.
 */
@ContextConsumer({ IInstallerInstanceContext.class, IConfigurationContext.class, IInstallerDataSourceContext.class })
public class InProductOneMetaProvider implements IContextScope {

	private static final String ONEMETA_PREFIX = "pulse.onemeta.";

	private final IProfile profile;
	private final Logger logger;
	private File settings;
	private IInstallerInstanceContext instanceContext;
	private IConfigurationContext configurationContext;

	/**
	 * @param caller the class that reads the settings, whose logger reports on them
	 */
	public InProductOneMetaProvider(IProfile profile, Class<?> caller) {
		this.profile = profile;
		this.logger = Logger.getLogger(caller.getName());
	}

	/**
	 * True when the profile holds settings of its installer.
	 */
	public boolean hasOneMeta() {
		File artifact = findArtifact();
		return artifact != null && artifact.isFile();
	}

	private File findArtifact() {
		for (IInstallableUnit unit : profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor())) {
			if (!unit.getId().startsWith(ONEMETA_PREFIX) || unit.getArtifacts().isEmpty())
				continue;
			String cache = profile.getProperty(IProfile.PROP_CACHE);
			if (cache == null)
				return null;
			try {
				IFileArtifactRepository pool = (IFileArtifactRepository) P2Provider
						.service(IArtifactRepositoryManager.class).loadRepository(new File(cache).toURI(), null);
				IArtifactKey key = unit.getArtifacts().iterator().next();
				return pool.getArtifactFile(key);
			} catch (Exception e) {
				logger.log(Level.INFO, "No installer settings in the bundle pool " + cache, e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Unpacks the settings and reads them.
	 */
	public void open() throws IOException {
		File artifact = findArtifact();
		if (artifact == null)
			throw new IOException("The profile " + profile.getProfileId() + " holds no installer settings");
		settings = Files.createTempDirectory("onemeta").toFile();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(artifact.toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File target = new File(settings, entry.getName()).getCanonicalFile();
				if (!target.toPath().startsWith(settings.getCanonicalFile().toPath()))
					throw new IOException("Entry outside the settings: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					zip.transferTo(out);
				}
			}
		}
		// the installer's contexts read their settings folder from this property when they start
		String running = System.getProperty("pulse.settings.directory");
		System.setProperty("pulse.settings.directory", settings.getAbsolutePath());
		try {
			IScopedContextProvider provider = InstallerContextProvider.createContext(null).scopedContext(this,
					new String[0]);
			instanceContext = provider.getContext(IInstallerInstanceContext.class);
			configurationContext = provider.getContext(IConfigurationContext.class);
		} finally {
			if (running == null)
				System.clearProperty("pulse.settings.directory");
			else
				System.setProperty("pulse.settings.directory", running);
		}
	}

	public IInstallerInstanceContext getInstallerInstanceContext() {
		return instanceContext;
	}

	public IConfigurationContext getConfigurationContext() {
		return configurationContext;
	}

	/**
	 * Removes the unpacked settings.
	 */
	public void close() {
		if (settings == null)
			return;
		try (Stream<java.nio.file.Path> files = Files.walk(settings.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			logger.log(Level.INFO, "Unable to remove " + settings, e);
		}
		settings = null;
	}
}
