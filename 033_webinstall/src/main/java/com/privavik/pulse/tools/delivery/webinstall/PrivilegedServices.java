/*
 * Runs file, system property, URL and process operations inside AccessController.doPrivileged, so
 * each is checked against the permissions of this class's own code rather than those of every
 * caller on the stack. Each method is a static wrapper around one library call, and every one
 * except urlOpenConnection returns null, false or -1 for a null argument without calling
 * doPrivileged. Wrappers built on PrivilegedExceptionAction pass checked exceptions out wrapped in
 * PrivilegedActionException, while the PrivilegedAction ones let only unchecked exceptions escape,
 * which is why the process wrappers rethrow their checked exceptions as RuntimeException.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedServices {

	/*
	 * java.io.File constructor support
	 */

	public static File newFile(final File dir, final String name)
			throws PrivilegedActionException {
		if (dir == null || name == null) {
			return null;
		}
		return (File) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Only builds the path object; nothing is checked or created on disk.
				return new File(dir, name);
			}
		});
	}

	/*
	 * java.lang.System.getProperty support
	 */

	public static String systemGetProperty(final String property)
			throws PrivilegedActionException {
		if (property == null) {
			return null;
		}
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Returns null when the property is not set.
				return System.getProperty(property);
			}
		});
	}

	/*
	 * java.io.File support
	 */

	public static String fileGetAbsolutePath(final File file)
			throws PrivilegedActionException {
		if (file == null) {
			return null;
		}
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return file.getAbsolutePath();
			}
		});
	}

	public static InputStream newFileInputStream(final File file)
			throws PrivilegedActionException {
		if (file == null) {
			return null;
		}

		return (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// A missing file, a directory or an unreadable file makes FileInputStream
						// throw FileNotFoundException, which reaches the caller wrapped in
						// PrivilegedActionException; the caller must close the returned stream.
						return new FileInputStream(file);
					}
				});
	}

	public static FileOutputStream newFileOutputStream(final File file)
			throws PrivilegedActionException {
		if (file == null) {
			return null;
		}

		return (FileOutputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// Creates or truncates the file; a missing parent directory or a refused
						// write surfaces as a wrapped FileNotFoundException, and the caller must
						// close the stream.
						return new FileOutputStream(file);
					}
				});
	}
	
	public static boolean fileIsDirectory(final File file) throws PrivilegedActionException {
		if (file == null) {
			return false;
		}
		
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(file.isDirectory());
			}
		})).booleanValue();
		
	}
	
	public static boolean fileMkdirs(final File file) throws PrivilegedActionException {
		if (file == null) {
			return false;
		}
		
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// mkdirs returns false both when the directory already exists and when creation
				// fails, so callers needing to tell these apart check fileIsDirectory.
				return file.mkdirs() ? Boolean.TRUE : Boolean.FALSE;
			}
		})).booleanValue();
		
	}

	public static File[] fileListFiles(final File file) throws PrivilegedActionException {
		if (file == null) {
			return null;
		}
		return (File[])AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// listFiles returns null when the path is not a directory or cannot be read, so
				// callers must test for null as well as for an empty array.
				return file.listFiles();
			}
		});
	}
	
	public static File[] fileListFiles(final File file, final FileFilter filter) throws PrivilegedActionException {
		if (file == null) {
			return null;
		}
		return (File[])AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// A null filter accepts every entry, giving the same result as the one-argument
				// overload.
				return file.listFiles(filter);
			}
		});
	}

	public static HttpURLConnection urlOpenConnection(final URL url) throws PrivilegedActionException {
		return (HttpURLConnection)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				// The cast needs an http or https URL, since other protocols give a connection
				// that fails it with ClassCastException; opening the connection does not yet
				// contact the server.
				return url.openConnection();
			}
		});
	}
	
	public static boolean fileIsFile(final File file) throws PrivilegedActionException {
		if (file == null) {
			return false;
		}
		
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(file.isFile());
			}
		})).booleanValue();
		
	}
	
	public static boolean fileDelete(final File file) throws PrivilegedActionException {
		if (file == null) {
			return false;
		}
		
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(file.delete());
			}
		})).booleanValue();
		
	}
	
	public static Process processBuilderStart(final ProcessBuilder builder) throws PrivilegedActionException {
		if (builder == null) {
			return null;
		}
		
		return (Process)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					return builder.start();
				} catch (IOException ex) {
					// An IOException from start, such as for a missing executable, becomes an
					// unchecked exception naming the builder.
					throw new RuntimeException(
							"Could not start the process defined by " + builder, ex);
				}
			}
		});
	}
	
	public static InputStream processGetInputStream(final Process process) throws PrivilegedActionException {
		if (process == null) {
			return null;
		}
		
		return (InputStream)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// This is the process's standard output, which also carries standard error when
				// the builder merges the two.
				return process.getInputStream();
			}
		});
	}
	
	public static int processWaitFor(final Process process) throws PrivilegedActionException {
		if (process == null) {
			return -1;
		}
		
		return ((Integer)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					// Blocks until the process exits and returns its exit code; the -1 above means
					// only that no process was given, and an interrupt is rethrown unchecked.
					return new Integer(process.waitFor());
				} catch (InterruptedException ex) {
					throw new RuntimeException(
							"Could not wait for process " + process, ex);
				}
			}
		})).intValue();
		
	}
	
	public static File fileNewFile(final File parent, final String child) throws PrivilegedActionException {
		if (parent == null || child == null) {
			return null;
		}
		
		return (File)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new File(parent, child);
			}
		});
		
	}
	
	public static File fileNewFile(final String path) throws PrivilegedActionException {
		if (path == null || path.length() == 0) {
			// An empty path is treated like null, so no File for an empty path is ever built.
			return null;
		}
		
		return (File)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new File(path);
			}
		});
		
	}
	
	public static File fileNewFile(final String parent, final String child) throws PrivilegedActionException {
		if (parent == null || child == null) {
			return null;
		}
		
		return (File)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new File(parent, child);
			}
		});
		
	}
	
	public static File fileGetParentFile(final File file) throws PrivilegedActionException {
		if (file == null) {
			return null;
		}
		
		return (File)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Returns null when the path has no parent part, such as a bare file name.
				return file.getParentFile();
			}
		});
		
	}
}
