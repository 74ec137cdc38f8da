/*
 * Runner for resource managers reached through DRMAA: the constructor registers globusRSL as the
 * description parser and SshSftpClient as the file mover, which the base class then uses to split
 * descriptions and transfer files. Running components report through applicationCallback with
 * "CMD%value" messages. NODES messages append hosts to a per-job hostfile and, once enough nodes
 * are reserved, start the Open MPI launch script and copy its output. Stopping sends a STOP line
 * to each pending component's reported port and kills the local launcher.
 */
package org.bralevo.runnersFramework;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import org.bralevo.DM.IFileTransfer;
import org.bralevo.DM.SshSftpClient;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.JDL.globusRSL;
import org.bralevo.common.RFModuleFactory;
import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.KJobRestartException;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

/*
 * A DRMAA runner helps in the integration of Koala schedulers with RMS implementing
 * DRMAA.
 */
public abstract class DRMAARunners extends  AbstractRunner {

	
	/**
	 * Names the first field of an application message; any other text makes valueOf throw.
	 */
	private enum APP_CMD {STATUS,ERROR,NODES,PORT};
	final protected String STOP = "100:ALL\n";

	protected boolean myri = true;
	protected String homedir = System.getenv("HOME") + "/.kjobs/";
	/**
	 * totalReservedNodes grows across NODES messages; np is both the slots per host and the
	 * per-node multiplier of the process count.
	 */
	protected int totalReservedNodes = 0, np = 1;
	/**
	 * Kept so stopComponents can kill the launcher while it runs.
	 */
	private Process mpirun = null;
	private String launchScript = null;

	public DRMAARunners() {
		super();

		JobDescriptionLanguage jdl = new globusRSL();
		IFileTransfer dm = new SshSftpClient();
		RFModuleFactory.registerDM(dm);
		RFModuleFactory.registerJDL(jdl); 
	}
	
	@Override
	public void stopComponents() {
		KLogger.debug("Runner - Cancelling job components");
		// Only PENDING components are sent STOP, and a refused connection is ignored in
		// sendtoLRMS.
		for(JCompRunnerInfo component : job.getComponents()) {
			if(component.getStatus() == Globals.Status.COMPONENT_PENDING) {
				sendtoLRMS(component,STOP);
			}
		}
		if( mpirun != null ) {
			mpirun.destroy();
			mpirun = null;
		}
	}
	
	/**
	 * Builds a command only for OMPI jobs; the hostfile path homedir plus job number is the file
	 * NODES writes. With job size 4 and np 1 the command has "-np 4", and environment entries are
	 * joined after "-x", e.g. "-x A=1,B=2,".
	 */
	private void setLaunchScript(JCompRunnerInfo component) {
		ApplicationType type = getClass().getAnnotation(ApplicationType.class);
		JobDescriptionLanguage JDL = RFModuleFactory.getJDL();

		String directory = JDL.getSingle("directory", component.getCds());
		List<String> env = JDL.getMulti("environment",component.getCds());
		List<String> args = JDL.getMulti("arguments",component.getCds());
		String executable = JDL.getSingle("executable",component.getCds());
		launchScript =null;		

		Globals.JobType jobType = type.type();

		switch(jobType)
		{
		case OMPI:
			String ompscript = myri ? "/bin/ompirun_myri" : "/bin/ompirun_tcp";
			launchScript = Globals.KOALA_DIR + ompscript + " --hostfile " + homedir + job.getJobNo() + " --wdir "
					+ directory + " -np " + job.size() * np;
			if( env != null ) {
				launchScript = launchScript + " -x";
				launchScript = launchScript + " ";
				for( String envS : env ) 
					launchScript = launchScript + envS+",";
			}
			launchScript = launchScript + " " + executable;
			if(args != null) {
				for(String argument : args)
					launchScript = launchScript+" "+argument;
			}


		default:
			break;
		}
	}

