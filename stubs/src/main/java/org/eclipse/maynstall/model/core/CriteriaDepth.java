// Stand-in for the Maynstall model library's CriteriaDepth (org.eclipse.maynstall.model.core), which
// no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A depth and the attributes to load with it.
 */
public class CriteriaDepth {

    private final Depth depth;
    private final List<String> attributes = new ArrayList<String>();

    public CriteriaDepth(Depth depth) {
        this.depth = depth;
    }

    public void addAttribute(String name) {
        attributes.add(name);
    }

    Depth getDepth() {
        return depth;
    }

    List<String> getAttributes() {
        return attributes;
    }
}
