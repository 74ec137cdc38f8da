package org.bralevo.JDL;

import java.util.List;

/**
 * A job description language. An instance holds one component description (CDS).
 */
public abstract class JobDescriptionLanguage {
	protected String cds;

	public String getCDS() { return cds; }

	/** Splits a job description into the descriptions of its components. */
	public abstract List<String> getComponentsDescription(String jds);

	/** The value of attr in cds, or null. */
	public abstract String getSingle(String attr, String cds);

	public String getSingle(String attr) { return getSingle(attr, cds); }

	/** The values of attr in cds, or null. */
	public abstract List<String> getMulti(String attr, String cds);

	/** Replaces or adds attr in the held description. */
	public abstract void set(String attr, String value);

	/** rsl without attr. */
	public abstract String remove(String attr, String rsl);

	public void remove(String attr) { cds = remove(attr, cds); }
}
