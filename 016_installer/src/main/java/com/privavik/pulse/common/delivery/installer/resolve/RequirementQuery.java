/*
 * p2 match query that accepts an installable unit only if the unit satisfies the given
 * requirement. If the unit has a filter, that filter must also match the selection-context IU.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

public class RequirementQuery extends MatchQuery<IInstallableUnit> {
    private IRequirement requirement;
    private IInstallableUnit selectionContext;

    public RequirementQuery(IRequirement requirement, IInstallableUnit selectionContext) {
        super();
        this.requirement = requirement;
        this.selectionContext = selectionContext;
    }

    @Override
    public boolean isMatch(IInstallableUnit candidate) {
        if (!candidate.satisfies(requirement)) {
            return false;
        }
        // A unit without a filter is not restricted, so only a filter that is present can reject
        // the candidate.
        if (candidate.getFilter() != null && !candidate.getFilter().isMatch(selectionContext)) {
            return false;
        }
        
        return true;
    }
}
