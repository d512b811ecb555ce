/*
 * Keeps one reference-counted lock per profile directory, backed by an operating-system file lock
 * on a uniquely named instance-*.lock file under the profile's configuration folder.
 * getProfileLock canonicalizes the directory and either reuses the cached instance for that path
 * or creates a new lock file with retries. verifyOnlyLock then scans sibling lock files, deleting
 * abandoned ones and reporting the recorded reason of any that is still held. Each successful
 * getProfileLock needs one matching release; the last release frees the lock, deletes the file and
 * drops the cache entry, and a shutdown hook frees whatever is still cached.
 */
package com.privavik.pulse.compatibility;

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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfileLock {
    private static final String LOCK_FILE_SUFFIX = ".lock";
    private static final String LOCK_FILE_PREFIX = "instance-";
    static {
        // At JVM shutdown, frees every cached lock regardless of outstanding references by forcing
        // its count to 1 before calling release, then sleeps one second before returning. The hook
        // reads cache only when it runs, so declaring that field after this block is fine.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            
            @Override
            public void run() {
                synchronized (ProfileLock.class) {
                    // Copies the values first because release removes entries from cache while the
                    // loop is still running.
                    HashSet<ProfileLock> locks = new HashSet<ProfileLock>(cache.values());
                    //Now release all the locks
                    for (ProfileLock profileLock : locks) {
                        profileLock.lockCount = 1;
                        profileLock.release();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        });
    }
    
    /**
     * Maps a profile directory's absolute path to its live lock. It is guarded by the ProfileLock
     * class monitor, which both the static synchronized methods and release hold.
     */
    private static final Map<String, ProfileLock> cache = new HashMap<String, ProfileLock>();
    
    /**
     * Reason codes written as the prefix of the lock file content and decoded by processReason;
     * processReason reports 0 when it cannot read a code.
     */
    public static final int REASON_RUNNING = 1;
    public static final int REASON_UPGRADING = 2;
    public static final int REASON_UNINSTALLING = 3;
    
    /**
     * Returns the lock for a profile directory. If the same path is already cached, it bumps that
     * lock's count and returns it; otherwise it creates a new one. Throws LockFailedException when
     * all attempts fail, on any unexpected error, or when interrupted, and an interrupt also
     * restores the thread's interrupt flag.
     */
    public static synchronized ProfileLock getProfileLock(File profileDirectory, int reason) throws LockFailedException {
        try {
            // The canonical form lets different spellings of the same directory share one cache
            // entry; if it can't be computed, the path as given is used.
            profileDirectory = profileDirectory.getCanonicalFile();
        } catch (IOException e) {
            Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, "Unable to determine canonical path for profile directory", e); //$NON-NLS-1$
        }
        String profileAbsolutePath = profileDirectory.getAbsolutePath();
        ProfileLock lock = cache.get(profileAbsolutePath);
        if (lock != null) {
            lock.lockCount++;
            return lock;
        }
        File lockTempDir = new File(profileDirectory, "configuration/com.privavik.pulse2.client.profile"); //$NON-NLS-1$ 
        // The mkdirs result is not checked; if the folder is missing, createTempFile fails with an
        // IOException and the attempt is retried like any other failure.
        lockTempDir.mkdirs();
        //Try to lock, retrying with a 250ms sleep between attempts.
        int counter = 2;
        do {
            try {
                // The reason written to the file is the code, a colon and the current time in
                // milliseconds; for example, reason 2 at 5000 ms gives "2:5000".
                lock = internalGetProfileLock(profileDirectory, reason+":"+System.currentTimeMillis(), lockTempDir); //$NON-NLS-1$
                return lock;
            } catch (IOException e) {
                if (counter == 0) {
                    throw new LockFailedException("Could not obtain a profile lock for "+profileDirectory, e); //$NON-NLS-1$
                }
            } catch (OverlappingFileLockException e) {
                if (counter == 0) {
                    throw new LockFailedException("Could not obtain a profile lock for "+profileDirectory, e); //$NON-NLS-1$
                }
            } catch (Throwable e) {
                throw new LockFailedException("Unexpected error obtaining lock for "+profileDirectory, e); //$NON-NLS-1$
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LockFailedException("Interrupted while obtaining a profile lock for "+profileDirectory, e); //$NON-NLS-1$
            }
            counter--;
        } while (true);
    }

    /**
     * Creates a fresh, uniquely named lock file, takes an exclusive lock on it and writes the
     * reason into it. On success, the channel and lock stay open and belong to the returned
     * instance. On any failure, the two success flags make sure the channel is closed and the file
     * deleted.
     */
    private static ProfileLock internalGetProfileLock(File profileDirectory, String reason, File lockTempDir) 
            throws IOException, OverlappingFileLockException {
        File lockFile = File.createTempFile(LOCK_FILE_PREFIX, LOCK_FILE_SUFFIX, lockTempDir);
        // Ensures the file is removed at normal JVM exit even if release is never called.
        lockFile.deleteOnExit();
        boolean success = false;
        try {
            RandomAccessFile file = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$
            FileChannel channel = file.getChannel();
            boolean success2 = false;
            try {
                // tryLock returns null when another program holds an overlapping lock and throws
                // OverlappingFileLockException when this JVM does; both cases lead getProfileLock
                // to retry.
                FileLock lock = channel.tryLock();
                if (lock == null) {
                    throw new IOException("Could not obtain a lock on the profile"); //$NON-NLS-1$
                }
                // getBytes uses the platform default charset, which matches the FileReader that
                // readReason uses.
                channel.write(ByteBuffer.wrap(reason.getBytes()));
                // Forces content and metadata to disk so that another process reading this file
                // sees the reason.
                channel.force(true);
                ProfileLock result = new ProfileLock(profileDirectory, lockFile, channel, lock);
                success2 = true;
                success = true;
                return result;
            } finally {
                if (!success2) {
                    safeClose(channel);
                }
            }
        } finally {
            if (!success) {
                lockFile.delete();
            }
        }
    }

    /**
     * Returns the first line of a lock file, which holds the reason string, or null if the file
     * can't be read; read errors are printed and logged.
     */
    private static String readReason(File lockFile) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(lockFile));
            return reader.readLine();
        } catch (IOException e) {
            String msg = "Unable to extract lock reason from other lock file: "+lockFile.getAbsolutePath(); //$NON-NLS-1$
            System.out.println(msg);
            e.printStackTrace();
            Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, msg, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the channel if there is one, logging an IOException instead of throwing it so that
     * cleanup paths keep going.
     */
    private static void safeClose(Channel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, "Could not close channel: "+channel, e); //$NON-NLS-1$
        }
    }
    
    /**
     * Same pattern for a file lock: null is ignored and a release error is only logged.
     */
    private static void safeRelease(FileLock lock) {
        if (lock == null) {
            return;
        }
        try {
            lock.release();
        } catch (IOException e) {
            Logger.getLogger(ProfileLock.class.getName()).log(Level.WARNING, "Could not release file lock: "+lock, e); //$NON-NLS-1$
        }
    }

    private File profileDirectory;
    private File lockFile;
    private FileChannel channel;
    private FileLock lock;
    
    /**
     * Number of getProfileLock calls not yet matched by release; it starts at 1 for the call that
     * created the instance.
     */
    private int lockCount = 1;

    /**
     * Registers itself in cache, so it must only be constructed while the ProfileLock class
     * monitor is held, as happens when getProfileLock calls internalGetProfileLock.
     */
    private ProfileLock(File profileDirectory, File lockFile, FileChannel channel, FileLock lock) {
        super();
        this.profileDirectory = profileDirectory;
        this.lockFile = lockFile;
        this.channel = channel;
        this.lock = lock;
        cache.put(profileDirectory.getAbsolutePath(), this);
    }
    
    /**
     * Checks that no other live lock file exists for the profile and logs a warning with the
     * holder's message when one does. Throws IllegalStateException once this lock has been fully
     * released.
     */
    public OnlyLockResult verifyOnlyLock() {
        checkReleased();
        OnlyLockResult result = isOnlyLock();
        if(!result.isOK()) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Another process has a lock file: "+result.getMessage()); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Returns OK_RESULT when no other instance-*.lock file in this lock's folder is held. Stale
     * files found along the way are deleted, and the first held file in oldest-first order
     * determines the failure result.
     */
    private OnlyLockResult isOnlyLock() {
        FilenameFilter lockFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.equals(lockFile.getName())) {
                    // Don't consider me
                    return false;
                }
                if (name == null) {
                    return false;
                }
                if (!name.endsWith(LOCK_FILE_SUFFIX)) {
                    return false;
                }
                if (!name.startsWith(LOCK_FILE_PREFIX)) {
                    return false;
                }
                return true;
            }
        };
        File[] lockFiles = lockFile.getParentFile().listFiles(lockFilter);

        // Order the locks from oldest to newest and process those that may have died 
        //  before they were able to clean up. If one is still locked, report its reason.
        Arrays.sort(lockFiles, new Comparator<File>() {
            public int compare(File first, File second) {
                // Returns only the sign of the difference, which avoids the overflow that casting
                // the long to int could cause.
                long time = first.lastModified() - second.lastModified();
                if (time == 0) {
                    return 0;
                }
                return (time < 0) ? -1 : 1;
            }
        });

        for (File file : lockFiles) {
            try {
                // Skips this instance's own file even when the listed path is written in a
                // different form.
                if (lockFile.getCanonicalPath().equals(file.getCanonicalPath())) {
                    continue;
                }
            } catch (IOException e) {
                // Unexpected
                throw new IllegalStateException("Could not determine canonical path for a file that exists");
            }
            RandomAccessFile otherFile = null;
            try {
                // A file that vanished or can't be opened for writing is skipped.
                otherFile = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
            } catch (FileNotFoundException e) {
                // Next file
                continue;
            }
            FileChannel channel = null;
            FileLock lock = null;
            try {
                channel = otherFile.getChannel();
                // Any failure to take the lock counts as the file being held by someone else.
                lock = channel.tryLock();
            } catch (IOException e) {
                // Use the null lock case
            } catch (OverlappingFileLockException e) {
                // Use the null lock case
            } finally {
                // A lock that was acquired is released right away. The variable stays non-null
                // afterwards, and that is what marks the file as abandoned below.
                safeRelease(lock);
                safeClose(channel);
            }
            if (lock == null) {
                // Another process holds the lock; report the reason it wrote into the file
                String reason = readReason(file);
                return processReason(reason);
            }
            // The file existed but no one has a lock.  Delete it.
            if (file.exists()) {
                // Deleting abandoned files keeps later scans from checking them again.
                file.delete();
            }
        }
        return OnlyLockResult.OK_RESULT;
    }

    /**
     * Turns a "code:millis" reason into a result. Null, a missing colon or a colon at the start
     * gives a generic message with type 0 and time -1. For "1:5000" it yields type 1, time 5000
     * and the running message, while an unknown code such as "7:5000" keeps the raw string as its
     * message. Non-numeric parts throw NumberFormatException.
     */
    private static OnlyLockResult processReason(String reason) {
        if (reason == null) {
            return new OnlyLockResult("Another process is currently using this profile", 0, -1L);
        }
        int splitPoint = reason.indexOf(":");
        if(splitPoint <=0)
            return new OnlyLockResult("Another process is currently using this profile", 0, -1L);
        
        long when = Long.parseLong(reason.substring(splitPoint+1));        
        int lockType = Integer.parseInt(reason.substring(0, splitPoint));
        
        switch (lockType) {
        case REASON_RUNNING:
            reason = MessageFormat.format("Profile is currently running; started at {0}.", new Date(when).toString());
        break;
        case REASON_UPGRADING:
            reason = MessageFormat.format("Profile is currently being updated; started at {0}.", new Date(when).toString());
        break;
        case REASON_UNINSTALLING:
            reason = MessageFormat.format("Profile is currently being uninstalled; started at {0}.", new Date(when).toString());
        break;
        }
        return new OnlyLockResult(reason, lockType, when);
    }

    /**
     * lockFile is nulled only by the final release, so a null value marks a released instance.
     */
    private void checkReleased() {
        if (lockFile == null) {
            throw new IllegalStateException("ProfileLock was released");
        }
    }

    /**
     * Drops one reference, and only the last one frees the file lock and the cache entry. Calling
     * it again afterwards is harmless, because every field is then null and only the null checks
     * run.
     */
    public void release() {
        synchronized (ProfileLock.class) {
            if (lockCount > 1) {
                lockCount--;
                return;
            }
            if (profileDirectory != null) {
                cache.remove(profileDirectory.getAbsolutePath());
            }
            // Releases the lock before closing the channel and deleting the file; nulling the
            // fields afterwards makes later calls on this instance fail checkReleased.
            safeRelease(lock);
            safeClose(channel);
            if (lockFile != null) {
                if (lockFile.exists()) {
                    lockFile.delete();
                }
            }
            profileDirectory = null;
            lock = null;
            channel = null;
            lockFile = null;
        }
    }
}
