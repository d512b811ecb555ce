/*
 * Collects host, process, JVM and disk figures for a health report into one mutable holder.
 * calculateMetrics fills every field in one pass, and the getters only return what that pass
 * stored, so it must run first. Host and process figures come from a stats snapshot taken when the
 * helper is built. Each of those reads is guarded on its own, so one failing statistic is logged
 * and the rest are still gathered. Heap and uptime come from the JVM management beans, and free
 * space comes from the server data directory.
 */
package com.privavik.pulse.server.delivery.ws.health;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.stats.SystemStatsService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.logging.Level;

public class SystemHealthHelper {
	   //OS Stats
	   private static long systemUptimeDate = -1;
      private double systemCpuUsage = 0.0;
      private long totalRam = 0;
      private long usedRam = 0;
      //Server Stats
      private double serverCpuUsage = 0.0;
      private long residentServerMemory = 0;
      private long totalServerMemory = 0;
      /**
       * Static like systemUptimeDate, but it is overwritten on every calculateMetrics call, so the
       * last call by any instance wins.
       */
      private static long serverUptime = 0;      
      private long totalHeap;
      private long usedHeap;
      // Disk stat
      private long diskFree;
      /**
       * Fetched once, when the helper is constructed; calculateMetrics reads every host and
       * process figure from this object.
       */
      private SystemStatsService.SigarSnapshot sigarSnapshot = SystemStatsService.getSigarSnapshot();
   
      public void calculateMetrics() {
    	     // The property must be set, because File(String) rejects a null path.
    	     String dataDir = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
	         File f = new File(dataDir);

	         try {
	        	 // getUptime() is scaled by 1000 as seconds, so this is the boot time in epoch
	        	 // milliseconds. For example, now = 5,000,000 ms and uptime = 600 s gives
	        	 // 4,400,000.
	        	 if ( systemUptimeDate == -1 )
	        		 systemUptimeDate = (long)(System.currentTimeMillis() - sigarSnapshot.getUptime().getUptime()*1000.0f); 
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic uptime: " + e);
	         }	         
	         try {
	        	 // If this read fails, the field keeps its prior value, 0.0 for a new helper; the
	        	 // same holds for each guarded read below.
	        	 systemCpuUsage = sigarSnapshot.getCpuPerc().getCombined();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic CPU Perc/Combined: " + e);
	         }	  
	         try {
	     	     totalRam = sigarSnapshot.getMem().getTotal();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic Mem/Total: " + e);
	         }   	  
	         try {
	        	 usedRam =  sigarSnapshot.getMem().getUsed();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic Mem/Used: " + e);
	         }	  
	         try {
	         	 serverCpuUsage = sigarSnapshot.getProcCpu().getPercent();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic Proc CPU/Percent: " + e);
	         }	  
	         try {
	         	residentServerMemory = sigarSnapshot.getProcMem().getResident();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic Proc Mem/Resident: " + e);
	         }
	         try {
	         	totalServerMemory = sigarSnapshot.getProcMem().getSize();
	         } catch (Exception e) {
	        	 DeliveryLog.io().log(Level.WARNING, "Unable to access statistic Proc Mem/Size: " + e);
	         }	  
	     	 
	      	// getMax() is -1 when the JVM defines no heap limit. These three reads are not
	      	// guarded, so an exception here leaves calculateMetrics.
	      	totalHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
	      	usedHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	      	// JVM uptime in milliseconds, unlike the boot timestamp kept in systemUptimeDate.
	      	serverUptime = ManagementFactory.getRuntimeMXBean().getUptime();
  
	      	diskFree = DiskServices.calculateDiskspace(f).getTotalFreeBytes();

	      }
      
     /**
	 * @return the systemUptimeDate
	 */
	public long getSystemUptimeDate() {
		return systemUptimeDate;
	}

	/**
	 * @return the systemCpuUsage
	 */
	public double getSystemCpuUsage() {
		return systemCpuUsage;
	}

	/**
	 * @return the totalRam
	 */
	public long getTotalRam() {
		return totalRam;
	}

	/**
	 * @return the usedRam
	 */
	public long getUsedRam() {
		return usedRam;
	}

	/**
	 * @return the serverCpuUsage
	 */
	public double getServerCpuUsage() {
		return serverCpuUsage;
	}
	
	/**
	 * @return the residentServerMemory
	 */
	public long getResidentServerMemory() {
		return residentServerMemory;
	}

	/**
	 * @return the totalServerMemory
	 */
	public long getTotalServerMemory() {
		return totalServerMemory;
	}

	/**
	 * @return the serverUptime
	 */
	public long getServerUptime() {
		return serverUptime;
	}

	/**
	 * @return the totalHeap
	 */
	public long getTotalHeap() {
		return totalHeap;
	}

	/**
	 * @return the usedHeap
	 */
	public long getUsedHeap() {
		return usedHeap;
	}

	/**
	 * @return the diskFree
	 */
	public long getDiskFree() {
		return diskFree;
	}
	
}
