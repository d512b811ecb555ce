// Stand-in for the Maynstall library's DeploymentDefaults (org.eclipse.maynstall.common.util), which
// no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.common.util;

public class DeploymentDefaults {

    /** The deployment's folder, relative to the user's home (-Dmaynstall.basedir, default ".maynstall"). */
    public static String getBaseDir() {
        return System.getProperty("maynstall.basedir", ".maynstall");
    }
}
