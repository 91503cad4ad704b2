/*
 * Loads bcuser.properties from the classpath once, in the static initialiser when the class is
 * first used, into a static Properties that every lookup reads. A missing file or a read error is
 * only logged and leaves the table empty, so lookups then give null or the supplied default.
 */
package com.renvoza.bcuser.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取classpath下的bcuser.properties
 * 
 */
public class BcUserPropsUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(BcUserPropsUtil.class);
	private static final Properties PROPS = new Properties();

	static {
		try (InputStream in = BcUserPropsUtil.class.getClassLoader().getResourceAsStream("bcuser.properties")) {
			if (in == null) {
				LOGGER.error("bcuser.properties not found on classpath");
			} else {
				PROPS.load(in);
			}
		} catch (IOException e) {
			LOGGER.error("read bcuser.properties error", e);
		}
	}

	public static String getProperty(String key) {
		return PROPS.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return PROPS.getProperty(key, defaultValue);
	}

}
