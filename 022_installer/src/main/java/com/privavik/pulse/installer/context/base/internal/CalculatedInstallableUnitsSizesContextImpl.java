/*
 * Records per-unit sizes together with their download and on-disk totals. setIUSizes computes both
 * totals when it stores the map, so the totals match the map only when it is set through that
 * setter.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class CalculatedInstallableUnitsSizesContextImpl extends TypedContext implements ICalculatedInstallableUnitsSizesContext
{
   private static final String TOTAL_DOWNLOAD = "download"; //$NON-NLS-1$
   private static final String TOTAL_ONDISK = "ondisk"; //$NON-NLS-1$
   private static final String IUS = "ius"; //$NON-NLS-1$

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }
   
   public void setIUSizes( final Map<IInstallableUnit, IUSize> sizes )
   {
      // Totals are summed over every entry, e.g. download sizes 10 and 5 give 15; an empty map
      // gives totals of 0, which differs from the -1 reported before any call.
      long download = 0l;
      long ondisk = 0l;

      for( IUSize size : sizes.values() ) {
         download += size.getDownloadSize();
         ondisk += size.getOnDiskSize();
      }

      // set IU result
      data.setData(IUS, sizes);

      // set aggregated results
      data.setData(TOTAL_DOWNLOAD, new Long(download));
      data.setData(TOTAL_ONDISK, new Long(ondisk));
   }
   
   @SuppressWarnings("unchecked")
   public Map<IInstallableUnit, IUSize> getIUSizes()
   {
      return (Map<IInstallableUnit, IUSize>)data.getData(IUS);
   }
   
   public long getTotalDownload()
   {
      // return calculated value (if calculated)
      Long download = (Long)data.getData(TOTAL_DOWNLOAD);
      // -1 marks that setIUSizes has not been called yet; a real total of 0 is still returned as
      // 0.
      if ( download != null )
         return download.longValue();

      // not calculated yet
      return -1;
   }

   public long getTotalOnDisk()
   {
      // return calculated value (if calculated)
      Long ondisk = (Long)data.getData(TOTAL_ONDISK);
      // Same rule as the download total: -1 means not yet computed.
      if ( ondisk != null )
         return ondisk.longValue();

      // not calculated yet
      return -1;
   }
   
}
