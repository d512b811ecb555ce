package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.model.parser.ModelParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * The installer definition that an installed product carries: the installer copies its
 * installer.xml into the product as the bundle of a pulse.onemeta.* unit. Once opened, it serves
 * that installer's instance and configuration contexts, as the installer itself had them.
 */
@ContextConsumer({ IInstallerInstanceContext.class, IConfigurationContext.class })
public class InProductOneMetaProvider implements IContextScope {

	private static final String INSTALLER_INSTANCE_DATA = IInstallerInstanceContext.class.getName().toLowerCase() + ".instance";

	private final IProfile profile;

	private final Class<?> reader;

	private IScopedContextProvider context;

	/**
	 * @param reader the class that reads the definition, named when it can not be read
	 */
	public InProductOneMetaProvider(IProfile profile, Class<?> reader) {
		this.profile = profile;
		this.reader = reader;
	}

	/**
	 * @return whether the profile holds a pulse.onemeta.* unit whose bundle is in its bundle pool
	 */
	public boolean hasOneMeta() {
		return findOneMeta() != null;
	}

	/**
	 * Reads the installer definition from the bundle; a bundle without a readable installer.xml
	 * gives an IOException.
	 */
	public void open() throws IOException {
		File oneMeta = findOneMeta();
		if (oneMeta == null)
			throw new IOException("No installer meta in profile " + profile.getProfileId());
		MInstallerInstance instance;
		ZipFile zip = oneMeta.isDirectory() ? null : new ZipFile(oneMeta);
		try {
			InputStream in;
			if (zip == null) {
				in = new FileInputStream(new File(oneMeta, "installer.xml"));
			} else {
				ZipEntry entry = zip.getEntry("installer.xml");
				if (entry == null)
					throw new IOException("No installer.xml in " + oneMeta);
				in = zip.getInputStream(entry);
			}
			Reader xml = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				instance = ModelParserFactory.newUnvalidatedParser().unmarshalInstance(xml);
			} finally {
				xml.close();
			}
		} catch (ModelParserException e) {
			throw new IOException("Can not read the installer meta of " + oneMeta + " for " + reader.getName(), e);
		} finally {
			if (zip != null)
				zip.close();
		}
		Map<String, Object> data = new TreeMap<String, Object>();
		data.put(INSTALLER_INSTANCE_DATA, instance);
		context = InstallerContextProvider.createContextForData(null, data).scopedContext(this);
	}

	public IInstallerInstanceContext getInstallerInstanceContext() {
		return context.getContext(IInstallerInstanceContext.class);
	}

	public IConfigurationContext getConfigurationContext() {
		return context.getContext(IConfigurationContext.class);
	}

	public void close() {
		context = null;
	}

	/**
	 * @return the unit's bundle, a jar or a directory under plugins/ of the profile's bundle pool
	 */
	private File findOneMeta() {
		String pool = profile.getProperty(IProfile.PROP_CACHE);
		if (pool == null)
			pool = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (pool == null)
			return null;
		for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toUnmodifiableSet()) {
			if (!iu.getId().startsWith(IInstallerConstants.IU_NAME_PREFIX_ONEINSTALL))
				continue;
			for (IArtifactKey key : iu.getArtifacts()) {
				String name = key.getId() + "_" + key.getVersion();
				File jar = new File(pool, "plugins/" + name + ".jar");
				if (jar.isFile())
					return jar;
				File directory = new File(pool, "plugins/" + name);
				if (directory.isDirectory())
					return directory;
			}
		}
		return null;
	}
}
