package org.bralevo.runners;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevo.internals.Globals;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.runnersFramework.AbstractRunner;
import org.bralevo.runnersFramework.RunnerListener;

/**
 * What the runners' mains share.
 */
final class Start {

	static void run(AbstractRunner runner, String[] args) {
		runner.parseParameters(args);
		new Thread(new RunnerListener(runner)).start();
	}

	/** The text of the job description file; without one, prints usage and exits 2. */
	static String readJobDescription(JobRunnerInfo job, String file, String usage) {
		try {
			if (file != null)
				return Files.readString(Path.of(file));
		} catch (IOException e) {
			System.err.println("Cannot read " + file + ": " + e);
		}
		System.err.println(usage);
		job.setJobStatus(Globals.Status.COMPONENT_FAIL); // the scheduler has no job to abort
		System.exit(2);
		return null;
	}
}
