/*
 * Entry point of the Open MPI runner. main passes a new instance to Start.run, which parses
 * options and then starts the listener thread. parseParameters sets np, myri and the job's
 * flexible flag before reading the description file. submitComponent returns 0 at once.
 */
package org.bralevo.runners;

import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.runnersFramework.ApplicationType;
import org.bralevo.runnersFramework.DRMAARunners;

/**
 * Runs an Open MPI job through the sites' resource managers, which start the reservation and
 * report its port, nodes and status through the scheduler.
 */
@ApplicationType(type = Globals.JobType.OMPI)
public class OMPIRunner extends DRMAARunners {

	public static void main(String[] args) {
		Start.run(new OMPIRunner(), args);
	}

	@Override
	public void parseParameters(String[] args) {
		String file = null;
		// Flags come in any order, and -f and -np take the next argument only when one exists. For
		// example, "-np 4 -tcp -f job.rsl" sets np to 4, myri to false and file to job.rsl. A
		// non-numeric -np value throws NumberFormatException.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f") && i + 1 < args.length)
				file = args[++i];
			else if (args[i].equals("-np") && i + 1 < args.length)
				np = Integer.parseInt(args[++i]);
			else if (args[i].equals("-tcp"))
				myri = false;
			else if (args[i].equals("-flex"))
				job.setFlexible(true);
		}
		// Read after every flag is parsed, so a missing or unreadable file exits 2 before the
		// listener thread starts.
		job.setJDS(Start.readJobDescription(job, file,
				"usage: OMPIRunner -f <job description file> [-np <processes per node>] [-tcp] [-flex]"));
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

	@Override
	public int submitComponent(JCompRunnerInfo component) {
		return 0;
	}
}
