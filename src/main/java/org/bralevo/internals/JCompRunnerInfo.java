/*
 * Keeps one component's number, state, description, site, id, size and port, plus the futures of
 * the file transfers started for it. Transfers are added as they start. waitFileTransfers blocks
 * on them in the order they were added and turns any failure into a job restart.
 */
package org.bralevo.internals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * What the runner knows of one job component.
 */
public class JCompRunnerInfo {
	/**
	 * Fixed at construction; JobRunnerInfo.getComponent finds components by this number.
	 */
	private final int componentNo;
	private Globals.Status status;
	private String cds, execSite, execID;
	private int size, kreservePort;
	/**
	 * Futures stay in the list after waiting, so a second waitFileTransfers call checks the same
	 * ones again.
	 */
	private final List<Future<Integer>> fileTransfers = new ArrayList<Future<Integer>>();

	public JCompRunnerInfo(int componentNo) { this.componentNo = componentNo; }

	public int getComponentNo() { return componentNo; }
	public Globals.Status getStatus() { return status; }
	public void setStatus(Globals.Status status) { this.status = status; }
	public boolean isStatus(Globals.Status s) { return status == s; }
	public String getCds() { return cds; }
	public void setCds(String cds) { this.cds = cds; }
	public String getExecSite() { return execSite; }
	public void setExecSite(String execSite) { this.execSite = execSite; }
	public String getExecID() { return execID; }
	public void setExecID(String execID) { this.execID = execID; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getKreservePort() { return kreservePort; }
	public void setKreservePort(int kreservePort) { this.kreservePort = kreservePort; }

	public void addFileTransfers(Future<Integer> transfer) { fileTransfers.add(transfer); }

	/**
	 * Waits for every transfer added; one that threw or returned non-zero restarts the job.
	 */
	public void waitFileTransfers() {
		// The first failure stops the loop, so later transfers are neither waited for nor checked;
		// for results [0, failed, 1] it throws on the second.
		for (Future<Integer> transfer : fileTransfers) {
			int code;
			try {
				// get blocks until the transfer ends; an exception inside the transfer, an
				// interrupt or a cancellation all land in the catch.
				code = transfer.get();
			} catch (Exception e) {
				KLogger.error("Runner - File transfer failed for component " + componentNo + ": " + e.getMessage());
				throw new KJobRestartException(e);
			}
			// A transfer can finish normally and still report failure, since put returns 0 only
			// when the file arrived.
			if (code != 0) {
				KLogger.error("Runner - File transfer for component " + componentNo + " returned " + code);
				throw new KJobRestartException();
			}
		}
	}
}
