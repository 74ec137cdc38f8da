/*
 * Entry point of the GRAM runner. main hands a new instance to Start.run, which parses arguments
 * and then starts the listener thread. Only the job description file is read here, and the pre and
 * post phases just pass or log.
 */
package org.bralevo.runners;

import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.runnersFramework.GlobusRunners;

/**
 * Runs a job through GRAM, its output sent back over GASS.
 */
public class GlobusRunner extends GlobusRunners {

	public static void main(String[] args) {
		Start.run(new GlobusRunner(), args);
	}

	@Override
	public void parseParameters(String[] args) {
		String file = null;
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("-f"))
				file = args[++i];
		job.setJDS(Start.readJobDescription(job, file, "usage: GlobusRunner -f <job description file>"));
	}

	@Override
	public boolean prePhase() {
		return true;
	}

	@Override
	public void postPhase(boolean success) {
		KLogger.info("Runner - Job " + job.getJobNo() + (success ? " succeeded" : " failed"));
	}

	@Override
	public void precondSubmit(JCompRunnerInfo component) {
		KLogger.info("Runner - Component " + component.getComponentNo() + " is ready on " + component.getExecSite());
	}
}
