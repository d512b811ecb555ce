package com.privavik.pulse.server.delivery.stats;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarLoader;
import org.hyperic.sigar.Uptime;

/**
 * This machine's and this process's figures through Sigar (its native library comes with this
 * bundle). One Sigar is kept, so CPU percentages are measured since the previous call.
 */
public class SystemStatsService {

	private static Sigar sigar;

	private static Throwable unavailable;

	/**
	 * The figures of now. Never throws: where Sigar cannot be loaded, each figure throws a
	 * SigarException instead.
	 */
	public static synchronized SigarSnapshot getSigarSnapshot() {
		if (sigar == null && unavailable == null) {
			try {
				// Sigar's native library as this bundle gives it (Bundle-NativeCode)
				System.loadLibrary(new SigarLoader(Sigar.class).getLibraryName());
				sigar = new Sigar();
			} catch (Throwable t) {
				unavailable = t;
			}
		}
		return new SigarSnapshot();
	}

	private static Sigar sigar() throws SigarException {
		if (sigar == null) {
			SigarException e = new SigarException("Sigar is not available: " + unavailable);
			e.initCause(unavailable);
			throw e;
		}
		return sigar;
	}

	/**
	 * Each figure is read from Sigar when it is asked for.
	 */
	public static class SigarSnapshot {

		public Uptime getUptime() throws SigarException {
			synchronized (SystemStatsService.class) {
				return sigar().getUptime();
			}
		}

		public CpuPerc getCpuPerc() throws SigarException {
			synchronized (SystemStatsService.class) {
				return sigar().getCpuPerc();
			}
		}

		public Mem getMem() throws SigarException {
			synchronized (SystemStatsService.class) {
				return sigar().getMem();
			}
		}

		public ProcCpu getProcCpu() throws SigarException {
			synchronized (SystemStatsService.class) {
				return sigar().getProcCpu(sigar().getPid());
			}
		}

		public ProcMem getProcMem() throws SigarException {
			synchronized (SystemStatsService.class) {
				return sigar().getProcMem(sigar().getPid());
			}
		}
	}
}
