package org.bralevo.JDL;

import java.util.ArrayList;
import java.util.List;

/**
 * Globus RSL: a request &(attr=value)..., or a multi-request +(&...)(&...). Values are words,
 * double-quoted strings or parenthesised sequences; attribute names ignore case.
 */
public class globusRSL extends JobDescriptionLanguage {

	public globusRSL() {}

	public globusRSL(String cds) { this.cds = cds; }

	/** The index just past the word, quoted string or parenthesised sequence starting at i. */
	private static int skip(String s, int i) {
		char c = s.charAt(i);
		if (c == '"') {
			for (i++; i < s.length(); i++)
				if (s.charAt(i) == '"') {
					if (i + 1 < s.length() && s.charAt(i + 1) == '"') i++;
					else return i + 1;
				}
			return i;
		}
		if (c == '(') {
			for (i++; i < s.length() && s.charAt(i) != ')';)
				i = Character.isWhitespace(s.charAt(i)) ? i + 1 : skip(s, i);
			return Math.min(i + 1, s.length());
		}
		int start = i;
		while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()\"".indexOf(s.charAt(i)) < 0) i++;
		return Math.max(i, start + 1);
	}

	/** Start and end of each element of s. */
	private static List<int[]> elements(String s) {
		List<int[]> found = new ArrayList<int[]>();
		for (int i = 0; i < s.length();) {
			if (Character.isWhitespace(s.charAt(i))) { i++; continue; }
			int end = skip(s, i);
			found.add(new int[] { i, end });
			i = end;
		}
		return found;
	}

	/** Start and end of the relation (attr=...) in rsl, or null. */
	private static int[] find(String attr, String rsl) {
		if (rsl == null) return null;
		for (int[] e : elements(rsl)) {
			String rel = rsl.substring(e[0], e[1]);
			int eq = rel.indexOf('=');
			if (rel.startsWith("(") && eq > 0 && rel.substring(1, eq).trim().equalsIgnoreCase(attr))
				return e;
		}
		return null;
	}

	/** The values of a value sequence; a parenthesised (NAME value) comes back as NAME=value. */
	private static List<String> values(String seq) {
		List<String> values = new ArrayList<String>();
		for (int[] e : elements(seq)) {
			String v = seq.substring(e[0], e[1]);
			if (v.startsWith("\""))
				v = v.substring(1, v.length() - (v.length() > 1 && v.endsWith("\"") ? 1 : 0)).replace("\"\"", "\"");
			else if (v.startsWith("("))
				v = String.join("=", values(v.substring(1, v.endsWith(")") ? v.length() - 1 : v.length())));
			values.add(v);
		}
		return values;
	}

	@Override
	public List<String> getComponentsDescription(String jds) {
		String s = jds.trim();
		List<String> cds = new ArrayList<String>();
		if (!s.startsWith("+")) {
			cds.add(s);
			return cds;
		}
		String requests = s.substring(1);
		for (int[] e : elements(requests))
			if (requests.charAt(e[0]) == '(')
				cds.add(requests.substring(e[0] + 1, e[1] - 1).trim());
		return cds;
	}

	@Override
	public List<String> getMulti(String attr, String cds) {
		int[] e = find(attr, cds);
		if (e == null) return null;
		String rel = cds.substring(e[0], e[1]);
		return values(rel.substring(rel.indexOf('=') + 1, rel.endsWith(")") ? rel.length() - 1 : rel.length()));
	}

	@Override
	public String getSingle(String attr, String cds) {
		List<String> values = getMulti(attr, cds);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public void set(String attr, String value) {
		String rel = "(" + attr + "=\"" + value.replace("\"", "\"\"") + "\")";
		int[] e = find(attr, cds);
		cds = e == null ? cds + rel : cds.substring(0, e[0]) + rel + cds.substring(e[1]);
	}

	@Override
	public String remove(String attr, String rsl) {
		for (int[] e; (e = find(attr, rsl)) != null;)
			rsl = rsl.substring(0, e[0]) + rsl.substring(e[1]);
		return rsl;
	}
}
