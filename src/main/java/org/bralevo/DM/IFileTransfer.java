package org.bralevo.DM;

/**
 * A file transfer protocol. Implementations have a public no-argument constructor.
 */
public interface IFileTransfer {
	/** Copies urlFrom to urlTo; 0 when the file arrived. */
	int put(String urlFrom, String urlTo) throws Exception;
}
