/*
 * Performs a plain HTTP GET and returns the whole body decoded with the given charset, or null
 * after logging if anything fails.
 */
package com.renvoza.bcuser.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求工具
 * 
 */
public class HttpUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);

	/**
	 * GET请求，返回按charset解码的内容，失败返回null
	 */
	public static String doFormGet(String url, String charset) {
		try (InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream()) {
			// An HTTP error status such as 500 makes getInputStream throw, and an unknown charset
			// name throws UnsupportedEncodingException; both are IOExceptions and end as null.
			return new String(in.readAllBytes(), charset);
		} catch (IOException e) {
			LOGGER.error("http get {} error", url, e);
			return null;
		}
	}

}
