package com.privavik.pulse.tools.installer.model;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Everything one call of BuildInstaller.buildInstallerInProcess reports: the base result for what
 * is done once, one BuildResult per target and operating system, and the verification when it was
 * asked for (null otherwise).
 */
public class InstallerBuildResult {

	private final BaseResult baseResults = new BaseResult();
	private final List<BuildResult> buildResults = new ArrayList<BuildResult>();
	private VerifyResult verifyResult;
	private boolean reportInfos = true;

	public BaseResult getBaseResults() {
		return baseResults;
	}

	public List<BuildResult> getBuildResults() {
		return buildResults;
	}

	public VerifyResult getVerifyResult() {
		return verifyResult;
	}

	public void setVerifyResult(VerifyResult verifyResult) {
		this.verifyResult = verifyResult;
	}

	/**
	 * Whether displayResult lists the INFO entries too; it does by default.
	 */
	public void setReportInfos(boolean reportInfos) {
		this.reportInfos = reportInfos;
	}

	/**
	 * Writes a text report: the base result, each target's result with the files it wrote, and
	 * the verification, each followed by the entries that explain it.
	 */
	public void displayResult(PrintWriter writer) {
		writer.println("Installer build: " + severity(baseResults));
		display(writer, baseResults, "  ");
		for (BuildResult result : buildResults) {
			writer.println("Target " + result.getTargetName() + " (" + result.getTargetOS() + "): "
					+ severity(result.getResult()));
			display(writer, result.getResult(), "  ");
			for (Object output : result.getOutputs()) {
				writer.println("  wrote " + output);
			}
		}
		if (verifyResult != null) {
			writer.println("Verification: " + severity(verifyResult.getResult()));
			display(writer, verifyResult.getResult(), "  ");
		}
		writer.flush();
	}

	private void display(PrintWriter writer, IStatus status, String indent) {
		for (IStatus child : status.getChildren()) {
			if (child.getSeverity() == IStatus.INFO && !reportInfos) {
				continue;
			}
			writer.println(indent + severity(child) + ": " + child.getMessage());
			if (child.getException() != null) {
				writer.println(indent + "  " + child.getException());
			}
			display(writer, child, indent + "  ");
		}
	}

	private static String severity(IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.OK:
			return "OK";
		case IStatus.INFO:
			return "INFO";
		case IStatus.WARNING:
			return "WARNING";
		case IStatus.CANCEL:
			return "CANCEL";
		default:
			return "ERROR";
		}
	}
}
