/*
 * Holds the authenticated user with its roles and branches; the interceptor caches it in the
 * session and registers it on the current thread. The constructor keeps the given lists as they
 * are, so later changes to those lists show up here.
 */
package com.renvoza.bcuser;

import java.util.List;

/**
 * 用户角色
 * 
 */
public class RenvozaUserRole {
	private RenvozaUser user;
	private List<LdapInfo> roles;
	private List<Branch> branch;

	public RenvozaUserRole() {}

	public RenvozaUserRole(RenvozaUser user, List<LdapInfo> roles, List<Branch> branch) {
		this.user = user;
		this.roles = roles;
		this.branch = branch;
	}

	public RenvozaUser getUser() {
		return user;
	}

	public void setUser(RenvozaUser user) {
		this.user = user;
	}

	public List<LdapInfo> getRoles() {
		return roles;
	}

	public void setRoles(List<LdapInfo> roles) {
		this.roles = roles;
	}

	public List<Branch> getBranch() {
		return branch;
	}

	public void setBranch(List<Branch> branch) {
		this.branch = branch;
	}

}
