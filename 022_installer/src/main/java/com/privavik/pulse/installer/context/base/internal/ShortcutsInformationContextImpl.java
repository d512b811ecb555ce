/*
 * Collects shortcut settings for the installer and turns them into ShortcutDefinition objects for
 * a given profile. Setters build a private ShortcutInformation record and store it in the shared
 * context data under one of three keys: one primary record, one uninstaller record, or a list of
 * secondary records that init seeds as empty. Getters read those records back and convert each one
 * into a definition. Whenever a record carries icon bytes, the conversion also writes the icon to
 * a file under the profile's install folder and attaches that file. A separate flag, enabled by
 * default, tells callers whether shortcut updating should happen.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutType;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

public class ShortcutsInformationContextImpl extends TypedContext implements
        IShortcutsInformationContext {

    /**
     * Name of the folder, inside the install folder's configuration directory, that receives the
     * icon files written by createIcon.
     */
    private final static String SHORTCUTS_DIR = "com.privavik.pulse.installer.shortcuts";
    /**
     * Keys into the context data. The primary and uninstaller keys each hold one
     * ShortcutInformation, the secondary key holds a List of them, and ENABLED holds a Boolean.
     */
    private static final String PRIMARY_SHORTCUT = "primary_shortcut";
    private static final String SECONDARY_SHORTCUTS = "secondary_shortcuts";
    private static final String UNINSTALLER_SHORTCUT = "uninstaller_shortcut";
    private static final String ENABLED = "enabled";

    /**
     * Holds the values passed to the setters until a getter converts them.
     * overriddenShortcutLocation is set only by setPrimaryShortcut and setUninstallerShortcut, so
     * it stays null for secondary shortcuts.
     */
    private static class ShortcutInformation {
        protected String name;
        protected String description;
        protected String group;
        protected byte[] iconBytes;
        protected Date iconPropLastModified;
        protected String blueprintId;
        protected String arguments;
        protected File overriddenShortcutLocation;

        protected ShortcutInformation() {
        }
    }

    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data)
            throws TypedContextInitException {
        super.init(provider, data);
        // Seeds an empty secondary list. getShortcutDefinitions and addShortcut cast and use this
        // list directly, so init must run before either of them.
        data.setData(SECONDARY_SHORTCUTS, new ArrayList<ShortcutInformation>());
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    /**
     * Returns the primary definition first, when one is set, followed by the secondary ones in the
     * order they were added; the uninstaller shortcut is not included. For example, with a primary
     * set and two addShortcut calls the list has three entries. Each call rebuilds the definitions
     * and may rewrite icon files.
     */
    public List<ShortcutDefinition> getAllShortcutDefinitions(IProfile profile,
            String profileId) {
        List<ShortcutDefinition> shortcutDefinitions = new ArrayList<ShortcutDefinition>();
        ShortcutDefinition primaryShortcutDefinition = getPrimaryShortcutDefinition(
                profile, profileId);
        if (primaryShortcutDefinition != null)
            shortcutDefinitions.add(primaryShortcutDefinition);
        shortcutDefinitions
                .addAll(getShortcutDefinitions(profile, profileId));
        return shortcutDefinitions;
    }

    public ShortcutDefinition getPrimaryShortcutDefinition(IProfile profile,
            String profileId) {
        ShortcutInformation shortcutInfo = (ShortcutInformation) data
                .getData(PRIMARY_SHORTCUT);
        // Returns null until setPrimaryShortcut has stored a record.
        if (shortcutInfo == null)
            return null;
        return createDefinition(shortcutInfo, profile, profileId, ShortcutType.PRIMARY);
    }

    /**
     * Replaces any earlier primary record, so the latest call wins.
     */
    public void setPrimaryShortcut(String name, String description,
            String group, byte[] iconBytes, Date iconPropLastModified,
            String blueprintId, String arguments,
            File overriddenShortcutLocation) {
        ShortcutInformation shortcutInfo = createShortcutInfomation(name,
                description, group, iconBytes, iconPropLastModified,
                blueprintId, arguments);
        shortcutInfo.overriddenShortcutLocation = overriddenShortcutLocation;
        data.setData(PRIMARY_SHORTCUT, shortcutInfo);
    }

    /**
     * Converts each stored secondary record, in insertion order, into a SECONDARY definition. An
     * empty list yields an empty result.
     */
    public List<ShortcutDefinition> getShortcutDefinitions(IProfile profile,
            String profileId) {
        List<ShortcutDefinition> defintions = new ArrayList<ShortcutDefinition>();
        for (ShortcutInformation shortcutInformation : (List<ShortcutInformation>) data
                .getData(SECONDARY_SHORTCUTS)) {
            defintions
                    .add(createDefinition(shortcutInformation, profile, profileId, ShortcutType.SECONDARY));
        }
        return defintions;
    }

    /**
     * Appends a secondary record. Adding the same values twice produces two shortcuts, since
     * nothing here checks for duplicates.
     */
    public void addShortcut(String name, String description, String group,
            byte[] iconBytes, Date iconPropLastModified, String blueprintId,
            String arguments) {
        ShortcutInformation shortcutInfo = createShortcutInfomation(name,
                description, group, iconBytes, iconPropLastModified,
                blueprintId, arguments);
        List<ShortcutInformation> shortcuts = (List<ShortcutInformation>) data
                .getData(SECONDARY_SHORTCUTS);
        shortcuts.add(shortcutInfo);
        // The list was changed in place; storing it again under the same key keeps the data entry
        // pointing at it.
        data.setData(SECONDARY_SHORTCUTS, shortcuts);
    }

    /**
     * Builds the uninstaller definition directly rather than through createDefinition. It is
     * always typed SECONDARY, marks that uninstall needs no arguments, and does not copy the
     * stored arguments onto the definition. Returns null when no uninstaller record has been set.
     */
    public ShortcutDefinition getUninstallerShortcutDefinition(
            IProfile profile, String profileId) {

        ShortcutInformation shortcutInfo = (ShortcutInformation) data
                .getData(UNINSTALLER_SHORTCUT);
        if (shortcutInfo == null)
            return null;

        ShortcutDefinition shortcutDefinition = new ShortcutDefinition(
                shortcutInfo.name, shortcutInfo.description, profile,
                profileId, shortcutInfo.group, shortcutInfo.iconBytes,
                shortcutInfo.iconPropLastModified, ShortcutType.SECONDARY);
        if (shortcutInfo.overriddenShortcutLocation != null)
            shortcutDefinition
                    .setOverriddenShortcutLocation(shortcutInfo.overriddenShortcutLocation);
        shortcutDefinition.setBlueprintId(shortcutInfo.blueprintId);
        shortcutDefinition.setUninstallNeedArgs(false);

        // Icon failures are only logged, so the definition is still returned, just without a
        // branded icon file.
        byte[] iconBytes = shortcutDefinition.getIconBytes();
        if (iconBytes != null) {
            try {
                File file = createIcon(iconBytes, profile);
                shortcutDefinition.setBrandedIconFile(file);
            } catch (IOException ex) {
                InstallLog
                        .sequence()
                        .log(Level.SEVERE,
                                "An error occured while creating the uninstaller shortcut icon",
                                ex);
            }
        }
        return shortcutDefinition;
    }

    /**
     * Replaces any earlier uninstaller record, together with its overridden location.
     */
    public void setUninstallerShortcut(String name, String description,
            String group, byte[] iconBytes, Date iconPropLastModified,
            String blueprintId, String arguments,
            File overriddenShortcutLocation) {
        ShortcutInformation shortcutInfo = createShortcutInfomation(name,
                description, group, iconBytes, iconPropLastModified,
                blueprintId, arguments);
        shortcutInfo.overriddenShortcutLocation = overriddenShortcutLocation;
        data.setData(UNINSTALLER_SHORTCUT, shortcutInfo);
    }

    /**
     * Copies the shared fields into a fresh record. overriddenShortcutLocation is left null for
     * the callers that set it afterwards.
     */
    private ShortcutInformation createShortcutInfomation(String name,
            String description, String group, byte[] iconBytes,
            Date iconPropLastModified, String blueprintId, String arguments) {
        ShortcutInformation shortcutInfo = new ShortcutInformation();
        shortcutInfo.name = name;
        shortcutInfo.description = description;
        shortcutInfo.group = group;
        shortcutInfo.iconBytes = iconBytes;
        shortcutInfo.iconPropLastModified = iconPropLastModified;
        shortcutInfo.blueprintId = blueprintId;
        shortcutInfo.arguments = arguments;
        return shortcutInfo;
    }

    /**
     * Converts one record into a definition of the given type, carrying over the blueprint id, the
     * arguments and, when present, the overridden location.
     */
    private ShortcutDefinition createDefinition(
            ShortcutInformation shortcutInformation, IProfile profile,
            String profileId, ShortcutType type) {
        ShortcutDefinition shortcutDefinition = new ShortcutDefinition(
                shortcutInformation.name, shortcutInformation.description, profile,
                profileId, shortcutInformation.group,
                shortcutInformation.iconBytes,
                shortcutInformation.iconPropLastModified, type);
        shortcutDefinition.setBlueprintId(shortcutInformation.blueprintId);
        shortcutDefinition.setArguments(shortcutInformation.arguments);
        if (shortcutInformation.overriddenShortcutLocation != null)
            shortcutDefinition.setOverriddenShortcutLocation(
                    shortcutInformation.overriddenShortcutLocation);

        // When the record has icon bytes, they are written to disk and the file is attached. An
        // IOException is logged at SEVERE and the definition is returned without the icon file.
        byte[] iconBytes = shortcutDefinition.getIconBytes();
        if (iconBytes != null) {
            try {
                File file = createIcon(iconBytes, profile);
                shortcutDefinition.setBrandedIconFile(file);
            } catch (IOException ex) {
                InstallLog.sequence().log(Level.SEVERE,
                        "An error occured while creating the shortcut icon", ex);
            }
        }
        return shortcutDefinition;
    }

    // Writes the icon into the shortcuts directory, named by its checksum
    // and with the extension used by the current platform.
    private File createIcon(byte[] iconBytes, IProfile profile)
            throws IOException {
        File file = null;

        FileOutputStream fos = null;

        // The extension follows the running OS: .ico on Windows, .xpm on Linux, and .icns in every
        // other case, including macOS and any OS for which getPlatformString returns null.
        String NAME = null;
        if (iconBytes != null && "windows".equals(getPlatformString())) {
            NAME = getIconChecksum(iconBytes) + ".ico";
        } else {
            if (iconBytes != null && "linux".equals(getPlatformString())) {
                NAME = getIconChecksum(iconBytes) + ".xpm";
            } else
                NAME = getIconChecksum(iconBytes) + ".icns";
        }

        // The name comes from the checksum and length, so within one install folder identical icon
        // bytes map to the same file, which FileOutputStream truncates and rewrites on each call.
        file = new File(getShortcutsDirectory(profile), NAME);

        fos = new FileOutputStream(file);
        // The finally block closes the stream even when write fails; the IOException then
        // propagates to the caller, which logs it.
        try {
            fos.write(iconBytes);
        } finally {
            fos.close();
        }

        return file;
    }

    /**
     * Combines the CRC32 of the bytes with their length, so a 2048-byte icon yields a name of the
     * form <crc>-2048. Two different icons share a file only if both the checksum and the length
     * match.
     */
    private String getIconChecksum(byte[] iconBytes) {
        CRC32 crc = new CRC32();
        crc.update(iconBytes);
        return crc.getValue() + "-" + iconBytes.length;
    }

    /**
     * Resolves to <install folder>/configuration/com.privavik.pulse.installer.shortcuts and
     * creates the directory on first use.
     */
    private File getShortcutsDirectory(IProfile profile) {
        // Relies on the profile's install folder property; new File throws NullPointerException if
        // that property is absent.
        File eclipseDir = getInstallDir(profile);

        File configDir = new File(eclipseDir, "configuration");
        File shortcutsDir = new File(configDir, SHORTCUTS_DIR);
        // mkdirs also creates the configuration folder if it is missing.
        if (!shortcutsDir.exists())
            shortcutsDir.mkdirs();

        return shortcutsDir;
    }

    private File getInstallDir(IProfile profile) {
        return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
    }

    /**
     * Maps the Eclipse OS constant to the short names that createIcon compares against. Any other
     * OS yields null, which createIcon handles the same way as macOS.
     */
    private String getPlatformString() {
        String originalPlatform = Platform.getOS();
        if (originalPlatform.equals(Platform.OS_WIN32))
            return "windows";
        else if (originalPlatform.equals(Platform.OS_MACOSX))
            return "macosx";
        else if (originalPlatform.equals(Platform.OS_LINUX))
            return "linux";

        return null;
    }

    @Override
    public boolean isShortcutUpdatingEnabled() {
        // Defaults to true when setShortcutUpdatingEnabled has never been called.
        Boolean result = (Boolean)data.getData(ENABLED);
        if (result == null)
            return true;
        return result;
    }

    @Override
    public void setShortcutUpdatingEnabled(boolean enabled) {
        data.setData(ENABLED, new Boolean(enabled));
    }
}
