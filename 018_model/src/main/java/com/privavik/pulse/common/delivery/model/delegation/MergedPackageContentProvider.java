/*
 * Read-only IVersionedContentProvider for a merged package that reads each path from one of two
 * providers. Paths listed in principalPaths come from the principal's provider and all other paths
 * from the secondary's. The root, persistence, version, timestamp and local-only answers always
 * come from the secondary. Writing streams and listing child paths are refused with
 * IllegalAccessError.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

public class MergedPackageContentProvider implements IVersionedContentProvider {

	private IVersionedContentProvider principalContentProvider;
	private IVersionedContentProvider secondaryContentProvider;
	/**
	 * The set passed in is stored without copying, so later changes to it change which provider
	 * serves a path.
	 */
	private Set<String> principalPaths;

	public MergedPackageContentProvider(
			IVersionedContentProvider principalContentProvider,
			IVersionedContentProvider secondaryContentProvider,
			Set<String> principalPaths) {
		this.principalContentProvider = principalContentProvider;
		this.secondaryContentProvider = secondaryContentProvider;
		this.principalPaths = principalPaths;
	}

	@Override
	public InputStream getStream(String path) throws IOException {
		IVersionedContentProvider contentProviderForPath = getContentProviderForPath(path);
		return contentProviderForPath.getStream(path);
	}

	@Override
	public File getFileFor(String path) {
		return getContentProviderForPath(path).getFileFor(path);
	}

	@Override
	public IVersionedRoot getRoot() {
		return secondaryContentProvider.getRoot();
	}

	@Override
	public void persist(VersionedModelObject object) {
		secondaryContentProvider.persist(object);
	}

	@Override
	public boolean isLocalOnly() {
		return secondaryContentProvider.isLocalOnly();
	}

	@Override
	public CancellableOutputStream getOutputStream(String path)
			throws IOException {
		// The merged view cannot be written through; in copying mode the merge writes through the
		// secondary's own provider instead.
		throw new IllegalAccessError("Not available on the server");
	}

	@Override
	public String getVCVersion() {
		return secondaryContentProvider.getVCVersion();
	}

	@Override
	public long lastModified() {
		return secondaryContentProvider.lastModified();
	}

	@Override
	public String[] getAllChildPaths() throws InterruptedException {
		throw new IllegalAccessError("Not available on merged package");
	}

	@Override
	public URI getURIToContentsInMetaVC(String path) {
		return getContentProviderForPath(path).getURIToContentsInMetaVC(path);
	}

	/**
	 * Matching is by exact string; for example "img/logo.png" in the set goes to the principal,
	 * while "./img/logo.png" would go to the secondary.
	 */
	private IVersionedContentProvider getContentProviderForPath(String pPath) {
		if (principalPaths.contains(pPath)) {
			return principalContentProvider;
		}
		return secondaryContentProvider;
	}
}
