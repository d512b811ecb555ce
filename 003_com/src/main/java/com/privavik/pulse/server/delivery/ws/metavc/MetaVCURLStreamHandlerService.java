/*
 * Serves metavc: URLs of the form /<id>/<relative path> by resolving the id to a registered
 * IVersionedContentProvider and opening the file that provider maps the relative path to. register
 * and openConnection share a static list of id/provider pairs guarded by synchronizing on that
 * list. Providers are held only through weak references, so an id stops resolving once its
 * provider has been collected. Its slot is then reused by a later register call instead of being
 * removed by unregister.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class MetaVCURLStreamHandlerService extends AbstractURLStreamHandlerService {
	
	/**
	 * The paths we handle.
	 */
	private static List<RegisteredPath> paths = new ArrayList<RegisteredPath>();
	
	private static int nextID = 0;

	/**
	 * Returns a connection whose stream reads the mapped file directly. An unknown id, a collected
	 * provider and an unmapped path each raise FileNotFoundException with a different reason.
	 */
	@Override
	public URLConnection openConnection(URL url) throws IOException {
		String path = url.getPath();
		
		// The search starts at index 1 to skip the leading slash. For "/3/lib/a.jar" the slash is
		// at index 2, so the id is "3" and the relative path is "lib/a.jar".
		int slash = path.indexOf('/', 1);
		if (slash == -1)
			throw new FileNotFoundException(path + " (invalid format)");
		
		String id = path.substring(1, slash);
		final String relative = path.substring(slash+1);
		synchronized (paths) {
			for(RegisteredPath rp: paths) {
				if (id.equals(rp.id)) {
					IVersionedContentProvider provider = rp.provider.get();
					if (provider != null) {
						File f = provider.getFileFor(relative);
						if (f != null)
							return new MetaVCURLConnection(url, f);
						else 
							throw new FileNotFoundException(relative + " (file not found)");
					} else {
						throw new FileNotFoundException(relative + " (provider not available)");
					}
				}
			}
		}
		
		throw new FileNotFoundException(relative + " (mapping expired)");
		
	}
	
	/**
	 * Register the {@link IVersionedContentProvider} for URL-based access 
	 * through the metavc: protocol.
	 *  
	 * @param provider the provider to register
	 * @return an identifier used to reference the provider
	 */
	public static String register(IVersionedContentProvider provider) {
		// The first expired entry keeps its id and gets the new provider. Any later expired
		// entries are removed. A fresh id is taken from the counter only when no expired slot
		// exists, and the counter restarts at zero only while the list is empty.
		String result = null;
		synchronized (paths) {
			if (!paths.isEmpty()) {
				for(Iterator<RegisteredPath> i = paths.iterator(); i.hasNext(); ) {
					RegisteredPath rp = i.next();
					if (rp.provider.get() == null) {
						if (result == null) {
							result = rp.id;
							rp.updateTo(provider);
						} else {
							// further expired entries are dropped
							i.remove();
						}
					}
				}
			}
			if (result == null) {
				if (nextID > 0 && paths.isEmpty())
					nextID = 0;
				result = String.valueOf(nextID);
				nextID++;
				paths.add(new RegisteredPath(result, provider));
			}
		}
		return result;
	}
	
	/**
	 * Unregister a path.
	 * 
	 * @param id the identifier to unregister
	 */
	public static void unregister(String id) {
		// we do lazy removal during register
	}
	
	/**
	 * Each getInputStream call opens a new FileInputStream that the caller must close. Length and
	 * timestamp are read from the file when they are asked for.
	 */
	private class MetaVCURLConnection extends URLConnection {

		private File target;

		protected MetaVCURLConnection(URL from, File target) {
			super(from);
			this.target = target;
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(target);
		}

		@Override
		public boolean getAllowUserInteraction() {
			return false;
		}
		
		@Override
		public int getContentLength() {
			return (int) target.length();
		}

		@Override
		public void connect() throws IOException {
			// no connection to make
		}
		
		@Override
		public long getLastModified() {
			return target.lastModified();
		}
	}

	private static class RegisteredPath {
		private String id;
		private WeakReference<IVersionedContentProvider> provider;
		
		public RegisteredPath(String id, IVersionedContentProvider provider) {
			this.id = id;
			this.provider = new WeakReference<IVersionedContentProvider>(provider);
		}
	
		public void updateTo(IVersionedContentProvider provider) {
			this.provider = new WeakReference<IVersionedContentProvider>(provider);
		}
	}

}
