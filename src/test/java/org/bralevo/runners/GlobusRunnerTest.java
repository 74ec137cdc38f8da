package org.bralevo.runners;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobusRunnerTest {
	static final String SITE = "/tmp/koala-grid/gftp"; // the GridFTP target .ci/hosts makes
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each runner gets security properties from etc/java.security, the server_name TLS extension
	 * turned off and the proxy path as X509_USER_PROXY.
	 */
	private static List<String> options(String proxy) {
		return List.of("-Djava.security.properties=etc/java.security", "-Djdk.tls.server.disableExtensions=server_name",
				"-DX509_USER_PROXY=" + proxy);
	}

	/**
	 * The proxy path is /tmp/x509up_u followed by gridu's numeric id from id -u, e.g. id 1001
	 * gives /tmp/x509up_u1001.
	 */
	private static String gridProxy() throws Exception {
		Process id = new ProcessBuilder("id", "-u", "gridu").start();
		return "/tmp/x509up_u" + new String(id.getInputStream().readAllBytes()).trim();
	}

	private Run run(String rsl, String proxy) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), rsl);
		// The runner's output goes to GlobusRunner.out in the temporary folder.
		return Run.runner(tmp.getRoot(), options(proxy), "GlobusRunner", "-f", file.toString());
	}

	@Test
	public void stagedJobCompletesWithOutputOverGass() throws Exception {
		File data = tmp.newFile();
		Files.writeString(data.toPath(), "staged over gridftp\n");
		File staged = new File(SITE, data.getName()), out = new File(tmp.getRoot(), "cat.out");
		Run scheduler = null, runner = null;
		try {
			scheduler = Run.scheduler(tmp.getRoot(), "localhost:2119");
			// The staged copy is expected at SITE under the data file's name; cat prints it, and
			// stdout goes to the local file out.
			runner = run("&(executable=/bin/cat)(arguments=" + staged + ")(directory=" + SITE + ")(stdout=" + out
					+ ")(stagein=" + data + ")", gridProxy());
			assertEquals(runner.output(), 0, runner.exit());
			assertEquals(scheduler.output(), 0, scheduler.exit());
			assertTrue(scheduler.output().contains("got  JOB_DONE"));
			assertEquals("staged over gridftp\n", Files.readString(staged.toPath()));
			assertEquals("staged over gridftp\n", Files.readString(out.toPath()));
		} finally {
			Run.stop(scheduler, runner);
			staged.delete();
		}
	}

	@Test
	public void refusesWithoutProxyOrExecutable() throws Exception {
		// No scheduler runs here; the runner must stop with the proxy message before reaching one.
		Run noProxy = run("&(executable=/bin/true)", "/no/such/proxy");
		assertNotEquals(0, noProxy.exit());
		assertTrue(noProxy.output(), noProxy.output().contains("run grid-proxy-init again"));
		Run scheduler = null, runner = null;
		try {
			scheduler = Run.scheduler(tmp.getRoot(), "localhost:2119");
			// A description without an executable: the runner exits non-zero and the scheduler
			// receives JOB_ABORT.
			runner = run("&(directory=" + SITE + ")", gridProxy());
			assertNotEquals(0, runner.exit());
			assertTrue(runner.output(), runner.output().contains("Executable has not been specified"));
			assertTrue(scheduler.output(), scheduler.output().contains("got  JOB_ABORT"));
		} finally {
			Run.stop(scheduler, runner);
		}
	}

	@Test
	public void stoppedRunnerCancelsTheJob() throws Exception {
		// A sleep length unique to this test process, 900000 plus pid mod 99999, e.g. pid 12345
		// gives 912345, so sleeps counts only this job.
		String length = "" + (900000 + ProcessHandle.current().pid() % 99999);
		Run scheduler = null, runner = null;
		try {
			scheduler = Run.scheduler(tmp.getRoot(), "localhost:2119");
			runner = run("&(executable=/bin/sleep)(arguments=" + length + ")(directory=" + SITE + ")", gridProxy());
			int seconds = 0;
			// Waits up to 60 seconds for the job's sleep to start.
			for (; seconds < 60 && sleeps(length) == 0; seconds++)
				Thread.sleep(1000);
			assertEquals(runner.output(), 1, sleeps(length));
			runner.process.destroy(); // SIGTERM
			runner.exit();
			assertEquals(scheduler.output(), 1, scheduler.exit());
			assertTrue(scheduler.output().contains("got  JOB_ABORT"));
			// Then waits up to 20 seconds for the sleep to vanish, showing the job itself was
			// cancelled.
			for (seconds = 0; seconds < 20 && sleeps(length) > 0; seconds++)
				Thread.sleep(1000);
			assertEquals(0, sleeps(length));
		} finally {
			Run.stop(scheduler, runner);
		}
	}

	/**
	 * A process whose command line cannot be read counts as empty and never matches.
	 */
	private static long sleeps(String length) {
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith("sleep " + length))
				.count();
	}
}
