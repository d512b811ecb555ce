/*
 * Holds the outcome of checking for other lock holders. OK_RESULT means no other holder was found.
 * The public constructor records a failure with a message, lock type and start time in
 * milliseconds.
 */
package com.privavik.intellij.runtime;

public class OnlyLockResult {
	public static final OnlyLockResult OK_RESULT = new OnlyLockResult();

	private final String message;
	private final int lockType;
	private final long when;
	private boolean ok;

	private OnlyLockResult() {
		this.message = null;
		this.lockType = 0;
		// A type of 0 and a time of -1 stand for no data; the same values mark a lock reason that
		// could not be parsed.
		this.when = -1;
		this.ok = true;
	}

	public OnlyLockResult(String message, int lockType, long when) {
		this.message = message;
		this.lockType = lockType;
		this.when = when;
		this.ok = false;
	}

	public boolean isOK() {
		return ok;
	}

	public String getMessage() {
		return message;
	}

	public int getLockType() {
		return lockType;
	}

	public long getWhen() {
		return when;
	}
}
