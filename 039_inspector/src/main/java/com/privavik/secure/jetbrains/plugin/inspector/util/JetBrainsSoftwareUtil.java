/*
 * Converts a dotted version string into an OSGi Version, mapping each dot-separated part's digits
 * to major, minor and micro and its other characters to the qualifier, with fallbacks when the
 * qualifier is rejected.
 */
package com.privavik.secure.jetbrains.plugin.inspector.util;

import java.util.ArrayList;

import org.osgi.framework.Version;

public class JetBrainsSoftwareUtil {

    public static Version convertToOSGiVersion(String inputVersion) {
        String[] splitVersion = inputVersion.split("\\.");
        ArrayList<String> stringParts = new ArrayList<String>();
        ArrayList<String> numberParts = new ArrayList<String>();
        for (String part : splitVersion) {
            // Despite the list names, stringParts collects each part's digits and numberParts its
            // non-digit characters; "2b3" yields "23" and "b".
            String stringPart = part.replaceAll("\\D+", "");
            if (!stringPart.isEmpty()) {
                stringParts.add(stringPart);
            }
            String numberPart = part.replaceAll("[0-9]", "");
            if (!numberPart.isEmpty()) {
                numberParts.add(numberPart);
            }
        }
        int[] version = new int[3];
        // fill up to 3 major, minor and micro versions
        for (int i = 0; i < 3; i++) {
            if (i < stringParts.size()) {
                try {
                    // Digit-only text can still overflow int, which falls back to 0.
                    version[i] = Integer.parseInt(stringParts.get(i));
                } catch (NumberFormatException e) {
                    version[i] = 0;
                }
            } else {
                version[i] = 0;
            }
        }

        StringBuilder qualifier = new StringBuilder();

        // add all non-numerical parts to the qualifier
        if (!numberParts.isEmpty()) {
            for (int i = 0; i < numberParts.size(); i++) {
                // Example: "2023.1.2.EAP" gives qualifier "EAP" and version 2023.1.2.EAP.
                qualifier.append(numberParts.get(i));
                if (i < numberParts.size() - 1) {
                    qualifier.append("-");
                }
            }
        }
        // add all numerical parts beyond 3 major, minor and micro versions
        if (stringParts.size() > 3) {
            for (int i = 3; i < stringParts.size(); i++) {
                // Extra digits follow the non-digit text with no separator, so "1.2.3.4.x" gives
                // qualifier "x4".
                qualifier.append(stringParts.get(i));
                if (i < stringParts.size() - 1) {
                    qualifier.append("-");
                }
            }
        }
        try {
            return new Version(version[0], version[1], version[2], qualifier.toString());
        } catch (Exception e) {
            try {
                // Reached when Version rejects the qualifier, such as one containing a space; the
                // qualifier is dropped.
                return new Version(version[0], version[1], version[2]);
            } catch (Exception e2) {
                return new Version(0, 0, 1);
            }
        }
    }

}
