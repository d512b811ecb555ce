/*
 * Describes bundled software by a requirement that is loosened at construction and resolved later
 * against any queryable set of installable units. resolveSoftware queries with the loosened
 * requirement and takes one match. From it, it fills a BundledDeliveryPackageVersionSoftware with
 * the unit's localized name or id and its version, plus the type, scope and nested flag given at
 * construction.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;

import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.osgi.framework.Version;

public class LazyP2SoftwareDescription implements ISoftwareDescription {

	/**
	 * Matches each candidate unit that satisfies the stored requirement.
	 */
	public static final class RequirementQuery extends
			MatchQuery<IInstallableUnit> {
		private IRequirement requirement;


		public RequirementQuery(IRequirement requirement) {
			this.requirement = requirement;
		}

		@Override
		public boolean isMatch(IInstallableUnit candidate) {
			if (candidate.satisfies(this.requirement)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private IRequirement looseRequirement;
	private final String referenceId;
	private final String type;
	private boolean nestedBasedOn;

	public LazyP2SoftwareDescription(IRequirement requirement, final String referenceId, final String type, boolean nestedBasedOn) {

		// loose some information from the requirement included by packages and updates
		
		IRequiredCapability capability = (IRequiredCapability) requirement;
		
		// The requirement must be an IRequiredCapability. Only its namespace, name and filter are
		// kept; the empty range accepts any version, and both flags are false.
		looseRequirement = MetadataFactory.createRequirement(
				capability.getNamespace(), 
				capability.getName(), 
				VersionRange.emptyRange, 
				capability.getFilter(), 
				false, 
				false);
		this.referenceId = referenceId;
		this.type = type;
		this.nestedBasedOn = nestedBasedOn;
	}
	
	@Override
	public BundledDeliveryPackageVersionSoftware resolveSoftware(IQueryable<IInstallableUnit> queryable) {

		final Set<IInstallableUnit> resultantSoftwareIU = queryable.query(new RequirementQuery(looseRequirement), new NullProgressMonitor()).toSet();

		if (resultantSoftwareIU.isEmpty()) {
			return null; // component not resolved
		}

		// When several units match, the one taken is whichever the set's iterator yields first.
		IInstallableUnit iu = resultantSoftwareIU.iterator().next();

		// Uses the unit's name in the default locale, falling back to its id when no name is
		// found.
		String title = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME, Locale.getDefault());
		if (title == null) {
			title = iu.getId();
		}

		BundledDeliveryPackageVersionSoftware sw = new BundledDeliveryPackageVersionSoftware();
		sw.setTitle(title);

		// The p2 version passes through its string form to become the OSGi Version the record
		// takes.
		sw.setVersion(new Version(iu.getVersion().toString()));
		sw.setType(type);
		sw.setId(iu.getId());
        // The reference id given at construction becomes the record's scope.
        sw.setScope(referenceId);
        sw.setNestedWithBasedOn(nestedBasedOn);
		return sw;
	}

}
