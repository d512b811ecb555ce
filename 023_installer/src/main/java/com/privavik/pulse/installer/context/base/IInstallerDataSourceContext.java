package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.model.MJreFromInstaller;

import java.io.File;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Provides access to external streams that are encoded within the installer
 * jar or provided in a separate archive, but decoded as "data".
 */
@ContextMeta(alwaysAvailable=true)
public interface IInstallerDataSourceContext extends ITypedContext {

	/**
	 * Returns an input stream on the data from which the installer instance
	 * that drives the installer process was read.
	 */
	public InputStream getInstallerInstance();
	
	/**
	 * Constructs an input stream that has been assigned to the data with the
	 * given name. This will return <i>null</i> if there is no data under that 
	 * name.
	 */
	public NamedInputStream getData(String name);

	/**
	 * Obtain the named input stream to the archive containing binary data
	 * for this install.
	 */
	public NamedInputStream getArtifactsBin();
	
	/**
	 * Obtain the named input stream to the bundled JRE, or <i>null</i> if
	 * a bundled JRE is not available.
	 */
	public NamedInputStream getBundledJRE();

	/**
	 * Copy the installer/uninstaller contents into the given directory. 
	 */
	public IStatus copyUninstallerInstallerContents(File outputDir, IProgressMonitor imonitor);
	
	/**
	 * Copy the settings directory used at runtime to the uninstaller
	 */
	public IStatus copyUninstallerSettingsDirectory(File outputDir, IProgressMonitor imonitor);

	/**
	 * Extracts a settings file from the installer into a target
	 * file.
	 */
	public IStatus copySettingsFile(String name, File outputFile, IProgressMonitor imonitor);

	/**
	 * Extracts an arbitrary file from the installer into a target
	 * file.
	 */
	public IStatus copyInstallerFile(String name, File outputFile, IProgressMonitor imonitor);

	/**
	 * Extracts the bundled JRE from the installer into the given directory <i>if required</i>.
	 */
	public IStatus copyJRE(File outputDir, IProgressMonitor imonitor);

	/**
	 * Returns true if a JRE copy is warranted by the JRE declared within the installer.
	 */
	public boolean needsToCopyJRE(MJreFromInstaller from);

	/**
	 * Return true if copying is needed to facilitate an uninstaller on this
	 * system.
	 */
	public boolean needsToCopyJREForUninstaller(MJreFromInstaller from);
	
	/**
	 * Return disk space needed for copying the JRE.
	 */
	public long getJREDiskspace();

	/**
	 * Obtain a listing of all settings available below the given path.
	 */
	public String[] getSettingsChildrenAt(String path);

	/**
	 * Returns true if the JVM running the installer is the JRE shipped with the installer.
	 */
	public boolean isRunningJREFromInstaller();
	
	/**
	 * Unpack the JRE for the given arch into the given directory.
	 */
	public IStatus copyJREforArch(File arch, File javaTarget, IProgressMonitor imonitor);

	/**
	 * Returns the directory containing the installer.
	 */
	public File getInstallerDirectory();

}
