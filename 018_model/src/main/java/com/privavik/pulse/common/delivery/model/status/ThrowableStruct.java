/*
 * Transmittable form of a Throwable chain. marshal copies the message, class name, cause and stack
 * frames into public fields, and unmarshal rebuilds a DeliveryThrowable from them. Both directions
 * follow the cause chain by recursion, so a null cause ends it.
 */
package com.privavik.pulse.common.delivery.model.status;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class ThrowableStruct {
	@XmlAttribute
	public String message;

	@XmlAttribute
	public String originalClass;

	public ThrowableStruct causedBy;

	public List<StackTraceElementStruct> stack;

	/**
	 * The rebuilt stack holds the remote frames, then a marker frame, then the local frames from
	 * the first DeliveryWebServiceClient frame downward.
	 */
	public static Throwable unmarshal(ThrowableStruct exc) {
		if (exc == null)
			return null;
		DeliveryThrowable result = new DeliveryThrowable(exc.originalClass,
				exc.message, unmarshal(exc.causedBy));
		List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
		// exc.stack may be null when no frames were sent.
		for (StackTraceElementStruct s : exc.stack != null ? exc.stack
				: new ArrayList<StackTraceElementStruct>()) {
			stackTrace.add(StackTraceElementStruct.unmarshal(s));
		}
		stackTrace
				.add(new StackTraceElement("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-",
						"(remote-call)", null, -1));

		// create own exception, trim the stack trace and append it to
		// represent
		// the client stack trace
		Exception clientCall = new Exception();
		clientCall.fillInStackTrace();
		StackTraceElement[] clientStack = clientCall.getStackTrace();
		boolean append = false;
		// Starts at 1 to skip this unmarshal frame. Once the client class appears, every later
		// frame is kept; if it never appears, no local frames are added.
		for (int i = 1; i < clientStack.length; i++) {
			if (!append
					&& "com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient"
							.equals(clientStack[i].getClassName())) {
				append = true;
			}
			if (append) {
				stackTrace.add(clientStack[i]);
			}
		}

		result.setStackTrace(stackTrace
				.toArray(new StackTraceElement[stackTrace.size()]));
		return result;
	}

	public static ThrowableStruct marshal(Throwable exc) {
		if (exc == null)
			return null;
		ThrowableStruct struct = new ThrowableStruct();
		struct.message = exc.getMessage();
		struct.originalClass = exc.getClass().getName();
		struct.causedBy = marshal(exc.getCause());
		struct.stack = new ArrayList<StackTraceElementStruct>();
		StackTraceElement[] st = exc.getStackTrace();
		// Copies frames until the first HttpServlet frame, which is dropped together with
		// everything below it; when no such frame exists, the whole stack is kept.
		for (StackTraceElement se : st) {
			if ("javax.servlet.http.HttpServlet".equals(se.getClassName())) {
				break;
			}
			struct.stack.add(StackTraceElementStruct.marshal(se));
		}
		return struct;
	}
}
