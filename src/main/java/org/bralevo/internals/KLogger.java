/*
 * Logs time-stamped lines at three levels. Each line goes to stdout or stderr and, once init has
 * opened it, is appended to the module's log file. Before init, debug is off and nothing reaches
 * the file. log is synchronized so lines from several threads do not interleave.
 */
package org.bralevo.internals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Writes time-stamped lines to the console and to KOALA_DIR/log/<module>.log.
 */
public class KLogger {
	private static boolean verbose = false;
	private static PrintWriter logFile = null;

	public void init(Globals.Module module, Globals.Lang lang) throws IOException {
		// A missing settings file or VERBOSE key makes init throw KRuntimeException; any value but
		// true, in any case, leaves debug off.
		verbose = Boolean.parseBoolean(Utils.readConfigFile("VERBOSE", module));
		String dir = Globals.KOALA_DIR + "/log";
		new File(dir).mkdirs();
		// Append mode with autoflush: earlier runs' lines are kept and each println reaches the
		// file at once.
		logFile = new PrintWriter(new FileWriter(dir + "/" + module.name().toLowerCase() + ".log", true), true);
	}

	public static boolean isVerbose() {
		return verbose;
	}

	private static synchronized void log(PrintStream console, String level, String msg) {
		String line = LocalDateTime.now() + " " + level + " " + msg;
		console.println(line);
		if (logFile != null)
			logFile.println(line);
	}

	public static void error(String msg) { log(System.err, "ERROR", msg); }
	public static void info(String msg) { log(System.out, "INFO", msg); }
	public static void debug(String msg) { if (verbose) log(System.out, "DEBUG", msg); }
}
