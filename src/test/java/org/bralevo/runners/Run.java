package org.bralevo.runners;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A process of the tests (the scheduler stand-in or a runner), its output in a file.
 */
class Run {
	/**
	 * The running JVM's java command, or java on the PATH when the process info lacks it.
	 */
	static final String JAVA = ProcessHandle.current().info().command().orElse("java");
	final Process process;
	final File out;

	Run(File out, List<String> command, String... env) throws Exception {
		this.out = out;
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
		// env holds name, value pairs; a final name without a value is ignored.
		for (int i = 0; i + 1 < env.length; i += 2)
			builder.environment().put(env[i], env[i + 1]);
		process = builder.start();
	}

	/** The stand-in, once it listens. */
	static Run scheduler(File dir, String... args) throws Exception {
		// Runs the source file stubs/Scheduler.java directly, with paths relative to the working
		// directory.
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", "target/classes", "stubs/Scheduler.java"));
		command.addAll(Arrays.asList(args));
		Run run = new Run(new File(dir, "scheduler.out"), command);
		// Polls every 100 ms for up to 300 tries, about 30 seconds, then fails the test if
		// "listening" never appeared.
		for (int i = 0; i < 300 && !run.output().contains("listening"); i++)
			Thread.sleep(100);
		assertTrue(run.output(), run.output().contains("listening"));
		return run;
	}

	/** A runner: java [options] -cp target/classes:target/lib/* runner args. */
	static Run runner(File dir, List<String> options, String runner, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(options);
		command.addAll(List.of("-cp", "target/classes:target/lib/*", "org.bralevo.runners." + runner));
		command.addAll(Arrays.asList(args));
		// These variables let Open MPI run when the tests run as root.
		return new Run(new File(dir, runner + ".out"), command, "OMPI_ALLOW_RUN_AS_ROOT", "1",
				"OMPI_ALLOW_RUN_AS_ROOT_CONFIRM", "1");
	}

	String output() throws Exception {
		return Files.readString(out.toPath());
	}

	/** The exit code, after at most 3 minutes. */
	int exit() throws Exception {
		// A process still alive after 3 minutes fails the test with its output so far; it is not
		// killed here.
		assertTrue("still running: " + output(), process.waitFor(3, TimeUnit.MINUTES));
		return process.exitValue();
	}

	static void stop(Run... runs) {
		for (Run run : runs)
			if (run != null)
				run.process.destroyForcibly();
	}
}
