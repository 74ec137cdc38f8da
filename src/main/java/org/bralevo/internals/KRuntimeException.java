/*
 * Unchecked exception for settings and messaging failures, optionally wrapping the cause.
 */
package org.bralevo.internals;

public class KRuntimeException extends RuntimeException {
	public KRuntimeException() {}
	public KRuntimeException(Throwable cause) { super(cause); }
}
