/*
 * Maps work counted from 0 to max onto a fixed scaled range and passes each rise in the scaled
 * value to updateWorked, which a root monitor must override and a child forwards to its parent's
 * worked. start must be called before worked.
 */
package com.privavik.pulse.tools.delivery.webinstall;

/**
 * A simple progress monitor that scales the work done onto a fixed number of
 * units and reports each increment to its parent, or to a subclass overriding
 * updateWorked.
 */
public class ProgressMonitor {
	protected int total;
	protected int totalScaled;
	protected int max;
	protected int maxScaled;
	protected ProgressMonitor parent;

	protected ProgressMonitor(int workTotal) {
		this(null, workTotal);
	}

	private ProgressMonitor(ProgressMonitor parent, int maxScaled) {
		this.parent = parent;
		this.max = 0;
		this.maxScaled = maxScaled;
		this.total = 0;
		this.totalScaled = 0;
	}

	public void worked(int amount) {
		if (max <= 0) {
			throw new IllegalStateException(
					"start(int) must be set before calling worked(int)");
		}
		total += amount;
		if (total > max) {
			total = max;
		}
		updateProgress();
	}

	public void done() {
		total = max;
		updateProgress();
	}

	private void updateProgress() {
		int updatedScaledWork;
		if (total == max) {
			updatedScaledWork = maxScaled;
		} else {
			// With maxScaled 100 and max 3, worked(1) three times reports 33, 33, then 34, the
			// last through the exact branch above.
			updatedScaledWork = (int) (((long) maxScaled * total) / max);
			if (updatedScaledWork >= maxScaled) {
				updatedScaledWork = maxScaled - 1;
			}
		}
		// Scaled progress only moves forward, so zero or repeated work reports nothing.
		if (updatedScaledWork > totalScaled) {
			int advance = updatedScaledWork - totalScaled;
			totalScaled = updatedScaledWork;
			updateWorked(totalScaled, advance);
		}
	}

	public void start(int max) {
		this.max = max;
	}

	protected void updateWorked(int total, int increment) {
		if (parent == null) {
			throw new IllegalStateException("Subclass should have overwritten updateWorked(int)");
		} else {
			parent.worked(increment);
		}
	}

	public ProgressMonitor newChild(int childWorkAmount) {
		// The child's scaled range is in this monitor's units, so finishing the child advances
		// this one by childWorkAmount.
		if (childWorkAmount + total > max) {
			throw new IllegalStateException("Child progress monitor would use more work (" + childWorkAmount + "} than remains " + (max - total));
		}
		
		return new ProgressMonitor(this, childWorkAmount);
	}
}
