/*
 * Queues directories of delivery sites for background optimization and runs that work as a single
 * Eclipse job. scheduleFor walks the given roots for pack.xml files. For each pack found under the
 * data directory's packs folder it looks up a post-optimize service, then adds the roots to a
 * sorted queue and schedules the job with a delay. run drains both queues, scans the roots for
 * repository indexes with CandidateSiteVisitor, hands the scored sites to a DeliverySiteWorker and
 * then the services to a PostOptimizationWorker, joining each in turn. optimizeSitesNow does the
 * same site scan and work synchronously on the caller's thread.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DeliverySiteOptimizer extends Job {
    
    /**
     * Created lazily by getInstance, whose synchronization keeps a single instance even when it is
     * first called from several threads.
     */
    private static DeliverySiteOptimizer instance;
    
    public static final String FLAG_V2_FILE = "artifacts.v2.optimized";
    public static final String FLAG_V1_FILE = "artifacts.optimized";
    public static final String PROGRESS_FILE = "artifacts.v2.optimizing";
    
	/**
	 * Roots waiting for the next run, kept sorted and free of duplicates by the TreeSet; guarded
	 * by synchronizing on the set itself.
	 */
	private SortedSet<File> sitesToOptimize = new TreeSet<File>();
	
	/**
	 * True while run is draining the queues or inside its try block. isOptimizationRunning reads it without a lock.
	 */
	private volatile boolean activelyWorking;
	
	/**
	 * Services collected by scheduleFor and run once after the next site pass. Guarded by its own
	 * monitor, which scheduleFor holds while it also takes the sitesToOptimize lock, so any nested
	 * locking must keep that order.
	 */
	private Set<IDeliveryPostOptimizeService> postOptimization = new HashSet<IDeliveryPostOptimizeService>();
    
    private DeliverySiteOptimizer() {
        super("site-optimzer");
        setRule(new OptimizerSchedulingRule());
   	}
    
    public static synchronized DeliverySiteOptimizer getInstance() {
    	if (instance == null) {
    		instance = new DeliverySiteOptimizer();
    	}
    	return instance;
    }
    
    public void scheduleFor(File... files) {
        // One visitor is shared across all roots, so pack.xml files from every root gather in one
        // set; a root that fails to walk is logged and the remaining roots are still visited.
        SoftwarePackVisitor softwarePackVisitor = new SoftwarePackVisitor();
        for (File file : files) {
        	try {
        		PlatformServices.getInstance().depthFirstVisit(
        			file,
        			softwarePackVisitor, new NullProgressMonitor());
        	} catch (Exception e) {
        		Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Unable to determine software pack to optimize", e);
        	}
        }
        Set packFiles = softwarePackVisitor.getPackFiles();
        IPath dataDirectory = new Path(ModelTransaction.getDataDirectory().getAbsolutePath());
        
        synchronized(postOptimization) {
	        for (Iterator iterator = packFiles.iterator(); iterator.hasNext();) {
	        	File packFileEntry = (File) iterator.next();
	        	IPath pack = new Path(packFileEntry.getAbsolutePath());
	        	// Paths are taken relative to the data directory, e.g.
	        	// <data>/packs/foo/v1.2.0/pack.xml gives the segments packs, foo, v1.2.0; anything
	        	// not under packs is skipped.
	        	IPath relative = pack.makeRelativeTo(dataDirectory);
	        	String first = relative.segment(0);
	        	if (first == null || !first.equals("packs"))
	        		continue;
	        	String packId = relative.segment(1);
	        	String packVersion = relative.segment(2);
				if (packId != null && packVersion != null) {
					//version string will be preceeded by a 'v'
					packVersion = packVersion.substring(1);
					IDeliveryPostOptimizeService postOptimizeService = getPostOptimizationService(packId, packVersion);
					if (postOptimizeService != null) {
						postOptimization.add(postOptimizeService);
					}
				}
	        }
        
	        synchronized(sitesToOptimize) {
	        	// Roots are queued whatever the pack lookup found, since the site scan in run
	        	// still needs them.
	        	sitesToOptimize.addAll(Arrays.asList(files));
	        }
        }
        
        // Delay of 2500 milliseconds before the job may start.
        schedule(2500);
    }

    private IDeliveryPostOptimizeService getPostOptimizationService(String id, String version) {
    	IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    	 // Elements are matched by their id attribute against the pack id. The first one whose
    	 // class loads, exposes setPostOptimizePackData and accepts the call is returned; a
    	 // failing element is reported and the loop moves on, and null comes back when none
    	 // succeeds.
    	 IConfigurationElement[] elements = extensionRegistry.getConfigurationElementsFor("com.privavik.pulse.server.delivery.ws.optimizationService");
    	 for (IConfigurationElement iConfigurationElement : elements) {
    		 String elementId = iConfigurationElement.getAttribute("id");
    		 if (id.equals(elementId)) {
    			IContributor contributor = iConfigurationElement.getContributor();
    			String className = iConfigurationElement.getAttribute("class");
    			try {
    				Bundle bundle = Platform.getBundle(contributor.getName());
    				Class serviceClass = bundle.loadClass(className);
    				// getDeclaredMethod finds only a method declared on the class itself, not an
    				// inherited one; setAccessible lets a non-public setter be called.
    				Method method = serviceClass.getDeclaredMethod("setPostOptimizePackData", new Class[]{PostOptimizePack.class});
    				method.setAccessible(true);
					// newInstance needs a no-argument constructor, and Version.parseVersion throws
					// on a malformed version, which lands in the catch below like any other
					// failure.
					IDeliveryPostOptimizeService instance = (IDeliveryPostOptimizeService) serviceClass.newInstance();
					method.invoke(instance, new Object[]{new PostOptimizePack(id,Version.parseVersion(version))});
					return instance;
				} catch (Exception e) {
					DeliveryErrorService.getDefault().handle(
		    			IStatus.ERROR, 0,
		    			"Could not post optimization service for [id:" + id + ", class:" + className + "]", e);
				}
    		 }
    	 }
    	return null;
    }

    protected IStatus run(IProgressMonitor monitor) {
    	// When the property is the string true the job returns at once and leaves both queues
    	// filled, so isOptimizationRunning keeps returning true while roots are queued.
    	if ("true".equals(System.getProperty("com.privavik.delivery.disable.site.optimization"))) {
    		return Status.OK_STATUS;
    	}
    	
    	// Set before the queues are emptied, so isOptimizationRunning never sees an empty queue
    	// and a false flag together during a run.
    	activelyWorking = true;
    	List<IDeliveryPostOptimizeService> postOptimizers;
    	// Each queue is copied and cleared under its own lock, so roots or services added during
    	// this run go into the next one.
    	synchronized(postOptimization) {
    		postOptimizers = new ArrayList<IDeliveryPostOptimizeService>(postOptimization);
    		postOptimization.clear();
    	}
    	
    	List<File> sitesList;
    	synchronized(sitesToOptimize) {
    		sitesList = new ArrayList<File>(sitesToOptimize);
    		sitesToOptimize.clear();
    	}
    	
    	try {
	        CandidateSiteVisitor visitor = new CandidateSiteVisitor();
	        for (File file : sitesList) {
		        try {
		            PlatformServices.getInstance().depthFirstVisit(
		        		file, visitor, monitor);
		        } catch (Exception e) {
		            DeliveryLog.io().log(Level.WARNING, "Unable to scan directory for artifacts", e);
		        }
			}
	        
	        // This local shadows the field, which is why the reschedule check below uses
	        // this.sitesToOptimize.
	        Set sitesToOptimize = visitor.getSitesToOptimize();
	        if (!sitesToOptimize.isEmpty()) {
	            // The worker is scheduled and then joined, so this job blocks until it ends; an
	            // exception while waiting is swallowed and processing goes on to the
	            // post-optimizers.
	            DeliverySiteWorker worker = new DeliverySiteWorker(sitesToOptimize);
	            //let it use the job scheduler
	            worker.schedule();
	            try {
	            	worker.join();
	            } catch (Exception e) {
	            	//ASSUME: Interruption
	            }
	        }
	        // Post-optimize services start only after the site worker has finished.
	        if (!postOptimizers.isEmpty()) {
	        	PostOptimizationWorker postOptimizationWorker = new PostOptimizationWorker(postOptimizers);
	        	postOptimizationWorker.schedule();
	        	try {
	        		postOptimizationWorker.join();
	        	} catch (Exception e) {
	        		//ASSUME interruption
	        	}
	        }
    	} finally {
    		// Cleared in finally so that an exception from the scan or the workers cannot leave
    		// the optimizer reporting itself busy.
    		activelyWorking = false;
    	}
    	
    	// Roots queued while this run was working trigger an immediate follow-up run, without the
    	// 2500 ms delay.
    	synchronized(this.sitesToOptimize) {
	        if (!this.sitesToOptimize.isEmpty())
	            schedule();
    	}

        return Status.OK_STATUS;
    }
    
    public void scheduleFullScan() {
    	File dataDir = ModelTransaction.getDataDirectory();
    	// Each of the three top-level folders under the data directory is a separate root.
    	scheduleFor(new File(dataDir, "packs"), new File(dataDir, "third-party"), new File(dataDir, "core"));
    }
    
    public void optimizeSitesNow(File... files) {
    	// Runs on the caller's thread: neither queue nor activelyWorking is touched and the
    	// disable property is not read.
    	CandidateSiteVisitor visitor = new CandidateSiteVisitor();
        for (File file : files) {
	        try {
	            PlatformServices.getInstance().depthFirstVisit(
	        		file, visitor, new NullProgressMonitor());
	        } catch (Exception e) {
	            DeliveryLog.io().log(Level.WARNING, "Unable to scan directory for artifacts", e);
	        }
		}
        
        Set sitesToOptimize = visitor.getSitesToOptimize();
        new DeliverySiteWorker(sitesToOptimize).doRun(new NullProgressMonitor());
    }

    public boolean isOptimizationRunning() {
    	// Reports busy while a run works or while roots wait, which includes the delay after
    	// scheduleFor.
    	if (activelyWorking) {
    		return true;
    	}
    	synchronized(sitesToOptimize) {
			return !sitesToOptimize.isEmpty();
		}
    }
    
    public static class CandidateSiteVisitor implements IPlatformServices.FileVisitor {
    	/**
    	 * Maps each site directory to its score. It is keyed by the directory, so if both index
    	 * files in one directory are visited, the later one's score replaces the earlier.
    	 */
    	private SortedMap<File,Integer> sitesToOptimize = new TreeMap<File,Integer>();
    
	    public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
	    	String name = file.getName();
	        boolean artifactsAsJar = "artifacts.jar".equals(name);
	        boolean artifactsAsXml = "artifacts.xml".equals(name);
	        //don't handle unless it is a repository index
	        if (!(artifactsAsJar || artifactsAsXml))
	            return;
	        
	        File parent = file.getParentFile();
	        //if already handled or being handled, don't handle
	        if (new File(parent, FLAG_V2_FILE).exists())
	        	return;
	        
	        //only handle if it has plugins, since empty dirs will chew up CPU
	        if (!(new File(parent, "plugins").exists()))
	        	return;

	        //give higher score to an artifacts.jar file so that they come first
	        //the higher the score, the earlier it is in the list
	        //CONSIDER: consider score adjustments depending on size
	        int score = Math.max(1, artifactsAsJar ? (int)(file.length()/100) : (int)(file.length()/1000));
	        // Example: a 250000-byte artifacts.jar scores 2500 and a 250000-byte artifacts.xml
	        // scores 250; an index under 100 or 1000 bytes still gets 1.
	        sitesToOptimize.put(parent, new Integer(score));
	    }
	    
	    /**
	     * Returns the live entry view of the TreeMap, ordered by directory rather than by score,
	     * so later visits show through in it.
	     */
	    public Set<Map.Entry<File,Integer>> getSitesToOptimize() {
	        return sitesToOptimize.entrySet();
	    }
    }
    
    public static class SoftwarePackVisitor implements IPlatformServices.FileVisitor {

    	private Set<File> packFiles = new HashSet<File>();
    	
		public void handle(File file, IProgressMonitor monitor)
				throws InterruptedException {
			// Matches the exact name pack.xml anywhere in the tree; the HashSet drops a file
			// reached through overlapping roots.
			if (file.getName().equals("pack.xml")) {
				packFiles.add(file);
			}
		}
		
		public Set<File> getPackFiles() {
			return packFiles;
		}
    	
    }

}
