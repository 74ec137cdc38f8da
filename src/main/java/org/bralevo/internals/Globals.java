/*
 * Holds the base directory and the enums naming modules, job types, component states and scheduler
 * commands. KOALA_DIR is read once, at class load, from the environment variable of that name,
 * else the working directory; the log and etc paths are built under it.
 */
package org.bralevo.internals;

/**
 * Settings and names shared by every part of the runners.
 */
public class Globals {
	public static final String KOALA_DIR = System.getenv("KOALA_DIR") != null ? System.getenv("KOALA_DIR")
			: System.getProperty("user.dir");

	public enum Module {RUNNERS};
	public enum Lang {ENGLISH};
	public enum JobType {RIGID, OMPI};
	public enum Status {COMPONENT_NEW, COMPONENT_PLACED, COMPONENT_FILES_TRANSFER_DONE, COMPONENT_PENDING,
		COMPONENT_DONE, COMPONENT_FAIL};
	/**
	 * The names are sent as text in messages, since CommandCenter writes cmd + "#", so renaming
	 * one changes what is sent.
	 */
	public enum KOALA_CMDS {JOB_NEW, JOB_ID, COMPONENT_PLACED, TRANSFER_FILES, COMPONENT_SUBMIT,
		CLEAR_COMPONENT_RESERVATION, APPLICATION_CALLBACK, REPORTER, JOB_GROW, JOB_SHRINK, JOB_RESTART,
		JOB_ABORT, JOB_DONE};
}
