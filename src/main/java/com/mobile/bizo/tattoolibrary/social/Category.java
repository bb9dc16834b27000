package com.mobile.bizo.tattoolibrary.social;

/**
 * A category of the users' gallery (row of table Categories).
 */
public class Category {
	private final int id;
	private final String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
