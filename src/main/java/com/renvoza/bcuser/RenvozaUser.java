/*
 * Mutable holder for the user center's user, carrying only the login id.
 */
package com.renvoza.bcuser;

/**
 * 用户中心返回的用户
 * 
 */
public class RenvozaUser {
	private String loginid;

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

}
