/*
 * Holds the state every category wrapper shares: a compiled match pattern, a total size that
 * starts at zero, and a set of labels kept in natural string order. The getters hand back the live
 * field and set, not copies.
 */
package com.privavik.pulse.installer.module.ui.download;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class AbstractCategoryWrapper implements ICategoryWrapper {

    protected Pattern pattern;
    protected long totalSize;
    protected SortedSet<String> labels;

    public AbstractCategoryWrapper(String matchingRegex) {
        super();
        this.totalSize = 0;
        // An invalid regular expression fails here with PatternSyntaxException, before any field
        // after it is set.
        this.pattern = Pattern.compile(matchingRegex);
        this.labels = new TreeSet<String>();
    }
    
    public long getTotalSize() {
        return totalSize;
    }

    public SortedSet<String> getLabels() {
        return labels;
    }
}
