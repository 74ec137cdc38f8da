package org.bralevo.runnersFramework;

import java.io.IOException;
import java.net.MalformedURLException;

import org.globus.gram.Gram;
import org.globus.gram.GramException;
import org.globus.gram.GramJob;
import org.globus.gram.GramJobListener;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.io.gass.server.GassServer;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.bralevo.DM.GridftpClient;
import org.bralevo.DM.IFileTransfer;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.JDL.globusRSL;
import org.bralevo.common.RFModuleFactory;
import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.KJobRestartException;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.Utils;

public abstract class GlobusRunners extends AbstractRunner implements GramJobListener {
	private String jobmanager = null;
	private GassServer gass = null;
	protected String gassURL = null;
	private final int SECONDSLEFT = 20;
	
	/**
	 * valid GRAM Job Submit status.
	 */
	private final int GRAMJOB_SUCCESS = 0;

	/**
	 * Constructs globus runners.
	 */
	public GlobusRunners() {
		if(!validProxy())
			System.exit(-1);
		
		//Creates  JDL and Data Manager state objects  
		JobDescriptionLanguage jdl = new globusRSL();
		IFileTransfer dm = new GridftpClient();
		
		//Registers JDL and DM in factory
		RFModuleFactory.registerDM(dm);
		RFModuleFactory.registerJDL(jdl);

		//finds needed relevant configuration properties
		
		jobmanager = Utils.readConfigFile("JOBMANAGER_SPECIFIC",
				Globals.Module.RUNNERS);
		KLogger.debug("The job manager is " + jobmanager);
		
	}

	/**
	 * Checks that the default proxy is valid and does not expire within
	 * SECONDSLEFT seconds.
	 * @return true if the proxy is valid and has enough time left
	 */
	private boolean validProxy() {
		GlobusCredential globusCred;
		try {
			globusCred = GlobusCredential.getDefaultCredential();
			globusCred.verify();
			if (globusCred.getTimeLeft() < SECONDSLEFT) {
				throw new GlobusCredentialException(
						GlobusCredentialException.EXPIRED, "expired00",
						new Object[] { "Less than " + SECONDSLEFT + " seconds left." });
			}
			return true;
		} catch (GlobusCredentialException | RuntimeException e1) { // jglobus 2.1.0 throws RuntimeException("proxy not found") for a missing proxy
			System.err.println("Globus - Proxy expired, run grid-proxy-init again.\n" + e1.getMessage());
			return false;
		}
	}

	/**
	 * Enables the gass capability.
	 * 
	 * @param component
	 * @throws Exception
	 */
	private void enableGass(JCompRunnerInfo component) throws Exception {
		if (gassURL == null)
			gassURL = getGASSURL();

		JobDescriptionLanguage JDL = RFModuleFactory.getJDL(component
				.getCds());

		/*
		 * Redirects stdout and stderr through the GASS server. Relative file
		 * names are resolved against the current working directory; when no
		 * redirection is given, /dev/stdout and /dev/stderr are used.
		 */
		String exe = JDL.getSingle("executable");
		if (null == exe) {
			KLogger.error("GRAM   - Executable has not been specified in your JDF");
			System.exit(-1);
		}

		String stdout = JDL.getSingle("stdout");
		if (null == stdout)
			stdout = "/dev/stdout";
		else if (stdout.indexOf("/") == -1)
			stdout = System.getenv("PWD") + "/" + stdout;

		JDL.set("stdout", gassURL + stdout);

		String stderr = JDL.getSingle("stderr");
		if (null == stderr)
			stderr = "/dev/stderr";
		else if (stderr.indexOf("/") == -1)
			stderr = System.getenv("PWD") + "/" + stderr;

		JDL.set("stderr", gassURL + stderr);

		JDL.remove("stagein");

		component.setCds(JDL.getCDS());
	}

	/**
	 * Shuts down the GASS server (native implementation).
	 */
	public native String gassShutdown();

	/**
	 * Gets GASS url.
	 * 
	 * @return gass.getURL() + "/"
	 */
	public String getGASSURL() {
		if (null == gass) {
			try {
				gass = new GassServer();
			} catch (IOException e) {
				KLogger.error("Runner - GASS could not be started ");
				if (KLogger.isVerbose())
					e.printStackTrace();
				throw new KJobRestartException(e);
			}
		}

		return gass.getURL() + "/";
	}

