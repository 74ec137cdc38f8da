package org.bralevo.internals;

/**
 * Thrown when the job has to be placed again by the scheduler.
 */
public class KJobRestartException extends RuntimeException {
	public KJobRestartException() {}
	public KJobRestartException(Throwable cause) { super(cause); }
}
