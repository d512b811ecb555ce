/*
 * Creates missing third-party library software records for each library folder under the
 * third-party directory of the delivery data dir. It runs under the same version checks as the
 * other migration tools, using its own cutoff version. Each library folder's first version
 * subfolder supplies third-party.xml, and the library ID is looked up in a model transaction. A
 * record is created only when none exists, and a failure for one folder is logged and does not
 * stop the rest. If any record was created, a single scan-and-publish job is scheduled over the
 * third-party folder.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.library.CreateThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Version;

public class ThirdPartyLibraryMigrationTool implements IMigrationTool {

	public void migrate(MigrationContext context) throws Exception {
		// migrate only once
		if (context.getLastRunVersion() != null && 
				context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201206290850")) > 0)
			return;
		// if already migrated to current version, bail out
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			return;
		
		// get the third-party libraries dir
		File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		File toolDir = new File(dataDir, "third-party");
		
		// A missing third-party folder means there is nothing to migrate.
		if(!toolDir.isDirectory()){
		    return;
		}
		
		boolean scanAndPublish = false;
		
		File libraryDirs[] = toolDir.listFiles();
		for (File file : libraryDirs) {
            if (!file.isDirectory()) {
                continue;
            }
            try{
                if (createLibraryMetaIfNeeded(context, file)) {
                    scanAndPublish = true;
                }
            } catch (Exception e){
                Logger.getLogger(ThirdPartyLibraryMigrationTool.class.getName()).log(Level.WARNING, "Unable to migrate library at: " + file, e);
            }
        }
		
		// One scan-and-publish job covers every library created in this run rather than one job
		// per library.
		if(scanAndPublish){
		    new ScanAndPublishJob( null, false, new String[]{"third-party"} ).schedule();
		}
	}
	
	/**
	 * Returns true only when it created a record; it reads metadata from the first subdirectory
	 * listFiles yields, an order the platform does not fix.
	 */
	private boolean createLibraryMetaIfNeeded( MigrationContext context, File libMetaDir ) throws Exception {
	    ThirdPartyLibraryVersion libraryMeta = null;
	    File[] versionDirs = libMetaDir.listFiles();
	    for( File file : versionDirs ) {
	        if ( !file.isDirectory() ) {
	            continue;
	        }
	        libraryMeta = DeliveryMarshaller.getInstance().unmarshalFromFile( ThirdPartyLibraryVersion.class, new File( file, "third-party.xml" ), false );
	        break;
	    }
	    // A library folder with no version subfolder throws here, and the caller logs it as a
	    // warning.
	    if ( libraryMeta == null ) {
	        throw new FileNotFoundException( libMetaDir + "/.../third-party.xml" ); 
	    }

	    ModelTransaction transaction = new ModelTransaction();
	    boolean exists;
        try {
	        ThirdPartyLibrarySoftware librarySoftware = transaction.getVersioned( ThirdPartyLibrarySoftware.class, libraryMeta.getId() );
	        // The lookup result is reduced to a flag so the transaction can be unlocked in the
	        // finally block before any create.
	        exists = librarySoftware != null;
	    } finally {
	        transaction.unlock();
	    }
	    if (exists) {
	        return false;
	    }
	    // the library software is created only after the lock is released
	    new CreateThirdPartyLibrarySoftware(libraryMeta, null).createLibrarySoftware();
	    return true;
	}
}
