/*
 * Maps request paths to files under the configured data directory for a package runtime update
 * site. Paths starting with "/v" go to handleAuxiliary. It looks first in the shared
 * runtime-auxiliary site for the versioned pack, then in that pack's own update site. Other paths
 * are served from core/sites/package-runtime. Null is returned whenever no regular file matches.
 */
package com.privavik.pulse.server.delivery.ws.download;

import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PackageRuntimeSiteServlet extends FileRetrieveServlet {

    private static final long serialVersionUID = -6534147540670717168L;

    @Override
    protected File getFileForRequest(HttpServletRequest request) {
        String path = request.getPathInfo();
        // Requires at least one character after the leading slash, so "/" alone is rejected.
        if (path == null || path.length() < 2) {
            return null;
        }
        String dataDirPath = System.getProperty("com.privavik.pulse.server.delivery.data.dir");

        if (dataDirPath == null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
            return null;
        }

        // Reject path traversal attempts
        if (path.contains("..")) {
            return null;
        }

        // Any path beginning with "/v" takes this route, and the "v" stays part of the package id
        // parsed below.
        if (path.startsWith("/v")) {
            return handleAuxiliary(path, dataDirPath);
        }

        // Serve files from the package-runtime site directory
        File runtimeDir = new File(dataDirPath, "core/sites/package-runtime");
        File fileToServe = new File(runtimeDir, path);

        if (fileToServe.exists() && fileToServe.isFile()) {
            return fileToServe;
        }

        return null;
    }

    /**
     * Expects "/{packageId}-{version}/rest". For "/vpack-1.2/plugins/a.jar", nextSlash is 10,
     * versionedPack is "vpack-1.2", packageId is "vpack" and version is "-1.2". A path without a
     * second slash or without a dash yields null.
     */
    protected File handleAuxiliary(String path, String dataDirPath) {
        // The first path segment is the pack id followed by "-" and its version
        int nextSlash = path.indexOf('/', 1);
        if (nextSlash == -1) return null;

        String versionedPack = path.substring(1, nextSlash);
        // The last dash is used so ids may contain dashes: "vmy-pack-2.0" splits into "vmy-pack"
        // and "-2.0".
        int lastDash = versionedPack.lastIndexOf('-');
        if (lastDash == -1) return null;

        String packageId = versionedPack.substring(0, lastDash);
        String version = versionedPack.substring(lastDash); // includes the leading dash

        // First try the site path: core/sites/runtime-auxiliary/{packageId}{version}
        File siteDir = new File(dataDirPath, "core/sites/runtime-auxiliary/" + packageId + version);
        if (siteDir.isDirectory()) {
            if (path.endsWith("content.jar")) {
                // content.jar is resolved from the full request path, for example
                // runtime-auxiliary/vpack-1.2/content.jar.
                File contentJar = new File(dataDirPath, "core/sites/runtime-auxiliary" + path);
                if (contentJar.exists() && contentJar.isFile()) {
                    return contentJar;
                }
                return null;
            }

            String artifactPath = path.substring(nextSlash);
            // Other artifacts come from the shared artifacts folder, keyed by the path after the
            // first segment. For example, "/plugins/a.jar" maps to
            // runtime-auxiliary/artifacts/plugins/a.jar.
            File artifactFile = new File(dataDirPath, "core/sites/runtime-auxiliary/artifacts" + artifactPath);
            if (artifactFile.exists() && artifactFile.isFile()) {
                return artifactFile;
            }
            return null;
        }

        // Otherwise use the update site of the pack in packs/
        siteDir = new File(dataDirPath, "packs/eclipse-discovery/" + packageId + "/updatesite/runtime" + version);
        if (!siteDir.isDirectory()) {
            return null;
        }

        // Handle content.jar directly
        if (path.endsWith("content.jar")) {
            // Any path ending in content.jar returns the one in the runtime directory, whatever
            // its middle segments.
            File contentJar = new File(siteDir, "content.jar");
            if (contentJar.isFile()) {
                return contentJar;
            }
            return null;
        }

        // Artifacts are resolved against the parent of the runtime directory
        int secondSlash = path.indexOf('/', 1);
        if (secondSlash > 0) {
            String artifactPath = path.substring(secondSlash);

            // The parent is the updatesite folder, so "/plugins/a.jar" maps to
            // packs/eclipse-discovery/vpack/updatesite/plugins/a.jar.
            File artifactFile = new File(siteDir.getParentFile(), artifactPath);
            if (artifactFile.isFile()) {
                return artifactFile;
            }
        }

        return null;
    }

}
