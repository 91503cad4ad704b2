/*
 * Returns the value of the first cookie whose name matches exactly, or null when none matches or
 * the array is null.
 */
package com.renvoza.bcuser.util;

import javax.servlet.http.Cookie;

/**
 * web工具
 * 
 */
public class WebUtil {

	/**
	 * 取指定名称的cookie值，没有返回null
	 */
	public static String getCookie(String name, Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName()))
					return cookie.getValue();
			}
		}
		return null;
	}

}
