/*
 * An Ant task that promotes every package the server reports as promotable under the given
 * filters, then watches server alerts to decide each outcome. execute requires a comment and a
 * login, fetches the package set through findImpactedPackages, and promotes packages one at a
 * time. Failures are collected in a map keyed by package rather than stopping the loop. promote
 * retries the request and, when the server says it will send a promote event, waits on the shared
 * ActiveEvents tracker, started by the login task, first for a start alert and then for a finish
 * alert. At the end every failure is printed with its nested statuses and the build fails with the
 * count.
 */
package com.privavik.delivery.anttasks;

import com.privavik.delivery.anttasks.internal.ActiveEvents;
import com.privavik.delivery.anttasks.internal.ActiveEvents.AlertState;
import com.privavik.delivery.anttasks.internal.ActiveEvents.PackagePromotionMatcher;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse.MatchingPackage;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageResponse;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SDCPromotePackageTask extends Task {

	/**
	 * Comma-separated filter lists; split turns an unset or blank value into null.
	 */
	private String packs, packages, deliveryGroups, libraries;

	private String comment;

	private boolean scheduleBuild = false;

	public void setPacks(String s) {
		this.packs = s;
	}

	public void setPackages(String s) {
		this.packages = s;
	}

	/**
	 * Ant derives attribute names from setter names, so these attributes are written
	 * deliverygroups and schedulebuild.
	 */
	public void setDeliverygroups(String s) {
		this.deliveryGroups = s;
	}

	public void setLibraries(String s) {
		this.libraries = s;
	}

	public void setSchedulebuild(boolean scheduleBuild) {
		this.scheduleBuild = scheduleBuild;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public void execute() throws BuildException {
		
		// The comment is checked before the login, so a missing comment fails even without a
		// session.
		if (comment == null) {
			throw new BuildException("A comment must be provided");
		}
		
		if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
			System.out.println();
			System.out
					.println("You must use the SDCLoginTask prior to using this task");
			System.out.println();
			throw new BuildException("Login is required");
		}

		SortedSet<MatchingPackage> promotable = findImpactedPackages();

		// A TreeMap orders its keys by MatchingPackage's natural ordering, so failures are
		// reported in the same order as the promotable set.
		Map<MatchingPackage, IStatus> failures = new TreeMap<MatchingPackage, IStatus>();

		for (MatchingPackage pack : promotable) {
			try {
				// promote records expected failures in the map itself; this catch adds anything
				// thrown, such as the error from the last retry, so one bad package does not stop
				// the rest.
				promote(pack, failures);
			} catch (Throwable e) {
				failures.put(pack, new Status(IStatus.ERROR,
						"com.privavik.pulse.client.delivery.ws",
						"Low-level error promoting " + pack, e));
			}
		}

		if (!failures.isEmpty()) {
			System.err.println("Unable to promote " + failures.size()
					+ " packages:");
			for (Map.Entry<MatchingPackage, IStatus> entry : failures
					.entrySet()) {
				System.err.println();
				System.err.println("unable to promote [" + entry.getKey()
						+ "] -------");
				// Indent 1 nests the status under its header line.
				dump(entry.getValue(), 1);
				System.err.println("------ end of [" + entry.getKey() + "]");
			}
			throw new BuildException("Failed to promote " + failures.size()
					+ " packages");
		}
	}

	private void promote(MatchingPackage pack,
			Map<MatchingPackage, IStatus> failures) throws Exception {
		System.out.println("Promoting package " + pack + "...");
		// Set up on the shared tracker before the request is sent, ahead of the alert waits below.
		ActiveEvents.getInstance().listenForRecentFinishes();
		// Starting at 5 and rethrowing when retry is 1 allows at most 5 attempts, with four
		// 15-second pauses, about 60 seconds in total. A non-OK status is not retried; it is
		// recorded once.
		for (int retry = 5;; retry--) {
			try {
				APIPromotePackageRequest request = new APIPromotePackageRequest();
				request.setGuid(pack.getGuid());
				request.setMatchId(pack.getMatchId());
				request.setScheduleForBuild(scheduleBuild);
				request.setPromoteMessage(this.comment);
				APIPromotePackageResponse response = DeliveryWebServiceClient
						.getInstance().invoke(request);
				if (!response.getStatus().isOK()) {
					System.err.println("Unable to promote " + pack + ": "
							+ response.getStatus().getMessage());
					failures.put(pack, response.getStatus());
					return;
				}
				// When the server will not send an event, the OK response is taken as the final
				// result.
				if (!response.isWillSendPromoteEvent()) {
					System.out.println("Successfully promoted " + pack);
					return;
				}
				// Leaves the retry loop only when an event is expected, which leads into the alert
				// waits.
				break;
			} catch (Exception e) {
				if (retry == 1)
					throw e;
				System.out.println("Unable to send promote request; will retry: " + e);
				Thread.sleep(15 * 1000);
			}
		}

		Alert promoteStarted;
		try {
			System.out.println("Looking for promotion start notification...");
			// The first wait accepts an alert in any state for this package's guid, for up to
			// 60,000 ms.
			promoteStarted = ActiveEvents
					.getInstance()
					.waitForAlert(
							new PackagePromotionMatcher(pack.getGuid(), AlertState.ANY),
							/* 1 minute */60 * 1000);
		} catch (TimeoutException e) {
			System.err
					.println("Did not find promotion start notification in 60 seconds; giving up");
			failures.put(pack, new Status(IStatus.ERROR,
					"com.privavik.pulse.client.delivery.ws",
					"Did not find promotion start event in 60 seconds for "
							+ pack, e));
			return;
		}

		Alert promoteFinished;
		// An active alert leads to a wait of up to 600,000 ms for a FINISHED alert; an inactive
		// one is used directly as the result.
		if (promoteStarted.isActive()) {
			try {
				System.out.println("Waiting for promotion completion event...");
				promoteFinished = ActiveEvents
						.getInstance()
						.waitForAlert(
								new PackagePromotionMatcher(pack.getGuid(),
										AlertState.FINISHED),
								/* 10 minute */10 * 60 * 1000);
			} catch (TimeoutException e) {
				System.err
						.println("Did not find promotion start notification in 10 minutes; giving up");
				failures.put(
						pack,
						new Status(
								IStatus.ERROR,
								"com.privavik.pulse.client.delivery.ws",
								"Did not find promotion completion event in 10 minutes for "
										+ pack, e));
				return;
			}
		} else {
			promoteFinished = promoteStarted;
			System.out.println("Promotion already finished, checking result...");
		}
		System.out.println("Validating result of promotion...");

		// An OK or INFO severity counts as success; warning, error and cancel severities are
		// recorded as failures.
		if (promoteFinished.getStatus().isOK()
				|| promoteFinished.getStatus().matches(IStatus.INFO)) {
			System.out.println("Successfully promoted " + pack);
			if (scheduleBuild)
				System.out.println("Build will be scheduled to run (if applicable)");
		} else {
			System.err.println("Failure occurred promoting " + pack);
			dump(promoteFinished.getStatus(), 0);
			failures.put(pack, promoteFinished.getStatus());
		}
	}

	/**
	 * Asks the server for packages in the PROMOTABLE state matching all four filters and returns
	 * the server's sorted set. A non-OK status becomes a BuildException carrying only its message,
	 * while other errors keep their cause.
	 */
	private SortedSet<MatchingPackage> findImpactedPackages() throws BuildException {
		SortedSet<MatchingPackage> promotable;
		try {
			System.out.println("Finding impacted packages...");
			APIPackagesFilter packageFilter = new APIPackagesFilter();
			packageFilter.setDeliveryGroups(split(deliveryGroups));
			packageFilter.setLibraries(split(libraries));
			packageFilter.setPackages(split(packages));
			packageFilter.setPacks(split(packs));
			packageFilter.setState(APIPackagesFilter.PackageState.PROMOTABLE);
			APIFindPackagesRequest request = new APIFindPackagesRequest();
			request.setPackagesFilter(packageFilter);
			APIFindPackagesResponse response = DeliveryWebServiceClient
					.getInstance().invoke(request);
			if (!response.getStatus().isOK()) {
				throw new CoreException(response.getStatus());
			}
			promotable = response.getPackages();
			System.out.println("Found " + promotable.size() + " packages to promote");
		} catch (CoreException e)  {
			System.err.println("Unable to find packages: " + e.getMessage());
			throw new BuildException(e.getMessage());
		} catch (Exception e) {
			throw new BuildException(
					"Could not determine packages to promote: "
							+ e.getMessage(), e);
		}
		return promotable;
	}

	/**
	 * Returns null, not an empty set, for null, blank or comma-only input, e.g. " a, ,b ,a" gives
	 * {a, b} and "," gives null.
	 */
	private SortedSet<String> split(String commaSeparatedString) {
		if (commaSeparatedString == null
				|| commaSeparatedString.trim().length() == 0) {
			return null;
		}
		SortedSet<String> set = new TreeSet<String>();
		String[] values = commaSeparatedString.split(",");
		for (String value : values) {
			value = value.trim();
			if (value.length() > 0) {
				set.add(value);
			}
		}
		return set.isEmpty() ? null : set;
	}

	/**
	 * Prints the message indented two spaces per level, then the exception's stack trace if there
	 * is one, and recurses into the children of a multi-status one level deeper.
	 */
	private void dump(IStatus status, int indent) {
		for (int i = 0; i < indent; i++)
			System.err.print("  ");
		System.err.println(status.getMessage());
		if (status.getException() != null) {
			for (int i = 0; i < indent; i++)
				System.err.print("  ");
			status.getException().printStackTrace();
		}
		if (status.isMultiStatus() && status.getChildren() != null) {
			for (IStatus child : status.getChildren())
				dump(child, indent+1);
		}
	}

}