	/**
	 * Creates a GramJob object for the given RSL, without stage-in and
	 * stage-out.
	 * 
	 * @return gramjob object
	 */
	private GramJob createGramJob(GSSCredential proxy,
			GramJobListener listener, String rsl) {

		GramJob gramjob;
		JobDescriptionLanguage JDL = RFModuleFactory.getJDL();

		try {
			rsl = JDL.remove("stageout", rsl);
			rsl = JDL.remove("stagein", rsl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		gramjob = new GramJob(proxy, rsl);
		gramjob.addListener(listener);

		return gramjob;
	}

	/**
	 * Submits a component through GRAM.
	 * 
	 * @param component
	 *            The component holding the execution info to submit.
	 * @return The error status.
	 */
	private int submitGram(JCompRunnerInfo component) {
		GramJob gramJob;
		try {

			// Selecting jobmanager
			if (!jobmanager.equals("NULL")) {
				component.setExecSite(component.getExecSite() + "/"
						+ jobmanager);
			}

			gramJob = createGramJob(null, this, component.getCds());
			Gram.request(component.getExecSite(), gramJob);
			if (null != gramJob)
				Gram.registerListener(gramJob);
			else
				KLogger.error("Runner - Could not register a listener to GRAM for "
								+ component.getComponentNo());

			component.setExecID(gramJob.getIDAsString());
			return GRAMJOB_SUCCESS;

		} catch (GramException ge) {
			KLogger.error("Runner - Job submit error: "
					+ ge.getMessage() + " rmc = " + component.getExecSite()
					+ " error code " + ge.getErrorCode());
			if(KLogger.isVerbose()){
				KLogger.debug("RSL:  RSL = " + component.getCds());
				ge.printStackTrace();
			}
			return ge.getErrorCode();
		} catch (GSSException gsse) {
			KLogger.error("Runner - Job ubmit error: "
					+ gsse.getMessage() + " rmc = " + component.getExecSite()
					+ " error code " + gsse.getMajor());
			if (KLogger.isVerbose()) { 
				KLogger.debug("RSL:  RSL = " + component.getCds());
				gsse.printStackTrace();
			}
			return GramException.CUSTOM_ERROR;
		} catch (Exception e) {
			KLogger.debug("Runner - submit error: "
					+ e.getMessage() + " RSL = " + component.getCds());
			if (KLogger.isVerbose())
				e.printStackTrace();
			return GramException.CUSTOM_ERROR;
		}
	}

	/**
	 * Returns the string corresponding to the errors received from GRAM.
	 * 
	 * @return String for the GRAM error
	 */
	private String getGramErrorString(int gramError) {
		try {
			return GramException.getMessage(gramError);
		} catch (Exception e) {
			return "Unknown GRAM error: " + gramError;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.bralevo.runnersFramework.AbstractRunner#stopComponents()
	 */
	@Override
	public void stopComponents(){
		KLogger.info("Runner - Cancelling job components");
		for (JCompRunnerInfo component : job.getComponents()) {
			try {
				if(null != component.getExecID()){
					GramJob gramJob = new GramJob(null);
					gramJob.setID(component.getExecID());
					Gram.cancel(gramJob);
				}
			} catch (GramException ge) {
				KLogger.error("Runner - GRAM error has occurred "
						+ "while stopping job components ");
				if (KLogger.isVerbose()) 
					ge.printStackTrace();
			} catch (GSSException e) {
				KLogger.error("Runner - GSS  error has occurred"
						 + " while  stopping job components ");
				if (KLogger.isVerbose()) 
					e.printStackTrace();
			} catch (MalformedURLException e) {
				KLogger.error("Runner - Invalid job contact " + component.getExecID());
			}
			component.setExecID(null);
			component.setStatus(Globals.Status.COMPONENT_FAIL);
			System.gc();
		}
				
	}

	/*
	 * (non-Javadoc)
	 * @see org.bralevo.runnersFramework.AbstractRunner#submitComponent(org.bralevo.internals.JCompRunnerInfo)
	 */
	@Override
	public int submitComponent(JCompRunnerInfo component) {
		
		try {
			enableGass(component);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KJobRestartException(e);
		}
		KLogger.debug("Runner - Submitting RSL: " + component.getCds());
		return submitGram(component);

	}

	/**
	 * Call back method for processing gram status messages.
	 */
	public void statusChanged(GramJob gramJob) {
		//The execution ID of a component comes from getIDAsString()
		String componentID = gramJob.getIDAsString();
		JCompRunnerInfo component = null;
		for (JCompRunnerInfo tmpcomponent : job.getComponents()) {
			if ((tmpcomponent.getExecID() != null) && 
					(tmpcomponent.getExecID().equals(componentID))) {
				component = tmpcomponent;
				break;
			}
		}
		if (component == null) {
			KLogger.error("Runner - Error when processing status "
			 + "message for component: " + componentID
			 + " It is likely that this is a bug, please report to KOALA developers");
			return;
		}

		int jobStatus = gramJob.getStatus();

		KLogger.info("GRAM   - Component" + component.getComponentNo()
		+ " @ " + component.getExecSite() + ": "+ GramJob.getStatusAsString(jobStatus));
		
		switch (jobStatus) {
		case GramJob.STATUS_FAILED:
			int gramError = gramJob.getError();
			KLogger.error("GRAM error: " + getGramErrorString(gramError)
					+ " (" + gramError + ")");
			component.setStatus(Globals.Status.COMPONENT_FAIL);
			break;

		case GramJob.STATUS_DONE:
			component.setStatus(Globals.Status.COMPONENT_DONE);
			if (job.isJobStatus(Globals.Status.COMPONENT_DONE)) {
				KLogger.info("Runner - Job " + job.getJobNo()
						+ " has completed successfully");
				postPhase(true);
				cleanUpRunner();

			}
		}
	}

}
