/*
 * Unit tests for globusRSL that need no network: splitting a multi-request into component
 * descriptions, reading quoted, multiple and paired values, and setting and removing attributes in
 * a held description.
 */
package org.bralevo.JDL;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GlobusRSLTest {
	private final globusRSL rsl = new globusRSL();

	@Test
	public void splitsMultiRequestAndKeepsSingleRequest() {
		// The parts are separated by spaces and a newline; each comes back trimmed and without its
		// outer parentheses, while text not starting with + comes back whole.
		List<String> cds = rsl.getComponentsDescription(" +( &(executable=/bin/a)(count=2) )\n(&(executable=\"/bin/b c\"))");
		assertEquals(Arrays.asList("&(executable=/bin/a)(count=2)", "&(executable=\"/bin/b c\")"), cds);
		assertEquals(Arrays.asList("&(executable=/bin/a)"), rsl.getComponentsDescription("&(executable=/bin/a)"));
	}

	@Test
	public void readsQuotedMultipleAndPairedValues() {
		// Names differ in case; "say ""hi""" holds doubled quotes that come back single, and (A 1)
		// comes back as A=1.
		String cds = "&(EXECUTABLE=/bin/echo)(arguments=\"a b\" c \"say \"\"hi\"\"\")(environment=(A 1)(B \"x y\"))";
		assertEquals("/bin/echo", rsl.getSingle("executable", cds));
		assertEquals(Arrays.asList("a b", "c", "say \"hi\""), rsl.getMulti("Arguments", cds));
		assertEquals(Arrays.asList("A=1", "B=x y"), rsl.getMulti("environment", cds));
		assertNull(rsl.getSingle("stdout", cds));
		assertNull(rsl.getMulti("stdout", cds));
	}

	@Test
	public void setsAndRemovesAttributes() {
		globusRSL held = new globusRSL("&(executable=/bin/date)(stdout=out)(stagein=in.txt)");
		held.set("STDOUT", "https://host:1/dir/out");
		held.set("stderr", "err");
		held.remove("stagein");
		assertEquals("https://host:1/dir/out", held.getSingle("stdout"));
		assertEquals("err", held.getSingle("stderr"));
		assertNull(held.getSingle("stagein"));
		// Both stageout and stageOut go, because remove repeats find until nothing matches and
		// find ignores case.
		assertEquals("&(count=1)", rsl.remove("stageout", "&(stageout=a)(count=1)(stageOut=(b c))"));
	}
}
