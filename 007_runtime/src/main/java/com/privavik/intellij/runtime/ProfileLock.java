package com.privavik.intellij.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a locking strategy for packages.
 */
public class ProfileLock {
	private static final String LOCK_FILE_SUFFIX = ".lock";
	private static final String LOCK_FILE_PREFIX = "instance-";

	// the cache for ProfileLock instances
	private static final Map<String, ProfileLock> cache = new HashMap<String, ProfileLock>();

	/**
	 * Constant indicating that the lock is for the startup profile options.
	 */
	public static final int REASON_RUNNING = 1;

	/**
	 * Constant indicating that the lock is for updating plugins.
	 */
	public static final int REASON_UPGRADING = 2;

	/**
	 * Constant indicating that the lock is for the last phase of uninstall.
	 */
	public static final int REASON_UNINSTALLING = 3;

	// release all outstanding locks when the JVM shuts down
	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Iterates over a copy because release() removes entries from the cache.
				for (ProfileLock next : new HashSet<ProfileLock>(cache.values())) {
					// Forcing the count to 1 makes release() free the file even with outstanding
					// requests.
					next.lockCount = 1;
					next.release();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	/**
	 * Obtains a new lock for the profile (using {@link File#createTempFile(String, String, File)}.
	 * 
	 * <p>
	 * If in case there is already a lock, this method may retry twice (after
	 * sleeping for 250ms each time).
	 * 
	 * @param profileDirectory the directory of the profile to lock
	 * @param lockReason one of the {@link #REASON_RUNNING REASON_* constants}
	 * @return the lock object
	 * @throws LockFailedException if unable to obtain the lock
	 */
	public static ProfileLock getProfileLock(File profileDirectory, int lockReason) throws LockFailedException {
		try {
			// The canonical form lets different spellings of one directory share a cache entry. If
			// it fails, the given path is used as is.
			profileDirectory = profileDirectory.getCanonicalFile();
		} catch (IOException e) {
			Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING,
					"Unable to determine canonical path for profile directory", e);
		}

		ProfileLock cachedLock = cache.get(profileDirectory.getAbsolutePath());
		if (cachedLock != null) {
			// A cached lock only gains a count, so each call needs a matching release().
			cachedLock.lockCount++;
			return cachedLock;
		}

		final File locksDir = new File(profileDirectory, "configuration/com.privavik.pulse2.client.profile");
		locksDir.mkdirs(); // may already exist

		// Up to three attempts in all, 250 ms apart.
		int tries = 2; // number of retries after the first attempt
		while (true) {
			try {
				// The reason is stored as "<type>:<millis>". For example, REASON_RUNNING gives
				// "1:" followed by the current time in milliseconds.
				return internalGetProfileLock(profileDirectory, lockReason+":"+System.currentTimeMillis(), locksDir);
			} catch (IOException e) {
				if (tries == 0) {
					throw new LockFailedException("Could not obtain a profile lock for " + profileDirectory, e);
				}
			} catch (OverlappingFileLockException e) {
				if (tries == 0)
					throw new LockFailedException("Could not obtain a profile lock for " + profileDirectory, e);
			} catch (Throwable t) {
				// unexpected errors should also be reported
				throw new LockFailedException("Unexpected error obtaining lock for " + profileDirectory, t);
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				throw new LockFailedException("Interrupted while obtaining a profile lock for " + profileDirectory, e1);
			}
			tries--;
		}
	}

	private static ProfileLock internalGetProfileLock(File profileDirectory, String lockReason, final File locksDir)
			throws IOException, OverlappingFileLockException {
		// Each attempt uses a new uniquely named file. Other processes recognise a live instance
		// by the lock held on it.
		File lockFile = File.createTempFile(LOCK_FILE_PREFIX, LOCK_FILE_SUFFIX, locksDir);
		// Fallback removal if release() never runs.
		lockFile.deleteOnExit();
		boolean needsCleanup = true;
		ProfileLock lock;
		try {
			FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
			try {
				FileLock fileLock = channel.tryLock();
				if (fileLock == null) {
					throw new IOException("Could not obtain a lock on the profile");
				}
				// Written in the platform default charset, which FileReader in readReason also
				// uses.
				channel.write(ByteBuffer.wrap(lockReason.getBytes()));
				channel.force(true); // make sure the other processes know we kept a lock

				// From here the channel and file belong to the ProfileLock, so the finally blocks
				// leave them open.
				needsCleanup = false;

				// The constructor registers the new lock in the cache.
				lock = new ProfileLock(profileDirectory, lockFile, channel, fileLock);
			} finally {
				if (needsCleanup) {
					safeClose(channel);
				}
			}
		} finally {
			if (needsCleanup) {
				// On failure the file is removed so it is not left behind in the locks folder.
				lockFile.delete();
			}
		}

		return lock;
	}
	
