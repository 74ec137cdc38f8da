/*
 * Unit tests covering four things. The first is when a job counts as being in a status. The second
 * is that components are found by number, not list position. The third is that a failed or
 * non-zero transfer makes waitFileTransfers throw KJobRestartException. The last is that settings
 * are read and a missing key throws.
 */
package org.bralevo.internals;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class RunnerInfoTest {

	private static JobRunnerInfo job(JCompRunnerInfo... components) {
		JobRunnerInfo job = new JobRunnerInfo();
		// A mutable list is needed, since addComponent adds to whatever list setComponents was
		// given.
		job.setComponents(new ArrayList<JCompRunnerInfo>());
		for (JCompRunnerInfo component : components)
			job.addComponent(component);
		return job;
	}

	private static JCompRunnerInfo component(int no, Globals.Status status) {
		JCompRunnerInfo component = new JCompRunnerInfo(no);
		component.setStatus(status);
		return component;
	}

	@Test
	public void jobStatusIsSetOrHeldByEveryComponent() {
		// An empty job whose status was never set is in no status.
		assertFalse(job().isJobStatus(Globals.Status.COMPONENT_DONE));
		JobRunnerInfo job = job(component(1, Globals.Status.COMPONENT_DONE), component(2, Globals.Status.COMPONENT_PENDING));
		assertFalse(job.isJobStatus(Globals.Status.COMPONENT_DONE));
		job.getComponent(2).setStatus(Globals.Status.COMPONENT_DONE);
		assertTrue(job.isJobStatus(Globals.Status.COMPONENT_DONE));
		// A set job status wins over the components: both are DONE, yet the job also reports FAIL.
		job.setJobStatus(Globals.Status.COMPONENT_FAIL);
		assertTrue(job.isJobStatus(Globals.Status.COMPONENT_FAIL));
	}

	@Test
	public void getComponentGoesByComponentNumber() {
		// Listed 2 then 1, so a lookup by list position would return the wrong component.
		JobRunnerInfo job = job(component(2, null), component(1, null));
		assertEquals(1, job.getComponent(1).getComponentNo());
		assertEquals(2, job.getComponent(2).getComponentNo());
	}

	@Test
	public void failedOrNonZeroTransferRestartsTheJob() {
		JCompRunnerInfo ok = new JCompRunnerInfo(1);
		ok.addFileTransfers(CompletableFuture.completedFuture(0));
		ok.waitFileTransfers();
		// Each bad future follows a good one, so the loop must get past a successful transfer
		// before throwing; one bad future returns 1, the other failed.
		for (CompletableFuture<Integer> bad : new CompletableFuture[] { CompletableFuture.completedFuture(1),
				CompletableFuture.failedFuture(new Exception("no such file")) }) {
			JCompRunnerInfo component = new JCompRunnerInfo(1);
			component.addFileTransfers(CompletableFuture.completedFuture(0));
			component.addFileTransfers(bad);
			assertThrows(KJobRestartException.class, component::waitFileTransfers);
		}
	}

	@Test
	public void missingSettingThrows() {
		// Needs a runners.conf under KOALA_DIR/etc with SCHEDULER_SITE=localhost.
		assertEquals("localhost", Utils.readConfigFile("SCHEDULER_SITE", Globals.Module.RUNNERS));
		assertThrows(KRuntimeException.class, () -> Utils.readConfigFile("NO_SUCH_KEY", Globals.Module.RUNNERS));
	}
}
