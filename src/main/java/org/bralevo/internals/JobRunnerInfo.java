package org.bralevo.internals;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * What the runner knows of its job.
 */
public class JobRunnerInfo {
	private int jobNo, jobTryCount, localPort;
	private String JDS;
	private boolean flexible;
	private InetSocketAddress remoteInetAddr;
	private List<JCompRunnerInfo> components;
	private Globals.Status jobStatus;

	public int getJobNo() { return jobNo; }
	public void setJobNo(int jobNo) { this.jobNo = jobNo; }
	public int getJobTryCount() { return jobTryCount; }
	public void addJobTrycount() { jobTryCount++; }
	public String getJDS() { return JDS; }
	public void setJDS(String JDS) { this.JDS = JDS; }
	public boolean isFlexible() { return flexible; }
	public void setFlexible(boolean flexible) { this.flexible = flexible; }
	public InetSocketAddress getRemoteInetAddr() { return remoteInetAddr; }
	public void setRemoteInetAddr(InetSocketAddress remoteInetAddr) { this.remoteInetAddr = remoteInetAddr; }
	public int getLocalPort() { return localPort; }
	public void setLocalPort(int localPort) { this.localPort = localPort; }

	public List<JCompRunnerInfo> getComponents() { return components; }
	public void setComponents(List<JCompRunnerInfo> components) { this.components = components; }
	public void addComponent(JCompRunnerInfo component) { components.add(component); }
	public void clearJobComponents() { components.clear(); }
	public int countJobComponents() { return components.size(); }

	/** The component whose number is componentNo (numbers start at 1), or null. */
	public JCompRunnerInfo getComponent(int componentNo) {
		for (JCompRunnerInfo component : components)
			if (component.getComponentNo() == componentNo)
				return component;
		return null;
	}

	/** The sum of the components' sizes. */
	public int size() {
		int size = 0;
		for (JCompRunnerInfo component : components)
			size += component.getSize();
		return size;
	}

	public void setJobStatus(Globals.Status status) { jobStatus = status; }

	/** True when the job was set to s, or when it has components and every one is in s. */
	public boolean isJobStatus(Globals.Status s) {
		if (jobStatus == s)
			return true;
		if (components.isEmpty())
			return false;
		for (JCompRunnerInfo component : components)
			if (!component.isStatus(s))
				return false;
		return true;
	}
}
