/*
 * Plain public-field copy of a StackTraceElement, so a frame can be sent as data and rebuilt.
 */
package com.privavik.pulse.common.delivery.model.status;

public class StackTraceElementStruct {
	public String declaringClass;
	public String methodName;
	public String fileName;
	public int lineNumber;

	public static StackTraceElementStruct marshal(StackTraceElement ste) {
		StackTraceElementStruct s = new StackTraceElementStruct();
		s.declaringClass = ste.getClassName();
		s.fileName = ste.getFileName();
		s.lineNumber = ste.getLineNumber();
		s.methodName = ste.getMethodName();
		return s;
	}

	/**
	 * The StackTraceElement constructor throws NullPointerException when the class or method name
	 * is null.
	 */
	public static StackTraceElement unmarshal(StackTraceElementStruct ste) {
		return new StackTraceElement(ste.declaringClass, ste.methodName,
				ste.fileName, ste.lineNumber);
	}
}
