package com.dalmeria.inevent.content;

import org.json.JSONObject;

/**
 * A sponsor ad of the event. weight is the number of times it is still to be shown; ads sort by
 * weight, and the heaviest, at the end of a sorted list, is shown first.
 */
public class Ad extends AbstractModel implements Comparable<Ad> {

	private int id;
	private String image;
	private String link;
	private int weight;
	private boolean splash;

	public Ad(JSONObject json) {
		id = parseInt(getWithEH(json, "id"), 0);
		image = getWithEH(json, "image");
		link = getWithEH(json, "link");
		weight = parseInt(getWithEH(json, "weight"), 1);
		splash = getWithEH(json, "splash").equals("1");
	}

	@Override
	public int compareTo(Ad another) {
		return weight - another.weight;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isSplash() {
		return splash;
	}
}
