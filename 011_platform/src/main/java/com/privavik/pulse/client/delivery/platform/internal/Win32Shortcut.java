/*
 * Wraps a Windows shell link (.lnk) loaded through JShellLink as an IShortcut, reading a profile
 * id from the link arguments once, at construction. The link keeps its name without the ".lnk"
 * suffix, so getLinkFile, setName and delete add it back to find the file on disk. After delete
 * the link reference is null.
 */
package com.privavik.pulse.client.delivery.platform.internal;

import com.privavik.pulse.client.delivery.platform.shortcut.IShortcut;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

public class Win32Shortcut implements IShortcut {

    private static final String LNK_EXTENSION = ".lnk";

    private static final String EMPTY_PROFILE_ID = "";

    private String profileId;
    private JShellLink link;

    public Win32Shortcut(String folder, String name) {
        this(loadLink(folder, name));
    }

    private static JShellLink loadLink(String folder, String name) {
        // The check is case-sensitive: "Work.lnk" loads as "Work", while "Work.LNK" is passed on
        // unchanged.
        if (name.endsWith(LNK_EXTENSION)) {
            name = name.substring(0, name.length() - LNK_EXTENSION.length());
        }
        JShellLink link = new JShellLink(folder, name);
        link.load();
        return link;
    }

    public Win32Shortcut(JShellLink link) {
        this.link = link;
        // Read only here, so later changes to the link arguments do not update the profile id.
        profileId = readProfileId();
    }

    public Win32Shortcut(File file) {
        this(file.getParent(), file.getName());
    }

    // The profile id is the last space-separated token of the link arguments.
    private String readProfileId() {
        String arguments = link.getArguments();
        if (arguments == null) {
            return EMPTY_PROFILE_ID;
        } else {
            arguments = arguments.trim();
            // For arguments "-clean abc", the last space is found and "abc" is returned. A single
            // token with no space yields the empty id.
            int idx = arguments.lastIndexOf(' ');
            if (idx > -1) {
                return arguments.substring(idx + 1);
            } else {
                return EMPTY_PROFILE_ID;
            }
        }
    }

    @Override
    public void delete() {
        File shortcutFile = new File(link.getFolder(), link.getName()
                + LNK_EXTENSION);
        shortcutFile.delete();
        profileId = EMPTY_PROFILE_ID;
        link = null;
    }

    @Override
    public String getName() {
        return link.getName();
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public void setName(String name) {
        File oldShortcutFile = new File(link.getFolder(), link.getName()
                + LNK_EXTENSION);
        link.setName(name);
        link.save();
        // Saving writes the file under the new name. The old file is deleted only when its path
        // differs, so renaming to the same name keeps the freshly saved file.
        if (!oldShortcutFile.equals(getLinkFile())) {
            oldShortcutFile.delete();
        }
    }

    public JShellLink getLink() {
        return link;
    }

    @Override
    public void updateShortcutIfApplicable(String oldEclipse,
            String newEclipse) {
        String eclipsePath = link.getPath();
        // The match ignores case, but the cut uses oldEclipse's length. For example, a path ending
        // "ECLIPSE.EXE" with oldEclipse "eclipse.exe" loses 11 characters, then newEclipse is
        // appended.
        if (eclipsePath.toLowerCase().endsWith(oldEclipse.toLowerCase())) {
            link.setPath(eclipsePath.substring(0, eclipsePath.length()
                    - oldEclipse.length())
                    + newEclipse);
            link.save();
        }
    }

    @Override
    public File getLinkFile() {
        return new File(new File(link.getFolder()), link.getName()
                + LNK_EXTENSION);
    }
}
