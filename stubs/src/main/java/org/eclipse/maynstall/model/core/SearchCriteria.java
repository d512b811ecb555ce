// Stand-in for the Maynstall model library's SearchCriteria (org.eclipse.maynstall.model.core), which
// no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core;

/**
 * A search for every object of one model class, loaded at a depth.
 */
public class SearchCriteria {

    private final Class<?> type;
    private CriteriaDepth depth;

    SearchCriteria(Class<?> type) {
        this.type = type;
    }

    public void setDepth(CriteriaDepth depth) {
        this.depth = depth;
    }

    Class<?> getType() {
        return type;
    }

    CriteriaDepth getDepth() {
        return depth;
    }
}
