/*
 * Drives one job through the scheduler's protocol: callback starts a thread per '#'-separated
 * message, and schedCallback parses the message into command, job number, component number and try
 * count, then moves the addressed component through placement, file transfer and submission. The
 * threads coordinate through wait/notifyAll, first on the shared job until JOB_ID has created the
 * components, then on each component until its status reaches the stage the command needs. The try
 * count discards messages from an earlier attempt, because restart and JOB_RESTART increment it
 * and mark every component failed. Subclasses supply the pre and post phases, submission and
 * stopping.
 */
package org.bralevo.runnersFramework;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.bralevo.DM.IFileTransfer;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.common.CommandCenter;
import org.bralevo.common.RFModuleFactory;
import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.internals.KJobRestartException;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;
import org.bralevo.internals.Utils;

/**
 * Koala abstract runner - base class for implementing a Koala runner.
 */
public abstract class AbstractRunner {

	/**
	 * Shared by every message thread and used as the monitor that component handlers wait on until
	 * JOB_ID has filled the component list.
	 */
	protected JobRunnerInfo job = null; 

	public abstract void parseParameters(String [] args);

	/**
	 * Returning false makes the JOB_ID handler stop components, send JOB_ABORT and exit the
	 * runner.
	 */
	public abstract boolean prePhase();
	public abstract void postPhase(boolean success);
	public abstract void precondSubmit(JCompRunnerInfo component);
	//Note: submitComponent is called right after precondSubmit when the scheduler asks to submit a component
	public abstract int submitComponent(JCompRunnerInfo jcomp);

	/**
	 * Called from restart, abort and several scheduler commands, sometimes while the job lock is
	 * held.
	 */
	public abstract void stopComponents();

	//Callback from the application, forwarded by schedCallback
	public void applicationCallback(String msg,int componentNO) {}
	//schedCallback splits the JOB_GROW/JOB_SHRINK messages and calls these methods
	public void jobGrow(String host,int nodes) {}
	public void jobShrink(String host,int nodes) {}

