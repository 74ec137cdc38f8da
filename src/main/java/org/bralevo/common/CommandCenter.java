/*
 * Sends one text message to the scheduler for each call. Each message opens a new socket to the
 * job's remote address, writes the text as UTF-8 and closes the socket. A failure to connect or
 * write is logged and rethrown as KRuntimeException.
 */
package org.bralevo.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.bralevo.internals.Globals;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

/**
 * Sends the runner's messages to the scheduler, one TCP connection a message:
 * CMD#jobNo:componentNo:tryCount#payload
 */
public class CommandCenter {
	public static void send(JobRunnerInfo job, int componentNo, Globals.KOALA_CMDS cmd) {
		// For job 7, component 2 and try count 3, JOB_DONE gives JOB_DONE#7:2:3; only JOB_NEW adds
		// #localPort!flexible!description, e.g. JOB_NEW#7:0:0#5000!false!&(...).
		String msg = cmd + "#" + job.getJobNo() + ":" + componentNo + ":" + job.getJobTryCount();
		if (cmd == Globals.KOALA_CMDS.JOB_NEW)
			msg += "#" + job.getLocalPort() + "!" + job.isFlexible() + "!" + job.getJDS();
		KLogger.debug("Sending: " + msg);
		try (Socket socket = new Socket(job.getRemoteInetAddr().getAddress(), job.getRemoteInetAddr().getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(msg.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			KLogger.error("Runner - Cannot reach the scheduler at " + job.getRemoteInetAddr() + ": " + e.getMessage());
			throw new KRuntimeException(e);
		}
	}
}
