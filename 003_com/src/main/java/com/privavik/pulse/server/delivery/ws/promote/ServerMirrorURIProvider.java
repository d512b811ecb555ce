/*
 * Works out where packs, third-party libraries, runtime sites and Eclipse discovery sites live, in
 * two forms. The "online installs and upgrades" methods give remote URIs: an enabled mirror
 * mapping with a non-empty URL wins, and otherwise the DLSITE URL from DeliveryURLService is used.
 * The "resolution and build" methods give file URIs under dataFilesPath. A mirror mapping's URL is
 * either taken as is or, when marked prefix-only, has the standard site layout appended. The
 * remaining methods hand out service endpoint strings from DeliveryURLService, or map reported
 * bundle versions to an Eclipse version through the ModelCache server runtime.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.installer.resolve.IJetBrainsMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.MirrorMapping;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.EclipseVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeGlobalMapping;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;

public class ServerMirrorURIProvider implements IMirrorURIProvider,
		IJetBrainsMirrorURIProvider {

	/**
	 * Root directory for local site files; every ResolutionAndBuild method resolves its path
	 * against it.
	 */
	private final String dataFilesPath;

	public ServerMirrorURIProvider(String dataFilesPath) {
		this.dataFilesPath = dataFilesPath;
	}

	public URI getPackUriForOnlineInstallsAndUpgrades(SoftwarePackVersion pack)
			throws URISyntaxException {
		MirrorMapping mapping = getGlobalOrLocalMapping(pack);
		URI packURI = null;
		if (mapping != null && mapping.isEnabled() && mapping.getUrl() != null
				&& mapping.getUrl().length() > 0) {
			String rootURL = mapping.getUrl();
			if (!mapping.isPrefixOnly()) {
				packURI = URIUtil.fromString(mapping.getUrl());
			} else {
				if (!rootURL.endsWith("/"))
					rootURL += "/";
				packURI = URIUtil.fromString(rootURL + "packs/" + pack.getId()
						+ "/v" + pack.getVersion() + "/updatesite");
			}
		}
		// Reached when there is no mapping, the mapping is disabled, or its URL is null or empty.
		if (packURI == null) {
			String url = DeliveryURLService.getURLTo(WSType.DLSITE,
					pack.getId());
			packURI = URIUtil.fromString(url + "/" + pack.getVersion());
		}
		return packURI;
	}

	/**
	 * A global pack mapping takes precedence even when it is disabled, in which case the caller
	 * falls back to DLSITE without reading the pack's own mapping.xml. Returns null when neither
	 * mapping exists or the file cannot be parsed.
	 */
	private MirrorMapping getGlobalOrLocalMapping(SoftwarePackVersion pack) {
		ServerRuntimeGlobalMapping globalMapping = ModelCache.getInstance()
				.getServerRuntime().getGlobalMapping();
		if (globalMapping != null) {
			MirrorMapping packMapping = globalMapping.getPackMirrorMapping();
			if (packMapping != null)
				return packMapping;
		}
		// The content provider may return null when the pack ships no mapping.xml.
		File mappingFile = pack.getContentProvider().getFileFor("mapping.xml");
		if (mappingFile != null) {
			try {
				MirrorMapping mapping = DeliveryMarshaller
						.getInstance()
						.unmarshalFromFile(MirrorMapping.class, mappingFile,
								true);
				return mapping;
			} catch (DeliverySerializationException e) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Unable to read package mapping at "
										+ mappingFile.getAbsolutePath(), e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Pack sites put a "v" before the version, e.g. <dataFilesPath>/packs/a/v1.0/updatesite.
	 */
	public URI getPackUriForResolutionAndBuild(SoftwarePackVersion pack)
			throws URISyntaxException {
		return new File(dataFilesPath, "/packs/" + pack.getId() + "/v"
				+ pack.getVersion() + "/updatesite").toURI();
	}

	/**
	 * Unlike packs, libraries consult only their own mapping.xml and never the global mapping. A
	 * parse failure is logged and falls through to the DLSITE URL.
	 */
	public URI getLibraryUriForOnlineInstallsAndUpgrades(
			ThirdPartyLibraryVersion lib) throws URISyntaxException {
		File mappingFile = lib.getContentProvider().getFileFor("mapping.xml");
		URI libURI = null;
		if (mappingFile != null) {
			try {
				MirrorMapping mapping = DeliveryMarshaller
						.getInstance()
						.unmarshalFromFile(MirrorMapping.class, mappingFile,
								true);
				if (mapping.isEnabled() && mapping.getUrl() != null
						&& mapping.getUrl().length() > 0) {
					String rootURL = mapping.getUrl();
					if (!mapping.isPrefixOnly()) {
						libURI = URIUtil.fromString(mapping.getUrl());
					} else {
						if (!rootURL.endsWith("/"))
							rootURL += "/";
						libURI = URIUtil.fromString(rootURL + "third-party/"
								+ lib.getId() + "/" + lib.getVersion() + "/"
								+ "site/");
					}
				}
			} catch (DeliverySerializationException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read package mapping", e);
			}
		}
		if (libURI == null) {
			String url = DeliveryURLService.getURLTo(WSType.DLSITE,
					lib.getId());
			libURI = URIUtil.fromString(url + "/" + lib.getVersion());
		}
		return libURI;
	}

	public URI getLibraryUriForResolutionAndBuild(ThirdPartyLibraryVersion lib)
			throws URISyntaxException {
		// Local layout matches the prefix-only mirror layout, minus the trailing slash.
		return new File(dataFilesPath, "/third-party/" + lib.getId() + "/"
				+ lib.getVersion() + "/site").toURI();
	}

	/**
	 * The runtime mapping is read from a fixed file under dataFilesPath rather than from a content
	 * provider. The isFile check skips the mapping when that file is absent.
	 */
	public URI getRuntimeUriForOnlineInstallsAndUpgrades()
			throws URISyntaxException {
		File mappingFile = new File(dataFilesPath,
				"/core/sites/package-runtime/mapping.xml");
		URI runtimeURI = null;
		if (mappingFile.isFile()) {
			try {
				MirrorMapping mapping = DeliveryMarshaller
						.getInstance()
						.unmarshalFromFile(MirrorMapping.class, mappingFile,
								true);
				if (mapping.isEnabled() && mapping.getUrl() != null
						&& mapping.getUrl().length() > 0) {
					String url = mapping.getUrl();
					if (!mapping.isPrefixOnly()) {
						runtimeURI = URIUtil.fromString(mapping.getUrl());
					} else {
						if (!url.endsWith("/"))
							url += "/";
						runtimeURI = URIUtil
								.fromString(url + "core/sites/package-runtime");
					}
				}
			} catch (DeliverySerializationException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read package mapping", e);
			}
		}
		if (runtimeURI == null) {
			// The fallback is DLSITE's "runtime" path and does not include any version.
			runtimeURI = URIUtil.fromString(DeliveryURLService.getURLTo(
					WSType.DLSITE, "runtime"));
		}
		return runtimeURI;
	}

	public URI getRuntimeUriForResolutionAndBuild() throws URISyntaxException {
		return new File(dataFilesPath, "/core/sites/package-runtime").toURI();
	}

	public URI getPopularSoftwareUriForOnlineInstallsAndUpgrades(
			SoftwarePackVersion pack, LocalUpdateSite site)
			throws URISyntaxException {
		MirrorMapping mapping = getGlobalOrLocalMapping(pack);
		URI packURI = null;
		if (mapping != null && mapping.isEnabled() && mapping.getUrl() != null
				&& mapping.getUrl().length() > 0) {
			String rootURL = mapping.getUrl();
			if (!mapping.isPrefixOnly()) {
				if (!rootURL.endsWith("/"))
					rootURL += "/";
				packURI = URIUtil
						.fromString(rootURL + site.getPath());
			} else {
				if (!rootURL.endsWith("/"))
					rootURL += "/";
				packURI = URIUtil.fromString(rootURL + "packs/" + pack.getId()
						+ "/v" + pack.getVersion() + "/updatesite/"
						+ site.getPath());
			}
		}
		if (packURI == null) {
			String url = DeliveryURLService.getURLTo(WSType.DLSITE,
					pack.getId());
			packURI = URIUtil.fromString(url + "/" + pack.getVersion() + "/"
					+ site.getPath());
		}
		return packURI;
	}

	public URI getPopularSoftwareUriForResolutionAndBuild(
			SoftwarePackVersion pack, LocalUpdateSite site)
			throws URISyntaxException {
		// Mirrors the prefix-only remote layout locally, with the site path nested inside the
		// pack's update site.
		return new File(dataFilesPath, "/packs/" + pack.getId() + "/v"
				+ pack.getVersion() + "/updatesite/" + site.getPath()).toURI();
	}

	/**
	 * No mapping is consulted; runtime version "1.2.0-7" gives DLSITE's "runtime/v1.2.0-7".
	 */
	public URI getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(
			String runtimeVersion) throws URISyntaxException {
		return URIUtil.fromString(DeliveryURLService.getURLTo(WSType.DLSITE,
				"runtime/" + "v" + runtimeVersion));
	}

	/**
	 * A versioned runtime-auxiliary directory takes priority over the discovery pack. When it
	 * exists, artifactsOnly returns a shared artifacts directory that does not depend on the
	 * version.
	 */
	public URI getRuntimeDependenciesUriForResolutionAndBuild(
			String runtimeVersion, boolean artifactsOnly)
			throws URISyntaxException {
		File auxiliarySite = new File(dataFilesPath,
				"/core/sites/runtime-auxiliary/v" + runtimeVersion);
		if (auxiliarySite.isDirectory()) {
			if (artifactsOnly) {
				return new File(dataFilesPath,
						"/core/sites/runtime-auxiliary/artifacts").toURI();
			} else {
				return auxiliarySite.toURI();
			}
		} else {
			// The version is split at its last hyphen, e.g. "1.2.0-7" gives discovery pack "1.2.0"
			// and suffix "-7", so the site is ".../v1.2.0/updatesite/runtime-7". The suffix keeps
			// its hyphen. A version with no hyphen is reported as a URISyntaxException.
			int suffixPos = runtimeVersion.lastIndexOf('-');
			if (suffixPos < 0)
				throw new URISyntaxException(DeliveryURLService.getURLTo(WSType.DLSITE,
						"runtime/" + "v" + runtimeVersion), "Runtime version "
						+ runtimeVersion + " has no build suffix");
			String discoveryPackVersion = runtimeVersion.substring(0, suffixPos);
			String runtimeBuildSuffix = runtimeVersion.substring(suffixPos);
			if (artifactsOnly) {
				// With artifactsOnly, the whole discovery pack update site is returned, and its
				// existence is not checked.
				return new File(dataFilesPath, "/packs/eclipse-discovery/v"
						+ discoveryPackVersion + "/updatesite").toURI();
			} else {
				File runtimeSite = new File(dataFilesPath,
						"/packs/eclipse-discovery/v" + discoveryPackVersion
								+ "/updatesite/runtime" + runtimeBuildSuffix);
				// The runtime site must already exist on disk; unlike the artifacts case, a
				// missing directory is reported as an error.
				if (runtimeSite.isDirectory()) {
					return runtimeSite.toURI();
				} else {
					// The exception's input string is the remote DLSITE URL for this runtime
					// version, not the local path that was checked.
					throw new URISyntaxException(
							DeliveryURLService.getURLTo(WSType.DLSITE,
									"runtime/" + "v" + runtimeVersion),
							"Eclipse discovery pack version "
									+ runtimeVersion
									+ " is not installed or is not complete; nor does this version of the delivery hub have support for the requested Eclipse version");
				}
			}
		}
	}

	/**
	 * Endpoint getters return plain strings built by DeliveryURLService for the admin or send
	 * services, not URIs.
	 */
	public String getSiteInstallerUri() {
		return DeliveryURLService.getURLTo(WSType.DLADMIN, "site/installer");
	}

	public String getPackageUri() {
		return DeliveryURLService.getURLTo(WSType.WSEND, "package");
	}

	public Map<BundledWSType, String> getBundledMappings() {
		return DeliveryURLService.getBundledMappings();
	}

	public String getInstallerHealthCheckURI() {
		return DeliveryURLService.getURLTo(WSType.WSEND, "installer/ping");
	}

	/**
	 * Asks the server runtime model for an Eclipse version matching the three bundle versions.
	 * With no match, it returns major.minor.micro of runtimeVersion, e.g. 4.7.3.v2017 gives
	 * "4.7.3". With no match and no runtimeVersion, it returns null.
	 */
	public String determineEclipseFromBundle(Version runtimeVersion,
			Version platformUIVersion, Version platformCoreVersion) {
		EclipseVersion version = ModelCache.getInstance().getServerRuntime()
				.getEclipseVersionFor(runtimeVersion, platformUIVersion,
						platformCoreVersion);
		if (version == null) {
			if (runtimeVersion != null) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"Unable to match versions ("
										+ runtimeVersion
										+ " / "
										+ platformUIVersion
										+ ") to a corresponding Eclipse version; infering version though corresponding runtime site may be unavailable later");
				// ok, infer from major.minor.micro version. The build site may
				// not be present but at least here we tell what platform
				// version client reported being on
				return runtimeVersion.getMajor() + "."
						+ runtimeVersion.getMinor() + "."
						+ runtimeVersion.getMicro();
			} else {
				return null;
			}
		}
		return version.getEclipseVersion().toString();
	}

	public String getRegisterInstallerUri() {
		return null;
	}

	/**
	 * Only major.minor of the product version is used, so 2019.3.1 gives
	 * <dataFilesPath>/artifacts/promoted-packages/<packId>/2019.3/patchsite.
	 */
	@Override
	public URI getJetBrainsPackUriForResolutionAndBuild(String packId,
			Version productVersion) {
		return new File(dataFilesPath, "artifacts/promoted-packages/" + packId+"/"+productVersion.getMajor()+"."+productVersion.getMinor()+"/patchsite")
				.toURI();
	}

	/**
	 * Unlike the local patch site, this uses the full version: MessageFormat renders the Version
	 * through toString, e.g. "intellij/site/patches/p/2019.3.1".
	 */
	@Override
	public URI getJetBrainsPatchUriForOnlineInstallsAndUpgrades(String packId,
			Version productVersion) throws URISyntaxException {
		return URIUtil.fromString(DeliveryURLService.getURLTo(
				WSType.WSEND,
				MessageFormat.format( "intellij/site/patches/{0}/{1}", packId, productVersion)));
	}

}