	/**
	 * Reads the scheduler address from the runner config; a config or IO failure ends the process
	 * with -1 before any message is handled.
	 */
	public AbstractRunner() {
		job = new JobRunnerInfo();
		ArrayList<JCompRunnerInfo> components = new ArrayList<JCompRunnerInfo>();
		job.setComponents(components);

		try {
			String schedulerSite = Utils.readConfigFile("SCHEDULER_SITE", Globals.Module.RUNNERS);
			int schedPort = Integer.parseInt(Utils.readConfigFile("SCHED_PORT_LISTEN", Globals.Module.RUNNERS));
			job.setRemoteInetAddr(new InetSocketAddress(schedulerSite, schedPort));
			KLogger l = new KLogger();//creates and initializes the logger
			l.init(Globals.Module.RUNNERS, Globals.Lang.ENGLISH);
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
		} catch (KRuntimeException e) {
			if(KLogger.isVerbose())e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			if(KLogger.isVerbose())e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Blocks until JOB_ID has added components and called notifyAll on the job; an interrupt
	 * becomes KJobRestartException, which schedCallback turns into restart().
	 */
	private void checkJobComponents() {//waits until the job has its components
		try {
			synchronized(job) {
				while(job.countJobComponents() < 1) job.wait();
			}
		} catch (InterruptedException e) {
			KLogger
			.error("Runner - The runner was interrupted while waiting for the Scheduler Message");
			throw new KJobRestartException(e);
		}

	}

	/**
	 * Compares the message's try number with the current one, e.g. JT 0 arriving after a restart
	 * raised the count to 1 returns false and the message is dropped.
	 */
	private boolean checkJobTryNumber(int JT) { // checks the try number of the job 
		if(JT != job.getJobTryCount()) {
			KLogger.debug("Received JT:"+JT+" Current JT: "+job.getJobTryCount());
			return false;
		}
		return true;
	}

	/**
	 * Always returns true, whatever the scheduler does with the request.
	 */
	protected boolean clearReservedNodes(JCompRunnerInfo component) { // asks the scheduler to clear the component's reservation
		KLogger.debug("Clearing reservation for job component "+component.getComponentNo()+" @ "+component.getExecSite());
		CommandCenter.send(job,component.getComponentNo(),Globals.KOALA_CMDS.CLEAR_COMPONENT_RESERVATION);
		return true;
	}

	/**
	 * Messages look like "COMPONENT_PLACED#7:2:0#hostA", giving job 7, component 2, try 0 and
	 * payload hostA; an unknown command name makes valueOf throw before the switch, so default
	 * only sees enum commands without a case here.
	 */
	public void schedCallback(String buffer) { //handles the messages from the scheduler
		String schedMsg[] = buffer.split("#");
		JobDescriptionLanguage JDL = null;
		Globals.KOALA_CMDS cmd = Globals.KOALA_CMDS.valueOf(schedMsg[0]);
		String ID[] = schedMsg[1].split(":");
		int jobNo = Integer.parseInt(ID[0]);
		int componentNO = Integer.parseInt(ID[1]);
		int JT = Integer.parseInt(ID[2]);
		// A message without a third field gets a single space as payload.
		String payLoad = schedMsg.length > 2 ? schedMsg[2] : " ";

		JCompRunnerInfo component = null;
		try {
			switch (cmd) {
			case JOB_ID:	
				if(!checkJobTryNumber(JT)) return;
				job.setJobNo(jobNo);
				// The payload gives the component count; components are numbered from 1, and a
				// non-flexible job takes description i-1 for component i.
				int componentCount = Integer.parseInt(payLoad);
				JDL = RFModuleFactory.getJDL();
				boolean prePhaseDone;
				synchronized (job) {
					job.clearJobComponents();
					List<String> cds = JDL.getComponentsDescription(job.getJDS());//splits the job description into component descriptions
					for (int i = 1; i <= componentCount; i++) {

						component = new JCompRunnerInfo(i);
						component.setStatus(Globals.Status.COMPONENT_NEW);
						if (job.isFlexible())
							component.setCds(cds.get(0)); // a flexible job reuses the first description for every component
						else
							component.setCds(cds.get(i - 1)); // one job can
						// contain more
						// than one CDS!
						job.addComponent(component);
					}
					if (job.isFlexible())
						KLogger.info("Ksched - Splitted the flexible job "
								+ job.getJobNo() + " into "
								+ job.countJobComponents() + " components");
					// prePhase runs while the job lock is held, so threads in checkJobComponents
					// cannot continue until it has finished and notifyAll has been called.
					if ((prePhaseDone = prePhase()) == false) {
						stopComponents();
						KLogger.error("Runner - Error has occurred in the Prephase, aborting job "+job.getJobNo());
						CommandCenter.send(job,0,Globals.KOALA_CMDS.JOB_ABORT);
					}
					job.notifyAll();
				}
				if (prePhaseDone == false)
					cleanUpRunner( ); // not under the lock on job, which the shutdown hook's abort() takes
				return;
			case COMPONENT_PLACED:				
				if(!checkJobTryNumber(JT)) return;
				checkJobComponents();				
				component = job.getComponent(componentNO);
				// The try number is checked again under the lock because a restart may have run
				// while this thread waited for it.
				synchronized (component) {
					if(!checkJobTryNumber(JT)) return;
					component.setExecSite(payLoad);
					component.setStatus(Globals.Status.COMPONENT_PLACED);
					component.notifyAll();
					KLogger.info("Ksched - Placed component "+component.getComponentNo()+" on "+component.getExecSite());
					return;					
				}
			case TRANSFER_FILES:
				if(!checkJobTryNumber(JT)) return;
				checkJobComponents();				
				component = job.getComponent(componentNO);					
				synchronized(component) {
					if(!checkJobTryNumber(JT)) return;
					// Ends once COMPONENT_PLACED has set the site or the component is marked
					// failed.
					while(!component.isStatus(Globals.Status.COMPONENT_PLACED) & !component.isStatus(Globals.Status.COMPONENT_FAIL)) {
						KLogger.debug("Waiting for placement "+component.getComponentNo());
						component.wait();
					}
					if(component.isStatus(Globals.Status.COMPONENT_FAIL)) {
						KLogger.debug("A failure has been reported. Ignoring Command");
						return;
					}
					if(payLoad != null) { // payLoad will be the file transfers for this component
						// Entries are separated by '!' and written "from->to"; any entry
						// containing DONT_TRANSFER is skipped, and the pool has one thread per
						// entry so all transfers run at once.
						String urls[] = payLoad.split("!");
						if(urls.length < 1) return;
						ExecutorService executor = new ScheduledThreadPoolExecutor(urls.length);
						for(int i = 0; i < urls.length; i++) {
							if (urls[i].indexOf("DONT_TRANSFER") == -1) {
								String from_to[] = urls[i].split("->");
								Future<Integer> future = executor.submit(new TransferFile(from_to[0], from_to[1]));
								component.addFileTransfers(future);
							}
						}
						// shutdown accepts no new tasks but lets the submitted transfers finish.
						executor.shutdown();
						// Waits while holding the component lock, so every other command for this
						// component blocks until the transfers end.
						component.waitFileTransfers();					
					}
					// This status is what the COMPONENT_SUBMIT handler waits for.
					component.setStatus(Globals.Status.COMPONENT_FILES_TRANSFER_DONE);
					component.notifyAll();	
					return;	
				}
			case COMPONENT_SUBMIT:				
				if(!checkJobTryNumber(JT)) return;
				checkJobComponents();
				component = job.getComponent(componentNO);
				synchronized (component) {
					if(!checkJobTryNumber(JT)) break;
					while (!component.isStatus(Globals.Status.COMPONENT_FILES_TRANSFER_DONE)
							&& !component.isStatus(Globals.Status.COMPONENT_FAIL)) {
						KLogger.debug("Waiting for files "+component.getComponentNo());
						component.wait();
					}
					if (component.isStatus(Globals.Status.COMPONENT_FAIL)) {
						KLogger.debug("A failure has been reported. Ignoring Command");
						return;
					}
					// For this command the payload is the component size.
					component.setSize(Integer.parseInt(payLoad));
					KLogger.info("Runner - Submitting for execution component "+component.getComponentNo()+" to "+component.getExecSite());
					precondSubmit(component);
					clearReservedNodes(component);
					// PENDING is set before submission; the DRMAA stopComponents sends STOP only
					// to components in this state.
					component.setStatus(Globals.Status.COMPONENT_PENDING);
					// A nonzero result marks the component failed and restarts the whole job.
					if(submitComponent(component) != 0) {
						component.setStatus(Globals.Status.COMPONENT_FAIL);
						restart();
					}
					return;						 		
				}			
			// Same steps as restart() apart from sending JOB_RESTART, since here the request comes
			// from the scheduler.
			case JOB_RESTART:
				synchronized(job) {
					KLogger.error("Ksched - error has occured, restarting job "+job.getJobNo());
					job.addJobTrycount();
					for(JCompRunnerInfo jobComponent : job.getComponents()) {
						synchronized(jobComponent) {
							jobComponent.setStatus(Globals.Status.COMPONENT_FAIL);
						}
					}
					stopComponents();
					return;
				}
			case JOB_ABORT:
				KLogger.debug("Ksched - "+payLoad);
				KLogger.error("Ksched - Error has occured, aborting job "+job.getJobNo());
				stopComponents();
				postPhase(false);
				job.setJobStatus(Globals.Status.COMPONENT_FAIL); // aborted: the shutdown hook has nothing left to do
				// Ends the process with status 0; the shutdown hook's abort then returns early
				// because the job status is FAIL.
				cleanUpRunner( );
				return;

			case REPORTER:
				KLogger.info("Ksched - "+payLoad);
				return;
			case APPLICATION_CALLBACK:
				applicationCallback(payLoad, componentNO);
				return;
			case JOB_GROW:
				// Payload "a:2!b:3" calls jobGrow("a", 2) and then jobGrow("b", 3).
				String growMessages[] = payLoad.split("!");					
				for(String growMessage : growMessages) {
					String host_value[] = growMessage.split(":");
					jobGrow(host_value[0], Integer.parseInt(host_value[1]));
				}
				return;
			case JOB_SHRINK:
				String shrinkMessages[] = payLoad.split("!");					
				for(String shrinkMessage: shrinkMessages) {
					String host_value[] = shrinkMessage.split(":");
					jobShrink(host_value[0], Integer.parseInt(host_value[1]));
				}
				return;
			default:
				KLogger.error("Runner - Ignoring unknown command from the scheduler");			
			} // end switch
		} catch (KJobRestartException e) {						
			if(KLogger.isVerbose())e.printStackTrace();
			restart();
		} catch (KRuntimeException e) {
			stopComponents();
			cleanUpRunner();
			if(KLogger.isVerbose())e.printStackTrace();		
		} catch (InterruptedException e) {
			KLogger.error("Runner - Irrecoverable error has occurred .. Exiting");
			if(KLogger.isVerbose())e.printStackTrace();
			System.exit(-1);
		}		
	}// end schedCallback method

	/*
	 * method callback: hands each scheduler message to schedCallback on a
	 * thread of its own.
	 */
	public synchronized void callback(String buffer) {
		// Only thread creation is serialised; messages run concurrently, so their order is kept by
		// the status waits in schedCallback, not by arrival order.
		SchedCallback call = new SchedCallback(buffer);
		// thread creation
		new Thread(call).start();
	}

	/*
	 * private class used by the method callback to run schedCallback on a
	 * separate thread
	 */
	private class SchedCallback implements Runnable {
		String buffer = null;

		SchedCallback(String buffer) {
			this.buffer = buffer;
		}

		public void run() {
			schedCallback(buffer);
		}
	}

	/*
	 * Aborts the job when the JVM shuts down.
	 */

	class ShutdownHook extends Thread {
		AbstractRunner arunner = null;

		public ShutdownHook(AbstractRunner ar) {
			arunner = ar;
		}

		/**
		 * Also runs when this class calls System.exit, which is why JOB_ABORT and cleanUpRunner
		 * leave the job in a state abort skips.
		 */
		public void run() {
			arunner.abort();
		}
	}

	/**
	 * Returns at once for a job already failed or done, so JOB_ABORT is sent at most once from
	 * here; component 0 addresses the whole job.
	 */
	protected void abort() {
		synchronized (job) {
			if (job.isJobStatus(Globals.Status.COMPONENT_FAIL))
				return;
			if (job.isJobStatus(Globals.Status.COMPONENT_DONE))
				return;
			CommandCenter.send(job, 0, Globals.KOALA_CMDS.JOB_ABORT);
			job.setJobStatus(Globals.Status.COMPONENT_FAIL);
			stopComponents();
			postPhase(false);
			KLogger.info("Runner - Job "+job.getJobNo()+" has been aborted");
		}
	}

	/**
	 * JOB_DONE is sent only when the job status is DONE; the exit status is 0 in every case.
	 */
	public void cleanUpRunner() {// reports a finished job to the scheduler and exits
		KLogger.debug("Cleanup runner:");
		if (job.isJobStatus(Globals.Status.COMPONENT_DONE))
			CommandCenter.send(job, 0, Globals.KOALA_CMDS.JOB_DONE);
		System.exit(0);
	}

	protected void start() {
		CommandCenter.send(job, 0, Globals.KOALA_CMDS.JOB_NEW);
	}

	/**
	 * Raising the try count first makes in-flight messages of the old attempt fail
	 * checkJobTryNumber; each status change is made under that component's lock.
	 */
	protected void restart() {
		synchronized(job) {		
			
			job.addJobTrycount();
			for(JCompRunnerInfo jobComponent : job.getComponents()) {
				synchronized(jobComponent) {
					jobComponent.setStatus(Globals.Status.COMPONENT_FAIL);
				}
			}
			stopComponents();
			CommandCenter.send(job,0,Globals.KOALA_CMDS.JOB_RESTART);
		}
	}

	/*
	 * TransferFile is used to transfer files of each job
	 */
	private class TransferFile implements Callable<Integer> {
		String urlFrom = null;
		String urlTo = null;
		IFileTransfer DM = RFModuleFactory.getDM();
		public TransferFile(String urlFrom,String urlTo) {
			this.urlFrom = urlFrom;
			this.urlTo = urlTo;
		}
		public  Integer call() throws Exception {
			// Makes a fresh object of the registered transfer class through its public no-argument
			// constructor, so each concurrent transfer uses its own instance.
			Class<?> c =  Class.forName(DM.getClass().getName()); // this is for instantiate the class without 
			// knowing which class will be used
			Object tmp = c.getConstructor().newInstance();
			// The status code becomes the Future's value that the component collects.
			return  ((IFileTransfer)tmp).put(urlFrom,urlTo); //returns the status code of the transfer done by the IFileTransfer implementation
		}		
	}
}
