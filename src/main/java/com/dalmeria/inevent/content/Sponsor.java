package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sponsor or exhibitor of an event. Its category is set from the list it came in.
 */
public class Sponsor extends AbstractModel {

	@DatabaseField(id = true)
	private int sponsorID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String companyName;
	@DatabaseField
	private String logo;
	@DatabaseField
	private String website;
	@DatabaseField
	private String email;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String bio;
	/** JSON array of Tag objects. */
	@DatabaseField
	private String tags;
	@DatabaseField(foreign = true)
	private Category category;

	public Sponsor() {
	}

	public Sponsor(JsonObject json) {
		sponsorID = Integer.parseInt(getWithEH(json, "sponsorID"));
		eventID = parseInt(getWithEH(json, "eventID"), 0);
		companyName = getWithEH(json, "companyName");
		logo = getWithEH(json, "logo");
		website = getWithEH(json, "website");
		email = getWithEH(json, "email");
		telephone = getWithEH(json, "telephone");
		bio = getWithEH(json, "bio");
		JsonElement tagList = json.get("tagList");
		tags = tagList != null && tagList.isJsonArray() ? tagList.toString() : "[]";
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getSponsorDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tags that cannot be read are left out.
	 */
	public List<Tag> getTagList() {
		List<Tag> tagList = new ArrayList<>();
		for (JsonElement tag : new JsonParser().parse(tags).getAsJsonArray()) {
			try {
				tagList.add(new Tag(tag.getAsJsonObject()));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return tagList;
	}

	public int getSponsorID() {
		return sponsorID;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getLogo() {
		return logo;
	}

	public String getWebsite() {
		return website;
	}

	public String getEmail() {
		return email;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getBio() {
		return bio;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Two rows are the same sponsor when their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Sponsor && ((Sponsor) obj).sponsorID == sponsorID;
	}

	@Override
	public int hashCode() {
		return sponsorID;
	}
}
