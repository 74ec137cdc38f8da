package org.bralevo.common;

import org.bralevo.DM.IFileTransfer;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.internals.KRuntimeException;

/**
 * Holds the data manager and the job description language a runner registered.
 */
public class RFModuleFactory {
	private static IFileTransfer dm;
	private static JobDescriptionLanguage jdl;

	public static void registerDM(IFileTransfer fileTransfer) { dm = fileTransfer; }
	public static void registerJDL(JobDescriptionLanguage language) { jdl = language; }
	public static IFileTransfer getDM() { return dm; }
	public static JobDescriptionLanguage getJDL() { return jdl; }

	/** A new instance of the registered language that holds cds. */
	public static JobDescriptionLanguage getJDL(String cds) {
		try {
			return jdl.getClass().getConstructor(String.class).newInstance(cds);
		} catch (ReflectiveOperationException e) {
			throw new KRuntimeException(e);
		}
	}
}
