/*
 * Builds shortcut definitions for an installed profile: one primary launcher shortcut and,
 * separately, an uninstaller shortcut. Both take their titles, groups and icon names from the
 * package held in the delivery-package meta context. Icon bytes for the current platform are read
 * from the installer data source under "package/" and written to a checksum-named file in the
 * caller's icon directory. The launcher path comes from a setLauncherName instruction found by
 * querying the profile's installable units, mapped to a per-OS relative path. The uninstaller is
 * found by scanning an "Uninstaller" folder under the install folder and, outside Windows, is made
 * executable with chmod.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutType;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageAddRemove;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageShortcut;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.MatchQuery;

public class DeliveryPackageProfileShortcuts
{
    /**
     * Profile whose install folder, id and package guid property the shortcuts are built from; it
     * is also queried for the launcher name.
     */
    private final IProfile profile;
    private final IInstallerDataSourceContext installerDataSource;
    /**
     * Must already hold a package before any shortcut method runs, because every method
     * dereferences getPackage() and its shortcut or add/remove block directly.
     */
    private final IDeliveryPackageMetaContext deliveryPackageMetaContext;
    /**
     * Supplies the target OS used to pick the launcher file name, while icons, shortcut location
     * and grouping follow the running platform from Platform.getOS().
     */
    private final IDeliveryPackageVersionArchitectureContext architecturesContext;
    
    /**
     * Only stores the collaborators; no file or data-source access happens until a shortcut method
     * is called.
     */
    public DeliveryPackageProfileShortcuts(final IProfile profile,
            final IInstallerDataSourceContext installerDataSource,
            final IDeliveryPackageMetaContext deliveryPackageMetaContext,
            final IDeliveryPackageVersionArchitectureContext architecturesContext)
    {
        this.profile = profile;
        this.installerDataSource = installerDataSource;
        this.deliveryPackageMetaContext = deliveryPackageMetaContext;
        this.architecturesContext = architecturesContext;
    }

    /**
     * Return the shortcuts.
     * @param iconDir directory where the branded icon file is written
     */
    public List<ShortcutDefinition> getShortcutDefinitions( File iconDir) throws CoreException, IOException{
        // Builds exactly one PRIMARY definition and returns it in a list, so the package's
        // shortcut block must be non-null here.
        BundledDeliveryPackageShortcut shortcut = deliveryPackageMetaContext.getPackage().getShortcuts();
        
        List<ShortcutDefinition> shortcuts = new ArrayList<ShortcutDefinition>();
        ShortcutDefinition desc = new ShortcutDefinition();
        desc.setProfileId( profile.getProfileId());
        // The blueprint id comes from the profile property
        // "com.privavik.pulse.delivery.package.guid". The uninstaller shortcut reads the same
        // property, so both shortcuts carry the same id.
        desc.setBlueprintId( profile.getProperty( "com.privavik.pulse.delivery.package.guid")); 
        // May be null when no icon exists for this OS or the data source returns no stream; in
        // that case no branded icon file is written below.
        byte[] imageBytes = getIconBytes( profile);
        
        File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
        IPath installPath = new Path(installFolder.getAbsolutePath());
        // Install folder joined with the OS-specific launcher name, e.g. launcher name "tool" for
        // a win32 architecture gives <install folder>/tool.exe.
        File launcherExecutable = getLauncherFile(profile);
        
        IPath launcherExecutablePath = new Path(launcherExecutable.getAbsolutePath());
        // On macOS a missing local launcher is looked up beside the install folder: for install
        // folder X/Y and launcher "tool" the candidate is X/MacOS/tool.
        if ("macosx".equals(Platform.getOS()) && !launcherExecutable.exists()) {
            //local macos launcher is missing so we take the global one if present..
            launcherExecutable = new File( installFolder.getParentFile(), "MacOS/" + launcherExecutable.getName() );
            if ( launcherExecutable.exists() ) {
                try { //short-cut shall point to the file - don't need file name inside a link
                    // Canonicalizing resolves links so the shortcut targets the real file; the
                    // path is replaced only if the resolved file exists, otherwise the original
                    // local path is kept even though it is missing.
                    launcherExecutable = launcherExecutable.getCanonicalFile();
                    if ( launcherExecutable.exists() ) {
                        launcherExecutablePath = new Path(launcherExecutable.getAbsolutePath());
                    }
                } catch (Exception ex ) { //forget the error, leave the link for non-existing file but still make an effort
                    InstallLog.io().log(Level.WARNING, "Can not find executable for mars", ex);
                }
            }
        }
        // Stored relative to the install folder in portable form, e.g. /opt/app/tool under
        // /opt/app becomes "tool", while the macOS fallback can yield a path starting with "../".
        desc.setExecutablePath(launcherExecutablePath.makeRelativeTo(installPath).toPortableString());
        
        desc.setIconBytes(imageBytes);
        desc.setType(ShortcutType.PRIMARY);
        // The timestamp is the moment this definition is built, not the modification time of the
        // icon data or file.
        desc.setIconPropLastModified(new Date());
        desc.setInstallDir(installFolder);
        
        if ( imageBytes != null ) {
            // The branded icon file is written on every call, replacing any earlier file with the
            // same checksum name.
            desc.setBrandedIconFile(createIcon(imageBytes, iconDir));
        }
        
        desc.setName(shortcut.getShortcutTitle());
        desc.setDescription(shortcut.getShortcutDescription());
        
        // On macOS the shortcut location is forced to the grandparent of the install folder and no
        // group is set; on other platforms the group is applied only when the package defines one.
        if ("macosx".equals(Platform.getOS())) {
            desc.setOverriddenShortcutLocation(installFolder.getParentFile().getParentFile());
            desc.setMacCleanShowLocation( deliveryPackageMetaContext.getPackage().isMacCleanShowLocation());
        } else if (shortcut.getShortcutGroup() != null) {
            desc.setGroup( shortcut.getShortcutGroup());
        }
        
        shortcuts.add(desc);
        return shortcuts;
    }

    /**
     * Writes the icon bytes to a file named by CRC32 and length plus an extension chosen by
     * platform (.ico, .xpm or .icns), creating the icon directory first when needed; identical
     * bytes always map to the same name.
     */
    private File createIcon( byte[] imageBytes, File iconDir) throws IOException{
        if ( !iconDir.exists() ) {
            iconDir.mkdirs(); }
        String iconName = null;
        if (imageBytes != null && getPlatformString().equals("windows")) {
            iconName = getIconChecksum(imageBytes) + ".ico"; 
        } else if (imageBytes != null && getPlatformString().equals("linux")) {
            iconName = getIconChecksum(imageBytes) + ".xpm";
        } else if (imageBytes != null && getPlatformString().equals("macosx")) {
            iconName = getIconChecksum(imageBytes) + ".icns";
        }
        
        File desticonFile = new File(iconDir, iconName);
        // An existing file of that name is deleted and recreated rather than reused, so it always
        // ends up holding exactly the bytes passed in.
        if (desticonFile.exists() == false) {
            desticonFile.createNewFile();
        }
        else {
            desticonFile.delete();
            desticonFile.createNewFile();
        }         
        final FileOutputStream defaultOS = new FileOutputStream(desticonFile);
        
        // Closing in finally releases the file handle even when the write throws.
        try {
            defaultOS.write(imageBytes);
        } finally{
            defaultOS.close();
        }
        
        return desticonFile;
    }
    
    /**
     * Passes isProfileInUse as false, so the "../MacOS/" form is never produced here and the macOS
     * fallback is left to getShortcutDefinitions.
     */
    protected File getLauncherFile(IProfile profile) throws CoreException{
        String executableFilename = getExecutableFilename( profile, architecturesContext.getArchitecture().getOs(), false, 
                new NullProgressMonitor());
        String installFolder = profile.getProperty( IProfile.PROP_INSTALL_FOLDER);
        return new File( installFolder, executableFilename);
    }
    
    /**
     * The name stem is the CRC32 value as a non-negative decimal, a dash, then the byte count,
     * e.g. an icon of 1024 bytes with checksum N gives "N-1024".
     */
    private String getIconChecksum(byte[] b) {
        CRC32 sum = new CRC32();
        sum.update(b);
        return sum.getValue() + "-" + b.length;
    }


    /**
     * Maps Eclipse OS names to icon kinds: "win32" becomes "windows", "macosx" and "linux" stay as
     * they are, and any other value gives null.
     */
    private String getPlatformString() {
        String currentPlatform = Platform.getOS();
        if (currentPlatform.equals("win32")) {
            return "windows";
        } else if (currentPlatform.equals("macosx")) {
            return "macosx";
        } else if (currentPlatform.equals("linux")) {
            return "linux";
        } else {
            return null;
        }
    }

    /**
     * Reads the whole icon resource for the running OS into memory: the icns file on macOS, the
     * ico file on Windows, and on Linux the PNG when the package names one, otherwise the XPM.
     */
    private byte[] getIconBytes( IProfile profile) throws CoreException, IOException {
        BundledDeliveryPackageShortcut shortcuts = deliveryPackageMetaContext.getPackage().getShortcuts();
        InputStream iconInputStream = null;
        if ("macosx".equals(Platform.getOS())) {
            String iconFileName = "package/" + shortcuts.getMacIcns();
            iconInputStream = this.installerDataSource.getData( iconFileName);
        } else if ("win32".equals(Platform.getOS())) {
            iconInputStream = this.installerDataSource.getData( "package/" + shortcuts.getWindowsIco());
        }else if ("linux".equals(Platform.getOS())) {
        	if( shortcuts.getLinuxPng() !=null ){
        		iconInputStream = this.installerDataSource.getData( "package/" + shortcuts.getLinuxPng());
        	}else {
        		iconInputStream = this.installerDataSource.getData( "package/" + shortcuts.getLinuxXpm());
        	}
        }
        
        // Returns null both for an unrecognized OS and for a data source that yields no stream.
        if (iconInputStream == null) {
            return null;
        }

        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Both streams are closed in finally even if the copy fails; a closed
        // ByteArrayOutputStream still returns its contents afterwards.
        try {
            StreamServices.copy(iconInputStream, baos);
        } finally {
            iconInputStream.close();
            baos.close();
        }

        return baos.toByteArray();
    }
    
   /**
    * Same flow as getIconBytes but reads the add/remove icons, with only the XPM variant on Linux.
    */
   private byte[] getUninstallerIconBytes() throws CoreException, IOException {
       BundledDeliveryPackageAddRemove addRemove = deliveryPackageMetaContext.getPackage().getAddRemove();
        InputStream iconInputStream = null;
        if ("macosx".equals(Platform.getOS())) {
            String iconFileName = "package/" + addRemove.getAddRemoveIcnsMac();
            iconInputStream = this.installerDataSource.getData( iconFileName);
        } else if ("win32".equals(Platform.getOS())) {
            iconInputStream = this.installerDataSource.getData( "package/" + addRemove.getAddRemoveIcoWindows());
        }else if ("linux".equals(Platform.getOS())) {
            iconInputStream = this.installerDataSource.getData( "package/" + addRemove.getAddRemoveXpmLinux());
        }
        
        if (iconInputStream == null) {
            return null;
        }

        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            StreamServices.copy(iconInputStream, baos);
        } finally {
            iconInputStream.close();
            baos.close();
        }

        return baos.toByteArray();
    } 
    
    

    /**
     * Finds the launcher name in the profile and maps it to a path per OS; with no launcher name
     * declared, "eclipse" is used.
     */
    public static String getExecutableFilename( IProfile profile, final String os, boolean isProfileInUse, IProgressMonitor monitor) throws CoreException {
        // One-element array so the anonymous query can hand the found name back to this method.
        final String[] value = new String[1];
        profile.query(new MatchQuery<IInstallableUnit>() {
            @Override
            public boolean isMatch(IInstallableUnit iu) {
                for (ITouchpointData touchpointData: iu.getTouchpointData()) {
                    ITouchpointInstruction configure = touchpointData.getInstructions().get("configure");
                    if (configure != null) {
                        String launcher = configure.getBody();
                        if (launcher == null || launcher.trim().length() == 0) {
                            continue; //no launcher name within section..
                        }
                        String launcherName = DeliveryPackageProfileShortcuts.readLauncherName(launcher);
                        if (launcherName == null || launcherName.length() == 0) {
                            continue; //we are not in launcher name section?
                        }
                        // The first launcher name seen wins; a different later name only produces
                        // a warning and does not replace it.
                        if (value[0] == null) {
                            value[0] = launcherName;
                        } else if ( !value[0].equals(launcherName)){
                            Logger.getLogger(this.getClass().getName()).warning("Multiple IUs declared the launcher name."
                                    + "  Using " + value[0] + " but another option is " + launcherName);
                        }
                    }
                }
                // Never matching keeps the query from collecting units; its only output is the
                // name captured in value[0].
                return false;
            }
        }, monitor);
        String executableName = value[0];
        if (executableName == null) {
            executableName = "eclipse";
        }

        // On Windows ".exe" is appended only when missing: "tool" gives "tool.exe" and "tool.exe"
        // stays unchanged.
        if ("win32".equals(os)) {
            if (executableName.endsWith(".exe")) {
                return executableName;
            }
            return executableName + ".exe";
        }

        if ("linux".equals(os)) {
            return executableName;
        }

        if ("macosx".equals(os)) {
            // the Mars launcher may be outside the installation folder
            File macosDir = new File(new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).getParentFile(), "MacOS");
            // The sibling MacOS folder is used only when the caller says the profile is in use and
            // the file exists there; e.g. install folder A/B and launcher "tool" give
            // "../MacOS/tool".
            if (isProfileInUse && new File(macosDir, executableName).isFile()) {
                return "../MacOS/" + executableName;
            } 

            // The default name maps to the capitalized bundle; any other name N gives
            // "N.app/Contents/MacOS/N".
            if ("eclipse".equals(executableName)) {
                return "Eclipse.app/Contents/MacOS/eclipse";
            }

            return executableName + ".app/Contents/MacOS/" + executableName;
        }

        // Any other OS value, including null, ends here with a CoreException.
        throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", "Unrecognized OS for launching software: " + os));
    }
    
    /**
     * Return the uninstaller shortcut.
     */
    public ShortcutDefinition getUninstallerShortcut( Date installDate, File iconDir ) throws CoreException{
        // Builds the SECONDARY shortcut for the uninstaller; an IOException while reading or
        // writing its icon is logged and null is returned, while CoreException from the data
        // source propagates.
        try {
            BundledDeliveryPackageShortcut shortcut = deliveryPackageMetaContext.getPackage().getShortcuts();
            BundledDeliveryPackageAddRemove addRemove = deliveryPackageMetaContext.getPackage().getAddRemove();
            File uninstallerFolder = getUninstallerBaseDir(profile);
            byte[] imgBytes = getUninstallerIconBytes(); 
           
            // The add/remove title is a MessageFormat pattern with the package title as {0}, e.g.
            // "Remove {0}" and title "Tool" give "Remove Tool"; on Windows the plain package title
            // replaces it.
            String message = MessageFormat.format( addRemove.getAddRemoveTitle(), deliveryPackageMetaContext.getPackage().getTitle()); 
            if ("win32".equals(Platform.getOS())) {
                message = deliveryPackageMetaContext.getPackage().getTitle(); 
            }
        
            ShortcutDefinition shortcutDef = new ShortcutDefinition(message,
                    addRemove.getAddRemoveDescription(), 
                    profile, 
                    getUninstallerExecutable(uninstallerFolder),
                    shortcut.getShortcutGroup(),
                    imgBytes,
                    installDate,
                    ShortcutType.SECONDARY);
            
            // On macOS the entry is placed as "<message>.app" in the great-grandparent of the
            // install folder, one level above the primary shortcut's location.
            if ("macosx".equals(Platform.getOS())) {
                File installationFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
                File installationParent = installationFolder.getParentFile().getParentFile().getParentFile();
                shortcutDef.setOverriddenShortcutLocation(new File( installationParent, message + ".app"));
            }
            
            shortcutDef.setBlueprintId(profile.getProperty("com.privavik.pulse.delivery.package.guid"));
            shortcutDef.setUninstallNeedArgs(false);
            if ( imgBytes != null ) {
                // Uses the same checksum naming as the primary icon, so identical icon bytes
                // produce the same file in iconDir.
                shortcutDef.setBrandedIconFile(createIcon(imgBytes, iconDir));
            }
            return shortcutDef; 
        }catch ( IOException ex ){
            InstallLog.sequence().log( Level.SEVERE, "An error occured while creating the uninstaller shortcut icon", ex );
            return null;
        }
    }    
    
    /**
     * Finds the setLauncherName call in the configure section and returns its name parameter.
     * 
     * @param configure
     *            Configure section of this IU.
     * @return Name of launcher
     */
    public static String readLauncherName(String configure) {
        // Parses text such as "setLauncherName(name:tool,x:y)" and returns "tool"; only the first
        // setLauncherName occurrence is examined, and null is returned when the keyword or a name
        // parameter is absent.
        int index = configure.indexOf("setLauncherName");
        if (index < 0)
            return null;
        // The parentheses are searched only after the keyword, so any parentheses earlier in the
        // configure text are ignored.
        int index1 = configure.indexOf('(', index + 1);
        int index2 = configure.indexOf(')', index1 + 1);

        String parms = configure.substring(index1 + 1, index2);

        StringTokenizer parmTokenizer = new StringTokenizer(parms, ",");
        while (parmTokenizer.hasMoreTokens()) {
            String parm = parmTokenizer.nextToken();
            String[] splitParm = parm.split(":");
            // A parameter must split on ':' into exactly two parts, so "name:a:b" is skipped; keys
            // and values are trimmed, so " name : tool " also gives "tool".
            if (splitParm.length == 2 && "name".equals(splitParm[0].trim())) {
                return splitParm[1].trim();
            }
        }
        return null;
    }    
    
    /**
     * Returns <install folder>/Uninstaller, creating it when absent, or null when the profile has
     * no install folder property.
     */
    private File getUninstallerBaseDir(IProfile profile) {
        String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
        if (installFolder == null || installFolder.length() == 0)
            return null;
        File uninstaller = new File(installFolder, "Uninstaller");
        if (!uninstaller.exists()) {
            uninstaller.mkdirs();
        }
        return uninstaller;
    }

    /**
     * Takes the first non-.ini entry whose name starts with "one-uninstall", in listFiles order,
     * and returns null when none matches.
     */
    private String getUninstallerExecutable(File uninstallerBaseDir) {
        File uninstaller = null;
        for (File child: uninstallerBaseDir.listFiles()) {
            if (child.getAbsolutePath().endsWith(".ini")) {
                continue;
            }
            if (child.getName().startsWith("one-uninstall")) {
                // A matching .app bundle with Contents/MacOS/one-uninstall inside yields a path
                // relative to the install folder,
                // "Uninstaller/<bundle>/Contents/MacOS/one-uninstall"; a bundle without that file
                // falls through and is returned itself as an absolute path.
                if (child.getName().endsWith(".app")) {
                    File macOSBundle = new File(child, "Contents/MacOS/one-uninstall");
                    if (macOSBundle.exists()) {
                        makeExecutable(macOSBundle);
                        return uninstallerBaseDir.getName() + "/" + child.getName() + "/Contents/MacOS/one-uninstall";
                    }
                }
                uninstaller = child;
                break;
            }
        }
        
        if (uninstaller == null) {
            return null;
        }
        
        // Non-bundle matches are made executable and returned as absolute paths, unlike the
        // relative path of the macOS bundle case.
        makeExecutable(uninstaller);
        return uninstaller.getAbsolutePath();
    }
    
    /**
     * Adds user execute permission with "chmod u+x" and waits for it to finish; skipped on
     * Windows, and any failure, such as chmod not starting, is logged as a warning and not
     * rethrown.
     */
    private void makeExecutable(File file) {
        if ("win32".equals(Platform.getOS())) {
            return;
        }
        try {
            File standardExecutable = findStandardExecutable( "chmod");
            // Falls back to plain "chmod", resolved through the process search path, when neither
            // /bin nor /sbin contains it.
            String executable = standardExecutable != null ? standardExecutable.getAbsolutePath() : "chmod";
            
            ProcessBuilder processBuilder = new ProcessBuilder(executable, "u+x", file.getAbsolutePath());
            Process process = processBuilder.start();
            process.waitFor();
        } catch (Exception e) {
            InstallLog.install().log(Level.WARNING, "Unable to set executable permission", e);
        }
    }

    /**
     * Checks /bin first and then /sbin, returning the first existing file or null when neither has
     * it.
     */
    public static File findStandardExecutable( String filename ) {
        File file = new File( "/bin/"+filename);
        if ( file.exists() ) {
            return file; }
        
        file = new File( "/sbin/"+filename);
        if ( file.exists() ) {
            return file; }
        
        return null;
    }    
}
