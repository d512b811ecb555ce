package com.privavik.pulse2.tools.site;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.UpdateSiteMetaCache;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.model.core.CriteriaDepth;
import org.eclipse.maynstall.model.core.Depth;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.eclipse.maynstall.model.core.exceptions.PersistException;

/**
 * Invalidates the update site metadata caches.
 */
public class UpdateSiteMetaCacheInvalidationTool extends AbstractSiteTool {

	/**
	 * Total budget for waitForRefresh across all polls, not per poll: 600000 ms is 10 minutes. The
	 * same value is printed in the timeout report.
	 */
	private static final int TIMEOUT = 600000; // 10 minutes
	/**
	 * Both fetch only Id and the two metadata state fields. refreshDepth also loads LastError,
	 * which waitForRefresh reads to tell a failed refresh from a finished one.
	 */
	private final CriteriaDepth invalidateDepth, refreshDepth;

	public UpdateSiteMetaCacheInvalidationTool() {
		super();
		invalidateDepth = new CriteriaDepth(Depth.Custom);
		invalidateDepth.addAttribute("Id");
		invalidateDepth.addAttribute("MetadataStateChangedOn");
		invalidateDepth.addAttribute("MetadataRefreshState");
		refreshDepth = new CriteriaDepth(Depth.Custom);
		refreshDepth.addAttribute("Id");
		refreshDepth.addAttribute("MetadataStateChangedOn");
		refreshDepth.addAttribute("MetadataRefreshState");
		refreshDepth.addAttribute("LastError");
	}

	/**
	 * Marks the UpdateSiteMetaCache for the sites represented by the given
	 * urls as needing refresh.  Note that the marking is only done if the cache
	 * is not already needing refresh.  Caches that do not exist yet are
	 * created.  Errors are collected and the refreshed, timed out and failed
	 * sites are printed out.
	 * 
	 * @param urls A list of URLs that represent the locations of the
	 *   update site metainfo caches that are to be marked for refresh.
	 * @param invalidateAll If true, the urls list will be ignored and all
	 *   caches will be marked for refresh.
	 * @param monitor An IProgressMonitor can be specified, otherwise it can
	 *   be null.
	 */
	public void invalidate(List<?> urls, boolean invalidateAll,
			IProgressMonitor monitor) {
		
		long start = System.currentTimeMillis();
		
		setupLogging();
		
		final ModelContext context = ModelContext.createModelContext();
		
		Set<URI> refreshed = new TreeSet<URI>();
		Set<URI> failed = new TreeSet<URI>();
		Set<URI> timedOut = new TreeSet<URI>();
		
		// When invalidateAll is true, urls is never read and may be empty.
		if (!invalidateAll) {
			
			// use a sorted set so that we will use the same order every time
			SortedSet<URI> uris = new TreeSet<URI>();
			// Every element must be a URL, because the cast is not guarded. URLs that normalize to
			// the same URI collapse into one entry.
			for (Object url : urls) {
				try {
					uris.add(PulseURIUtil.normalize(URIUtil.toURI(
							(URL) url)));
				} catch (URISyntaxException e) {
					errors.add("Specified URL [" + url + "] has invalid " +
							"syntax");
				}
			}
			
			// Two units per URI: one for marking and one for waiting. For 3 URIs that is 6, and
			// waitForRefresh later resets the remainder to the number actually marked.
			SubMonitor subMonitor = SubMonitor.convert(monitor,
					"Invalidating metadata caches", uris.size() * 2);
			
			for (URI uri : uris) {
				UpdateSiteMetaCache cache;
				try {
					cache = getUpdateSiteMetaCache(context,	invalidateDepth,
							uri);
				} catch (Exception e) {
					// The one context is reused for every URI, so it is reset after a failed
					// lookup before moving on.
					context.reset();
					errors.add("Could not get update site cache for " +
							URIUtil.toUnencodedString(uri) + "\n" +
							e.getMessage());
					failed.add(uri);
					// Every path through the loop advances exactly one unit.
					subMonitor.worked(1);
					continue;
				}
				
				if (cache != null) {
					invalidate(cache, context, refreshed, failed);
				} else {
					// A null cache means none exists yet for this URI, so one is created already
					// marked for refresh.
					createCache(uri, context, refreshed, failed);
				}
				subMonitor.worked(1);
			}
			// waitForRefresh opens a fresh context for each poll, so this one is no longer needed.
			context.dispose();
			
			timedOut = waitForRefresh(refreshed, failed, subMonitor);
			subMonitor.done();
		} else {
			SearchCriteria sc = context
					.createSearchCriteria(UpdateSiteMetaCache.class);
			sc.setDepth(invalidateDepth);
			
			Object[] res;
			try {
				res = context.search(sc);
			} catch (Exception e) {
				errors.add("Could not connect to the server to search for " +
						"update site cache objects.\n" + e.getMessage());
				e.printStackTrace();
				context.dispose();
				// A failed search reports nothing and leaves every set empty.
				return;
			}
			if (res != null) {
				SubMonitor subMonitor = SubMonitor.convert(monitor,
						"Invalidating metadata caches", res.length * 2);
				for (Object item : res) {
					UpdateSiteMetaCache cache = (UpdateSiteMetaCache) item;
					invalidate(cache, context, refreshed, failed);
					subMonitor.worked(1);
				}
				context.dispose();
				timedOut = waitForRefresh(refreshed, failed, subMonitor);
				subMonitor.done();
			}
			
		}
		context.dispose();
		System.out.println("Finished in " + (System.currentTimeMillis() - start)
				+ " ms");
		if (!refreshed.isEmpty()) {
			System.out.println("Refreshed update site metadata caches for:");
			for (URI uri : refreshed) {
				System.out.println(URIUtil.toUnencodedString(uri));
			}
			System.out.println();
		}
		if (!timedOut.isEmpty()) {
			System.out.println("Timed out after " + TIMEOUT + " ms waiting " +
					"for the following update sites to refresh:");
			for (URI uri : timedOut) {
				System.out.println(URIUtil.toUnencodedString(uri));
			}
			System.out.println();
		}
		if (!failed.isEmpty()) {
			System.out.println("Refresh failed for the following update site " +
					"caches:");
			for (URI uri : failed) {
				System.out.println(URIUtil.toUnencodedString(uri));
			}
			System.out.println();
		}
	}

