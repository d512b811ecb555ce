package com.privavik.pulse2.client.common.p2;

import java.util.HashSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;

/**
 * The installable units found by queries, gathered in one set.
 */
public class IUCollector extends HashSet<IInstallableUnit> {

	private static final long serialVersionUID = 1L;

	public void addAll(IQueryResult<IInstallableUnit> result) {
		for (IInstallableUnit unit : result)
			add(unit);
	}
}
