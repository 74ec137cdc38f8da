package org.bralevo.runners;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OMPIRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the first component has count=1 and stagein; both share executable, arguments,
	 * directory, environment and output paths. The script is run from site, where staging must
	 * place it.
	 */
	private File job(String stagein) throws Exception {
		File wdir = tmp.newFolder("site"), rsl = tmp.newFile("job.rsl");
		String component = "(executable=/bin/sh)(arguments=hello.sh a1)(directory=" + wdir
				+ ")(environment=(GREETING hi)(OTHER x))(stdout=" + tmp.getRoot() + "/out)(stderr=" + tmp.getRoot() + "/err)";
		Files.writeString(rsl.toPath(), "+(&(count=1)(stagein=" + stagein + ")" + component + ")(&" + component + ")");
		return rsl;
	}

	@Test
	public void twoComponentJobCompletes() throws Exception {
		File script = tmp.newFile("hello.sh");
		Files.writeString(script.toPath(), "echo \"rank $OMPI_COMM_WORLD_RANK: $GREETING $OTHER $*\"\nyes error | head -n 30000 >&2\n"); // more than a pipe holds
		Run scheduler = null, runner = null;
		try {
			scheduler = Run.scheduler(tmp.getRoot(), "127.0.0.1", "drmaa");
			runner = Run.runner(tmp.getRoot(), List.of(), "OMPIRunner", "-tcp", "-f", job(script.toString()).toString());
			assertEquals(runner.output(), 0, runner.exit());
			assertEquals(scheduler.output(), 0, scheduler.exit());
			assertTrue(scheduler.output().contains("got  JOB_DONE"));
			// The staged copy in site must match the script byte for byte.
			assertEquals(Files.readString(script.toPath()), Files.readString(tmp.getRoot().toPath().resolve("site/hello.sh")));
			String out = Files.readString(tmp.getRoot().toPath().resolve("out"));
			// hi x a1 on both ranks shows the environment pairs and the argument reached each one.
			assertTrue(out, out.contains("rank 0: hi x a1") && out.contains("rank 1: hi x a1"));
			// 30000 lines from each of the two ranks gives 60000.
			assertEquals(60000, Files.readAllLines(tmp.getRoot().toPath().resolve("err")).size());
		} finally {
			Run.stop(scheduler, runner);
		}
	}

	@Test
	public void missingStagedFileRestartsThenAborts() throws Exception {
		Run scheduler = null, runner = null;
		try {
			scheduler = Run.scheduler(tmp.getRoot(), "127.0.0.1", "drmaa");
			runner = Run.runner(tmp.getRoot(), List.of(), "OMPIRunner", "-tcp", "-f", job("/no/such/file").toString());
			runner.exit();
			assertEquals(scheduler.output(), 1, scheduler.exit());
			assertTrue(scheduler.output(), scheduler.output().matches("(?s).*got  JOB_RESTART#\\d+:0:1.*got  JOB_RESTART#\\d+:0:3.*sent JOB_ABORT.*"));
			assertTrue(runner.output(), runner.output().contains(" failed"));
			// No output file means the job never ran.
			assertFalse(tmp.getRoot().toPath().resolve("out").toFile().exists());
		} finally {
			Run.stop(scheduler, runner);
		}
	}
}
