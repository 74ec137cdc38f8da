/*
 * Reads one setting from a properties-format file under KOALA_DIR/etc named after the module.
 */
package org.bralevo.internals;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Utils {
	/**
	 * Reads key from KOALA_DIR/etc/<module>.conf; a missing file or key throws KRuntimeException.
	 */
	public static String readConfigFile(String key, Globals.Module module) {
		Properties conf = new Properties();
		// The file is reread on each call; RUNNERS reads etc/runners.conf.
		try (Reader in = new FileReader(Globals.KOALA_DIR + "/etc/" + module.name().toLowerCase() + ".conf")) {
			conf.load(in);
		} catch (IOException e) {
			System.err.println("Cannot read the settings file: " + e.getMessage());
			throw new KRuntimeException(e);
		}
		String value = conf.getProperty(key);
		if (value == null) {
			System.err.println("Setting " + key + " is missing");
			throw new KRuntimeException();
		}
		// Properties keeps trailing spaces, so trim turns "VERBOSE = true " into "true".
		return value.trim();
	}
}