	/**
	 * Creates the given update site cache, then marks it and adds it to the
	 * refreshed list.  If it fails, it is added to the failed list instead.
	 * 
	 * @param uri A URI referencing the update site cache.
	 * @param context The current model context.
	 * @param refreshed The list of caches that have been set to be refreshed.
	 * @param failed The list of caches that could not be updated.
	 */
	private void createCache(URI uri, ModelContext context,
			Set<URI> refreshed, Set<URI> failed) {
		try {
			UpdateSiteMetaCache cache = (UpdateSiteMetaCache) context.create(UpdateSiteMetaCache.class);
			cache.setCreatedOn(new Date());
			// The id must be the same unencoded form that getUpdateSiteMetaCache looks up, or
			// later polls will not find this cache.
			cache.setId(URIUtil.toUnencodedString(uri));
			// New caches start in state 4, the same state invalidate sets, so waitForRefresh waits
			// on them like any other.
			cache.setMetadataRefreshState(4);
			cache.setMetadataStateChangedOn(new Date(100, 0, 1));
			cache.setArtifactRefreshState(1);
			cache.setArtifactStateChangedOn(new Date());
			cache.setOrphanedOn(new Date());
			cache.setOptimized(false);
			context.persist();
			
			refreshed.add(uri);
		} catch (PersistException e) {
			context.reset();
			errors.add("Could not persist the update site cache for " +
					URIUtil.toUnencodedString(uri) + "\n" +
					e.getMessage());
			failed.add(uri);
		} catch (Exception e) {
			context.reset();
			errors.add("Could not create an update site cache for " +
					URIUtil.toUnencodedString(uri) + "\n" +
					e.getMessage());
			failed.add(uri);
		}
	}

	/**
	 * Gets an update site having the specified URI using the given CriteriaDepth
	 * and ModelContext.
	 * 
	 * @param context The current context.
	 * @param depth The CriteriaDepth to use to fetch the UpdateSiteMetaCache.
	 * @param uri A URI referencing the update site cache to retrieve.
	 * @return The UpdateSiteMetaCache, or null if it does not exist.
	 * @throws Exception If the ModelContext threw an exception while trying to
	 *   retrieve the object.
	 */
	private UpdateSiteMetaCache getUpdateSiteMetaCache(ModelContext context,
			CriteriaDepth depth, URI uri) throws Exception {
		String id = URIUtil.toUnencodedString(uri);
		return (UpdateSiteMetaCache) context.get(UpdateSiteMetaCache.class,
				id, depth);
	}

