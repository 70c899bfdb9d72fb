package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * A company link listed in the menu.
 */
public class LinkItem extends AbstractModel {

	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String link;

	public LinkItem() {
	}

	public LinkItem(JsonObject json) {
		id = Integer.parseInt(getWithEH(json, "id"));
		title = getWithEH(json, "title");
		link = getWithEH(json, "link");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Two links are the same link when their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof LinkItem && ((LinkItem) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
