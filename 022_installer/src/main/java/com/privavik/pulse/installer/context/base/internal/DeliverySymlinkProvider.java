package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.common.internal.Activator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Provides symbolic link capability on OS supporting it.
 * 
 */
@SuppressWarnings("restriction")
public class DeliverySymlinkProvider {

	/**
	 * These accessors are resolved by initialize(). The instance methods depend on them, so
	 * initialize() must run first.
	 */
	private static Class<?> filesClass;
	private static Class<?> pathClass;
	private static Class<?> fileClass;
	private static Method files_isSymbolicLink;
	private static Method files_createSymbolicLink;
	private static Method path_relativize;
	private static Method file_toPath;

	/**
	 * Initializes the provider API accessors. Returns a failing status should
	 * the initialization fail.
	 */
	public static IStatus initialize() {
		try {
			filesClass = loadClass("java.nio.file.Files"); //$NON-NLS-1$
			pathClass = loadClass("java.nio.file.Path"); //$NON-NLS-1$
			fileClass = loadClass("java.io.File"); //$NON-NLS-1$
			// Loaded only to confirm that the class exists. The attribute array is built from it
			// in createRelativeSymbolicLink.
			loadClass("java.nio.file.attribute.FileAttribute"); //$NON-NLS-1$

			files_isSymbolicLink = APIAccessor.getRequiredMethod(filesClass,
					"isSymbolicLink", boolean.class, pathClass); //$NON-NLS-1$

			// Finds the createSymbolicLink overload whose first two parameters accept Path and
			// which has exactly one more parameter.
			Class<?>[] params = new Class<?>[] { pathClass, pathClass };
			for (Method m : filesClass.getDeclaredMethods())
				if (m.getName().equals("createSymbolicLink")) { //$NON-NLS-1$
					Class<?>[] p_types = m.getParameterTypes();
					int lastMatch = 0;
					for (lastMatch = 0; lastMatch < params.length; lastMatch++)
						if (!p_types[lastMatch]
								.isAssignableFrom(params[lastMatch]))
							break;
					// Example: (Path, Path, FileAttribute[]) gives lastMatch 2 and length 3, so it
					// is chosen.
					if (lastMatch + 1 == p_types.length) {
						files_createSymbolicLink = m;
						break;
					}
				}

			path_relativize = APIAccessor.getRequiredMethod(pathClass,
					"relativize", pathClass, pathClass); //$NON-NLS-1$
			file_toPath = APIAccessor.getRequiredMethod(fileClass, "toPath", //$NON-NLS-1$
					pathClass);

		} catch (Throwable e) {
			// Every Throwable, including linkage errors, is turned into an error status instead of
			// propagating.
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", //$NON-NLS-1$
					"Could not find required API", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns <code>true</code> if the file is a symbolic link.
	 * 
	 * @param file
	 *            the file in question.
	 */
	public boolean isSymbolicLink(File file) {
		try {
			// Any reflective failure, or exception from Files, makes this report false.
			Object path = APIAccessor.invokeMethod(file_toPath, file);
			return (Boolean) APIAccessor.invokeMethod(files_isSymbolicLink,
					null, path);
		} catch (FilesAPIException e) {
			return false;
		} catch (InvocationTargetException e) {
			return false;
		}
	}

	/**
	 * Creates a symbolic link from the link location to the given target file.
	 * 
	 * @param link
	 *            the location of the link to create
	 * @param target
	 *            the target file.
	 * @throws IOException
	 */
	public void createRelativeSymbolicLink(File link, File target)
			throws IOException {
		try {
			Object linkPath = APIAccessor.invokeMethod(file_toPath, link);
			Object linkDirPath = APIAccessor.invokeMethod(file_toPath,
					link.getParentFile());
			Object targetPath = APIAccessor.invokeMethod(file_toPath, target);

			// The link stores a path relative to its own directory. For example, link a/b/l with
			// target a/c/t gives ../c/t.
			Object linkRelativePath = APIAccessor.invokeMethod(path_relativize,
					linkDirPath, targetPath);

			Class<?> fileAttrClass = loadClass("java.nio.file.attribute.FileAttribute"); //$NON-NLS-1$
			// An empty FileAttribute array fills the varargs slot. The method is static, so the
			// instance is null.
			APIAccessor.invokeMethod(files_createSymbolicLink, null, linkPath,
					linkRelativePath, Array.newInstance(fileAttrClass, 0));
		} catch (FilesAPIException e) {
			// An IOException raised while creating the link is passed to the caller. Other
			// failures are only printed.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a class from the bundle class path.
	 * 
	 * @param name
	 *            the name of the class.
	 * @return the loaded class
	 * @throws ClassNotFoundException
	 */
	private static Class<?> loadClass(String name)
			throws ClassNotFoundException {
		// Classes resolve through the class loader of the Activator's class.
		return Activator.getDefault().getClass().getClassLoader()
				.loadClass(name);
	}
}
