/*
 * Per-thread holder of the current RenvozaUserRole, filled by the interceptor's preHandle and
 * cleared there and in postHandle; getUserRole returns null outside that span.
 */
package com.renvoza.bcuser;

/**
 * 用户角色上下文
 * 
 */
public class RenvozaUserRoleContext {
	private static final ThreadLocal<RenvozaUserRole> USER_TL = new ThreadLocal<>();
	
	public static void register(RenvozaUserRole userRole) {
		USER_TL.set(userRole);
	}
	public static RenvozaUserRole getUserRole() {
		return  USER_TL.get();
	}
	public static void destory() {
		USER_TL.set(null);
	}
}
