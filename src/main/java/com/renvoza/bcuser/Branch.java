/*
 * Holds one branch as the user center returns it, with id, gtId and name set only through the
 * constructor and never changed after.
 */
package com.renvoza.bcuser;

/**
 * 用户中心返回的机构
 * 
 */
public class Branch {
	private Integer id;
	private String gtId;
	private String name;

	public Branch(Integer id, String gtId, String name) {
		this.id = id;
		this.gtId = gtId;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getGtId() {
		return gtId;
	}

	public String getName() {
		return name;
	}

}
