/*
 * Stand-in for the server framework's Starter: loads <server.home>/conf/system_properties.conf, where
 * it exists, into the system properties.
 */
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Starter {

	public static void loadSystemProperties() throws IOException {
		File conf = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
		if (conf.exists()) {
			Properties props = new Properties();
			try (FileInputStream input = new FileInputStream(conf)) {
				props.load(input);
			}
			System.getProperties().putAll(props);
		}
	}
}
