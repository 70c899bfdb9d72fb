package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * A sponsor category, such as "Gold". The id is the index the server gives the category.
 */
public class Category {

	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String name;

	public Category() {
	}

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
