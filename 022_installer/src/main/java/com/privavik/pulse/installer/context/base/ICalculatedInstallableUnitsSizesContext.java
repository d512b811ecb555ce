/*
 * Declares a typed context that maps each p2 installable unit to an IUSize holding a download size
 * and an on-disk size. It also exposes two long totals over those sizes.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface ICalculatedInstallableUnitsSizesContext extends ITypedContext {

    /**
     * Immutable pair of long sizes: the class is final, its fields are private and set only in the
     * constructor, and it has no setters.
     */
    public final static class IUSize {
        private long download;
        private long onDisk;
        
        public IUSize(long download, long onDisk) {
            this.download = download;
            this.onDisk = onDisk;
        }
        
        public long getDownloadSize() {
            return download;
        }
        
        public long getOnDiskSize() {
            return onDisk;
        }
    }
    
    public void setIUSizes(Map<IInstallableUnit, IUSize> sizesIus);
    public Map<IInstallableUnit, IUSize> getIUSizes();
    
    public long getTotalDownload();
    public long getTotalOnDisk();
}
