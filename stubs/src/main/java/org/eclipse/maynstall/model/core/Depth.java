// Stand-in for the Maynstall model library's Depth (org.eclipse.maynstall.model.core), which no
// registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core;

/**
 * How much of an object the server loads: Custom loads only the attributes a CriteriaDepth names.
 */
public enum Depth {
    Custom
}
