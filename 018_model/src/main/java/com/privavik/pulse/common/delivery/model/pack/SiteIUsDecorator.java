/*
 * Decorator that loads a gzipped UTF-8 XML list of installable unit ids for a decorated pack
 * version or third-party library version and keeps the result for getSiteIUs. initialize records
 * the object and loads at once; modelReloaded reads the file again on each call.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

public class SiteIUsDecorator implements IModelDecorator {

    private InstallableUnitIDs siteIUs;
    private ModelObject modelObject;
    
    @Override
    public void initialize(ModelObject object, Object context) {
        this.modelObject = object;
        modelReloaded();
    }
    
    @Override
    public void modelReloaded() {
        File siteIUsFile = null;
        
        // Any object that is not a SoftwarePackVersion is cast to ThirdPartyLibraryVersion, so
        // decorating another type throws ClassCastException here.
        if (modelObject instanceof SoftwarePackVersion)
            siteIUsFile = ((SoftwarePackVersion) modelObject).getContentProvider().getFileFor("site-ius.xml.gz");
        else
            siteIUsFile = ((ThirdPartyLibraryVersion) modelObject).getContentProvider().getFileFor("imported-ius.xml.gz");
        
        // When no file is found, a warning is logged and siteIUs keeps whatever an earlier load
        // stored, which is null before the first success.
        if (siteIUsFile == null) {
            DeliveryLog.io().log(Level.WARNING, "No site IUs found for "  + modelObject);
            return;
        }
        
        Reader in = null;
        try {
            FileInputStream fileIn = new FileInputStream(siteIUsFile);
            try {
                in = new InputStreamReader(new GZIPInputStream(fileIn), "UTF-8");
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
            try {
                siteIUs = DeliveryMarshaller.getInstance().unmarshalFromUTF8Reader(InstallableUnitIDs.class, in, false);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Could not read site IUs for " + modelObject, e);
        }
    }
    
    public InstallableUnitIDs getSiteIUs() {
        return siteIUs;
    }

}
