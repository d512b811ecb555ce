package com.privavik.intellij.runtime.net;

/**
 * Immutable once constructed.
 */
public class EnforcementRule {

	private boolean mandatory;
	private int daysLeft;
	private boolean unrestricted;
	private boolean overridenBySnapshots;

	/**
	 * Note the argument order: unrestricted comes before daysLeft. This constructor always sets
	 * overridenBySnapshots to false. Only code in this package can set it to true.
	 */
	public EnforcementRule(boolean mandatory, boolean unrestricted, int daysLeft){
		this(mandatory, unrestricted, daysLeft, false);
	}
	
	EnforcementRule( boolean mandatory, boolean unrestricted, int daysLeft, boolean overridenBySnapshots ) {
		this.mandatory = mandatory;
		this.daysLeft = daysLeft;
		this.unrestricted = unrestricted;
		this.overridenBySnapshots = overridenBySnapshots;
	}

	/**
	 * Returns whether this rule is mandatory or not.
	 * 
	 * @return true if mandatory, false otherwise
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Returns the number of days left for this rule.
	 * 
	 * @return the number of days left
	 */
	public int getDaysLeft() {
		return daysLeft;
	}

	/**
	 * Returns whether this rule is unrestricted or not.
	 * 
	 * @return true if it is unrestricted, false otherwise
	 */
	public boolean isUnrestricted() {
		return unrestricted;
	}

	public boolean isOverridenBySnapshots() {
		return overridenBySnapshots;
	}
}