	/**
	 * Waits (with timeout) for the cache refreshes to complete.  The passed in
	 * sets will be modified as caches fail.  This method returns
	 * a set of URIs that timed out waiting for the update.
	 * 
	 * @param refreshed A set of URIs that have been dirtied, and should be
	 *   working on refreshing.  Failed refreshes are removed from this set.
	 * @param failed A set of URIs that already failed.  Failed refreshes will
	 *   be added to this set.
	 * @param monitor The monitor to report progress to.
	 * @return A set of URIs that were supposed to refresh but timed out.  In
	 *   most cases this should either be empty or contain the same URIs as the
	 *   refreshed list.
	 */
	private Set<URI> waitForRefresh(Set<URI> refreshed, Set<URI> failed,
			SubMonitor monitor) {
		
		// Iterate over a copy, because failed URIs are removed from refreshed inside the loop.
		SortedSet<URI> remaining = new TreeSet<URI>(refreshed);
		
		// The deadline is fixed once, so the total wait is bounded. It can still overrun by one
		// poll plus one 5 second sleep.
		long timeout = System.currentTimeMillis() + TIMEOUT;
		
		monitor.setWorkRemaining(refreshed.size());
		
		while (!remaining.isEmpty() && System.currentTimeMillis() <= timeout) {
			SortedSet<URI> newRemaining = new TreeSet<URI>();
			
			final ModelContext context = ModelContext.createModelContext();
			for (URI uri : remaining) {
				UpdateSiteMetaCache cache;
				try {
					// A URI whose lookup fails is dropped from polling. It is not added to failed
					// or to the returned timed-out set.
					cache = getUpdateSiteMetaCache(context, refreshDepth, uri);
				} catch (Exception e) {
					context.reset();
					errors.add("Could not get update site cache for " +
							URIUtil.toUnencodedString(uri) + "\n" +
							e.getMessage());
					monitor.worked(1);
					continue;
				}
				
				// Only state 1 counts as finished; any other value keeps the URI in the next
				// round.
				if (cache.getMetadataRefreshState() != 1) {
					newRemaining.add(uri);
				} else {
					monitor.worked(1);
					String error = cache.getLastError();
					// Whitespace-only LastError text is treated as success.
					if (error != null && error.trim().length() > 0) {
						refreshed.remove(uri);
						failed.add(uri);
						errors.add("Refresh of " +
								URIUtil.toUnencodedString(uri) +
								" failed.  Caused by:\n" + error.trim() +
								"\n\n");
					}
				}
			}
			context.dispose();
			remaining = newRemaining;
			if (!remaining.isEmpty()) {
				/* sleep for 5 seconds, then refresh again */
				try {
					// With the 10 minute budget this allows about 120 polls. An interrupt only
					// shortens one wait.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// ignore and try again
				}
			}
		}
		
		// URIs still pending at the deadline stay in refreshed as well, so they appear in both
		// reports.
		return remaining;
	}

	/**
	 * Invalidates a single update site metadata cache.
	 * 
	 * @param cache The UpdateSiteMetaCache to invalidate.
	 * @param context The current context.
	 * @param refreshed The set of caches being refreshed.  Caches are added
	 *   to this once the invalidation succeeds.
	 * @param failed The set of caches that have failed to refresh.  Caches are
	 *   added to this if the invalidation fails.
	 */
	private void invalidate(UpdateSiteMetaCache cache, ModelContext context,
			Set<URI> refreshed, Set<URI> failed) {

		// Only caches in state 1 are re-marked and persisted. Any other state is taken as already
		// pending and counted without a write.
		if (cache.getMetadataRefreshState() == 1) {
			Date changedOn = cache.getMetadataStateChangedOn();
			cache.setMetadataRefreshState(4);
			cache.setMetadataStateChangedOn(new Date());
			
			try {
				context.persist();
				refreshed.add(cache.getURI());
			} catch (PersistException e) {
				cache.setMetadataRefreshState(1);
				cache.setMetadataStateChangedOn(changedOn);
				failed.add(cache.getURI());
				errors.add("Could not persist the changes to the update site " +
						"cache for " + URIUtil.toUnencodedString(cache.getURI()) +
						"\n" + e.getMessage());
			} catch (Exception e) {
				cache.setMetadataRefreshState(1);
				cache.setMetadataStateChangedOn(changedOn);
				failed.add(cache.getURI());
				errors.add("Could not persist the changes to the update site " +
						"cache for " + URIUtil.toUnencodedString(cache.getURI()) +
						"\n" + e.getMessage());
			}
		} else {
			// already marked for refresh, add this to the refreshed set
			refreshed.add(cache.getURI());
		}
		
	}

}
