/*
 * Holds one role from the user center, with uid, ou, cn and gidNumber set only through the
 * constructor; the example and the tests display roles by cn.
 */
package com.renvoza.bcuser;

/**
 * 用户中心返回的角色
 * 
 */
public class LdapInfo {
	private String uid;
	private String ou;
	private String cn;
	private String gidNumber;

	public LdapInfo(String uid, String ou, String cn, String gidNumber) {
		this.uid = uid;
		this.ou = ou;
		this.cn = cn;
		this.gidNumber = gidNumber;
	}

	public String getUid() {
		return uid;
	}

	public String getOu() {
		return ou;
	}

	public String getCn() {
		return cn;
	}

	public String getGidNumber() {
		return gidNumber;
	}

}