	public void applicationCallback (String arg, int componentNo) {

		// "STATUS%FINISHED" gives command STATUS and value FINISHED.
		String[] callCMD = arg.split("%");
		APP_CMD cmd;

		cmd = APP_CMD.valueOf(callCMD[0]);		
		String  value = callCMD[1];

		JobDescriptionLanguage JDL = RFModuleFactory.getJDL();
		JCompRunnerInfo component = job.getComponent(componentNo);
		try {
			switch (cmd) {
			case STATUS:

				if( value.equalsIgnoreCase("FINISHED")) {

					component.setStatus(Globals.Status.COMPONENT_DONE);
					// Only once the job as a whole reports DONE are postPhase(true) and the exit
					// run.
					if(job.isJobStatus(Globals.Status.COMPONENT_DONE)) {
						KLogger.info("Runner - Job "+job.getJobNo()+" has completed successfully");
						postPhase(true);
						cleanUpRunner( );				
					}

				}
				else if(value.equalsIgnoreCase("ALIVE")) {
					KLogger.debug("DRMAA - Component"+componentNo+"@"+component.getExecSite()+": ALIVE");

				}
				else {
					KLogger.info("DRMAA  - Component"+componentNo+"@"+component.getExecSite()+": "+value);
				}
				break;

			case NODES:
				BufferedReader in = null;
				String buffer = null;

				new File(homedir).mkdir();
				// Append mode lets later NODES messages add to the same hostfile.
				PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(homedir+job.getJobNo(), true)),true);
				String nodes[] = value.split(" ");
				for(int i = 0; i < nodes.length; i++)
					if(nodes[i].trim() != "" && nodes[i].indexOf(".") != -1) { // sanity check
						totalReservedNodes++;
						writer.println(nodes[i]+ " slots=" + np);
					}
				writer.close();
				if( totalReservedNodes < job.size()) {					
					KLogger.debug("Total Reserved Nodes: "+ totalReservedNodes+" jobSize: "+job.size());
					break;
				}
				String stdout = JDL.getSingle("stdout", component.getCds());
				String stderr = JDL.getSingle("stderr", component.getCds());
				setLaunchScript(component);
				KLogger.debug("OMPI Launch Command: "+launchScript);
				// Split on whitespace, so no argument may contain spaces.
				ProcessBuilder launch = new ProcessBuilder(launchScript.split("\\s+"));
				// stderr goes to its file (or, as before, nowhere) by itself: no pipe fills while stdout is read
				launch.redirectError(stderr != null ? ProcessBuilder.Redirect.appendTo(new File(stderr)) : ProcessBuilder.Redirect.DISCARD);
				Process launched = mpirun = launch.start(); // stopComponents may clear mpirun meanwhile
				in = new BufferedReader(new InputStreamReader(launched.getInputStream()));
				PrintWriter writeSTDOUT = null;
				if(stdout != null)
					writeSTDOUT = new PrintWriter(new BufferedWriter(new FileWriter(stdout, true)),true);

				// Reads until the launcher closes its output, holding this callback thread for the
				// whole run.
				while( (buffer = in.readLine()) != null) {
					if(stdout != null)
						writeSTDOUT.println(buffer);
					else
						System.out.println(buffer);
				}
				launched.waitFor();
				if(writeSTDOUT != null)
					writeSTDOUT.close();
				mpirun = null;
				KLogger.debug("The remote application has terminated");
				stopComponents( );


				break;
			case PORT:
				KLogger.debug("Adding Remote Port "+value);
				component.setKreservePort(Integer.parseInt(value.trim())); 
				break;
			case ERROR:
				component.setStatus(Globals.Status.COMPONENT_FAIL);
				KLogger.error("Runner - An error has occurred while executing a component");				
				// Propagates to schedCallback, which restarts the job.
				throw new KJobRestartException();			
			default:
				break;
			}
		} catch(IOException e) {
			KLogger.error("Runner - IO error has occurred  ");
			throw new KJobRestartException(e);
		} catch(InterruptedException e) {
			KLogger.error("Runner - IO error has occurred  ");
			throw new KJobRestartException(e);
		}

	}

	/**
	 * Opens a new connection per message; an unknown host restarts the job and other IO errors
	 * become KRuntimeException, which stops and exits when thrown inside schedCallback.
	 */
	protected void sendtoLRMS(JCompRunnerInfo component,String message){
		try {
			KLogger.debug("Sending to Component: "+component.getComponentNo()+" at "+component.getExecSite()+":"+component.getKreservePort()+" msg "+message);
			Socket socket = new Socket(component.getExecSite(),component.getKreservePort()); 
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes(message);
			socket.close();
			out.close();
		} catch (ConnectException e) {
			;
		} catch(UnknownHostException e) {
			KLogger.error("Runner - Possible attempt to run job to an unknown host ");
			throw new KJobRestartException(e);
		} catch(IOException e) {
			KLogger.error("Runner - IO error has occurred  ");
			throw new KRuntimeException(e);			
		}


	}

}
