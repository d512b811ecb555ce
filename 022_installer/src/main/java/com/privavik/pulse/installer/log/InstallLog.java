/*
 * Sets up installer logging once, when the class loads. It picks a directory from a system
 * property or the temp directory, and names the file from a pattern filled with a timestamp. It
 * lowers the console handler to SEVERE unless console logging was asked for, and attaches a
 * StreamHandler to the root logger that writes through a 16 KB buffer. A job that reschedules
 * itself flushes that handler every ten seconds. moveLogTo swaps the file under the buffer while
 * holding both the handler and stream locks, and getLocationAndFlush pushes buffered records out
 * before returning the current path.
 */
package com.privavik.pulse.installer.log;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.common.util.ConsoleLogFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class InstallLog {
    private static Logger io;
    private static Logger sequence;
    private static Logger download;
    private static Logger copy;
    private static Logger install;
    private static Logger extensions;

	/**
	 * Path of the file being written; moveLogTo replaces it only after the copy has succeeded.
	 */
	private static File logFileLocation;
	/**
	 * Stays null when the log file could not be opened, which turns moveLogTo into a no-op.
	 */
	private static LowFlushingBufferedStream flushingOutputStream;
	private static StreamHandler logFileHandler;
	
	public static final String LOGGER_PREFIX = "com.privavik.pulse.";
	public static final String PROPERTY_LOG_DIRECTORY = LOGGER_PREFIX + "installer.log.directory";
	public static final String PROPERTY_LOG_PATTERN = LOGGER_PREFIX + "installer.log.pattern";

    static {
    	String logDirectoryPropValue = System.getProperty(PROPERTY_LOG_DIRECTORY);
    	String tempDir = System.getProperty("java.io.tmpdir");
    	File targetFolder = new File(logDirectoryPropValue != null ? logDirectoryPropValue : tempDir);
    	if (!targetFolder.exists()) targetFolder.mkdirs();
    	
    	// The {0} slot receives the timestamp, so the default gives pulse-one- followed by
    	// year-month-day-hour-minute-second and .log; a pattern without {0} yields the same name
    	// on every run.
    	String logPattern = System.getProperty(PROPERTY_LOG_PATTERN, "pulse-one-{0}.log");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fileName = MessageFormat.format(logPattern, formatter.format(new Date()));
        logFileLocation = new File(targetFolder, fileName);
        System.out.println("Installer log being written to " + logFileLocation.getAbsolutePath());

        String commands = System.getProperty("eclipse.commands");
        // A case-insensitive substring test, so any command text containing -consolelog keeps the
        // console handler's level unchanged.
        if (commands == null || commands.toLowerCase().indexOf("-consolelog") == -1) {
			// unless console logging was requested, only let severe records reach the console
			Handler[] handlers = Logger.getLogger("").getHandlers();
			for (Handler handler : handlers) {
				if (handler instanceof ConsoleHandler) {
					handler.setLevel(Level.SEVERE);
					// Only the first ConsoleHandler found is limited.
					break;
				}
			}
        }
        
        try {
        	// buffer 16 KB before writing through to the log file
			flushingOutputStream = new LowFlushingBufferedStream(new FileOutputStream(logFileLocation), 16 * 1024);
	        logFileHandler = new StreamHandler(flushingOutputStream, new SimpleFormatter());
	        FlushInstallLogJob flushInstallLogJob = new FlushInstallLogJob("flush-install-log", logFileHandler);
	        // The first flush runs ten seconds after class initialisation.
	        flushInstallLogJob.schedule(10 * 1000);
	        // Attached to the root logger so records that propagate from any named logger also
	        // land in the file.
	        Logger.getLogger("").addHandler(logFileHandler);
        } catch (FileNotFoundException e) {
			// On failure the stream and handler stay null: no file logging happens, yet
			// getLocationAndFlush still returns the unopened path.
			e.printStackTrace();
		}

        // Unlike the level change above, this formatter goes on every ConsoleHandler of the root
        // logger.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
        	if (handler instanceof ConsoleHandler) {
        		((ConsoleHandler) handler).setFormatter(new ConsoleLogFormatter());
        	}
		}
    }
    
    private InstallLog() {
    }

	/**
	 * Moves the current log file to target and carries on writing there, reusing the same handler
	 * and buffer rather than replacing them.
	 */
	public static final void moveLogTo(File target) throws IOException, InterruptedException {
		if (flushingOutputStream == null) return;
		target.getParentFile().mkdirs();
		// Holding the handler lock keeps new records from being published while the underlying
		// stream is swapped.
		synchronized (logFileHandler) {
			synchronized (flushingOutputStream) {
				// Written to the old file, so the move is recorded there before it is closed.
				InstallLog.install().log(Level.INFO, "Moving log file to {0}", target);
				flushingOutputStream.flush();
				// Closed after flushing so the copied file holds every buffered record.
				flushingOutputStream.getUnderlyingStream().close();

				IProgressMonitor pm = new NullProgressMonitor();
				try {
					PlatformServices.getInstance().copyFile(logFileLocation, target, pm);
				} catch (IOException e) {
					// keep logging to the current file when the copy cannot be made
					flushingOutputStream.setUnderlyingStream(new FileOutputStream(logFileLocation, true));
					throw e;
				}
				// The original is deleted only after the copy has succeeded.
				logFileLocation.delete();

				// Append mode keeps the copied content and adds new records after it.
				flushingOutputStream.setUnderlyingStream(new FileOutputStream(target, true));
				logFileLocation = target;
				
				InstallLog.install().log(Level.INFO, "Log moved to {0}", target);
			}
		}
	}
	
	/**
	 * Pushes handler and buffer contents to disk so the returned file is up to date for a reader.
	 */
	public static final File getLocationAndFlush() throws IOException {
		if (logFileHandler != null) {
			logFileHandler.flush();
		}
		
    	if (flushingOutputStream != null) {
    		synchronized (flushingOutputStream) {
				flushingOutputStream.flush();
			}
    	}
		
		return logFileLocation;
	}

    /**
     * Created lazily without locking; Logger.getLogger returns the existing logger for a name, so
     * a race only stores the same instance twice.
     */
    public static final Logger io() {
        if (io == null) {
            io = Logger.getLogger(LOGGER_PREFIX + "io");
        }

        return io;
    }

    public static final Logger sequence() {
        if (sequence == null) {
            sequence = Logger.getLogger(LOGGER_PREFIX + "sequence");
        }

        return sequence;
    }

    public static final Logger download() {
        if (download == null) {
            download = Logger.getLogger(LOGGER_PREFIX + "download");
        }

        return download;
    }

    public static final Logger copy() {
        if (copy == null) {
            copy = Logger.getLogger(LOGGER_PREFIX + "copy");
        }

        return copy;
    }

    public static final Logger install() {
        if (install == null) {
            install = Logger.getLogger(LOGGER_PREFIX + "install");
        }

        return install;
    }

    public static final Logger extensions() {
        if (extensions == null) {
            extensions = Logger.getLogger(LOGGER_PREFIX + "extensions");
        }

        return extensions;
    }
    
	protected static final class FlushInstallLogJob extends Job {
		private final StreamHandler handler;

		protected FlushInstallLogJob(String name, StreamHandler handler) {
			super(name);
			this.handler = handler;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			handler.flush();
			
			// keep flushing periodically
			schedule(10 * 1000);
			return Status.OK_STATUS;
		}
	}
    
	private static final class LowFlushingBufferedStream extends BufferedOutputStream {
		
		private LowFlushingBufferedStream(OutputStream out, int size) {
			super(out, size);
		}

		@Override
		public synchronized void flush() throws IOException {
			// Skips the underlying flush when nothing is buffered, so a periodic flush with no new
			// records leaves the file alone.
			if (count == 0) return;
			super.flush();
		}

		/**
		 * Exposes the protected out field so moveLogTo can close and replace the file without
		 * rebuilding the handler.
		 */
		public OutputStream getUnderlyingStream() {
			return out;
		} 
		
		public void setUnderlyingStream(OutputStream out) {
			this.out = out;
		} 
		
	}
}