	/**
	 * Returns the first line, or null when the file is empty or cannot be read.
	 */
	private static String readReason(File file) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			return in.readLine();
		} catch (IOException e) {
			String msg = "Unable to extract lock reason from other lock file: " + file.getAbsolutePath();
			System.out.println(msg);
			e.printStackTrace();
			Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, msg, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Accepts null. Close errors are only logged.
	 */
	private static void safeClose(Channel channel) {
		if (channel == null) {
			return;
		}
		// FileChannel.close documentation says:
		// If this channel or another channel to the same file is still open when
		// this method is invoked then its release result is system-dependent.
		try {
			channel.close();
		} catch (IOException e) {
			Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, "Could not close channel: " + channel, e);
		}
	}

	/**
	 * Accepts null. Release errors are only logged.
	 */
	private static void safeRelease(FileLock lock) {
		if (lock == null) {
			return;
		}
		try {
			lock.release();
		} catch (IOException e) {
			Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, "Could not release file lock: " + lock, e);
		}
	}

	//
	// instance implementation

	private ProfileLock(File profileDirectory, File lockFile, FileChannel channel, java.nio.channels.FileLock lock) {
		this.profileDirectory = profileDirectory;
		this.lockFile = lockFile;
		this.channel = channel;
		this.lock = lock;
		cache.put(profileDirectory.getAbsolutePath(), this);
	}

	private File profileDirectory;
	private FileChannel channel;
	private java.nio.channels.FileLock lock;
	private File lockFile;

	// Instead of throwing up an error if the caller to getProfileLock doesn't release the
	// lock, we keep a count of the outstanding requests.
	private int lockCount = 1; // must be incremented by each getProfileLock call

	/**
	 * Verify whether this is the only live lock file for the same profile.
	 * 
	 * @return the result of the check; OK if no other process holds a lock
	 */
	public OnlyLockResult verifyOnlyLock() {
		checkReleased();

		final OnlyLockResult onlyLock = isOnlyLock();
		if (!onlyLock.isOK()) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Another process has a lock file: " + onlyLock.getMessage());
		}

		return onlyLock;
	}

	private OnlyLockResult isOnlyLock() {
		// Checks the other lock files, oldest first. The first one still held by another process
		// decides the result, and unheld ones are deleted as stale.
		File locksDir = lockFile.getParentFile(); // must exist

		File[] lockFiles = locksDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.equals(lockFile.getName())) {
					// it would be wise to query lock file's canonical path; and
					// the test is done in the FilenameFilter since we are sure
					// that lockFile.getParentFile() == dir from the listFiles method
					return false;
				}
				return name != null && name.endsWith(LOCK_FILE_SUFFIX) && name.startsWith(LOCK_FILE_PREFIX);
			}
		});

		Arrays.sort(lockFiles, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				// Compares by sign instead of casting the long difference to int, which could
				// overflow.
				long compare = o1.lastModified() - o2.lastModified();
				if (compare == 0) {
					return 0;
				}
				return compare < 0 ? -1 : 1;
			}

		});

		for (File file : lockFiles) {
			try {
				if (lockFile.getCanonicalPath().equals(file.getCanonicalPath())) {
					// same lock we know about; ignore it
					continue;
				}
			} catch (IOException e) {
				// should not occur since all files exist
				throw new IllegalStateException("Could not determine canonical path for a file that exists");
			}

			RandomAccessFile randomAccessFile;
			try {
				randomAccessFile = new RandomAccessFile(file, "rw");
			} catch (FileNotFoundException e) {
				// The file vanished after listing, so it is skipped.
				continue;
			}

			FileChannel channel = null;
			FileLock lock = null;
			try {
				channel = randomAccessFile.getChannel();

				lock = channel.tryLock();
			} catch (IOException e) {
				// in case of error we either have no write permission to this
				// folder or some other issue; treated as a held lock
			} catch (OverlappingFileLockException e) {
				// this JVM holds that file under another lock; treated as a held lock
			} finally {
				// The probe lock is dropped at once. Only whether it could be taken matters.
				safeRelease(lock);
				safeClose(channel);
			}

			// Still held elsewhere: its reason decides the result, and the remaining files are not
			// checked.
			if (lock == null) {
				String reason = readReason(file);
				return processReason(reason);
			}

			// we were able to get the lock, so the file is stale; delete it
			if (file.exists()) {
				file.delete();
			}
		}

		return OnlyLockResult.OK_RESULT;
	}

	/**
	 * Expects "<type>:<millis>" with a non-empty type. For "3:<millis>" the message says the
	 * profile is being uninstalled and gives the start time.
	 */
	private static OnlyLockResult processReason(String reason) {
		if (reason != null) {
			int loc = reason.indexOf(":");
			if (loc > 0) {
				long when = Long.parseLong(reason.substring(loc + 1));
				int lockType = Integer.parseInt(reason.substring(0, loc));
				switch (lockType) {
				case REASON_RUNNING:
					reason = MessageFormat.format("Profile is currently running; started at {0}.",
							new java.util.Date(when).toString());
					break;
				case REASON_UPGRADING:
					reason = MessageFormat.format(
							"Profile is currently being updated; started at {0}.", new java.util.Date(
									when).toString());
					break;
				case REASON_UNINSTALLING:
					reason = MessageFormat.format(
							"Profile is currently being uninstalled; started at {0}.",
							new java.util.Date(when).toString());
					break;
				}

				// An unknown type keeps the raw reason text as the message.
				return new OnlyLockResult(reason, lockType, when);
			}
		}
		// the reason could not be understood
		return new OnlyLockResult("Another process is currently using this profile", 0, -1);
	}

	/**
	 * Verifies that the lock has not been released.
	 * 
	 * @throws IllegalStateException if the lock has been released
	 */
	private void checkReleased() {
		// lockFile is null only after a full release().
		if (lockFile == null) {
			throw new IllegalStateException("ProfileLock was released");
		}
	}

	/**
	 * Releases the file lock once the last outstanding request is released.
	 */
	public void release() {
		// Each getProfileLock call adds one, and only the last release frees the file.
		if (lockCount > 1) {
			lockCount--;
			return;
		}

		if (profileDirectory != null) {
			// Removed from the cache first, so a later getProfileLock creates a new lock instead
			// of reusing this one.
			cache.remove(profileDirectory.getAbsolutePath());
		}

		safeRelease(lock);
		safeClose(channel);

		if (lockFile != null && lockFile.exists()) {
			lockFile.delete(); // keep no trace of that lock
		}

		// Cleared fields make checkReleased fail and turn a repeated release() into a no-op.
		profileDirectory = null;
		lock = null;
		channel = null;
		lockFile = null;
	}
}
