package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * A user or attendee, stored in the person table with the server's personID as its key. The
 * signed-in user is also kept in the preferences as the JSON that toString writes, tokenID
 * included.
 */
public class Person extends AbstractModel {

	/** Sent by name as the source of a captured lead. */
	public enum FAVORITE_SOURCE {
		scanner
	}

	/** Retrofit calls made on the person alone. */
	public interface Service {
		@GET("?action=event.person.get")
		Call<Person> me(@Query("tokenID") String tokenID, @Query("eventID") String eventID);
	}

	@DatabaseField(id = true)
	private int personID;
	@DatabaseField
	private String tokenID;
	@DatabaseField
	private String name;
	@DatabaseField
	private String username;
	@DatabaseField
	private String email;
	@DatabaseField
	private String image;
	@DatabaseField
	private String headline;
	@DatabaseField
	private String role;
	@DatabaseField
	private String company;
	@DatabaseField
	private String city;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String summary;
	@DatabaseField
	private String facebookID;
	@DatabaseField
	private String linkedInID;
	@DatabaseField
	private String qrCode;
	@DatabaseField
	private String ebQrCode;
	@DatabaseField
	private String nfc;
	@DatabaseField
	private String message;
	@DatabaseField
	private String feedbackTitle;
	@DatabaseField
	private String feedbackSubtitle;
	@DatabaseField
	private String feedbackExtra;
	@DatabaseField
	private String voucherJson;
	/** JSON array of the person's tags, of every event; getTags keeps those of one event. */
	@DatabaseField
	private String tags;
	@DatabaseField
	private boolean favorite;
	@DatabaseField
	private boolean ally;
	@DatabaseField
	private boolean privateProfile;
	@DatabaseField
	private boolean present;
	@DatabaseField
	private boolean staff;
	@DatabaseField
	private boolean sponsor;
	@DatabaseField
	private boolean checkInController;
	@DatabaseField
	private boolean sponsorController;
	@DatabaseField
	private String scope;
	/** People come from the networking download unless the server says "0". */
	@DatabaseField
	private boolean downloaded = true;

	private boolean lodgingRoomConfirmed;
	private List<Tag> tagList;

	public Person() {
	}

	public Person(JSONObject json) {
		this(new JsonParser().parse(json.toString()).getAsJsonObject());
	}

	/**
	 * personID must be numeric. Flags are "1"/"0"; a missing tags array leaves no tags.
	 */
	public Person(JsonObject json) {
		personID = Integer.parseInt(getWithEH(json, "personID"));
		tokenID = getWithEH(json, "tokenID");
		name = getWithEH(json, "name");
		username = getWithEH(json, "username");
		email = getWithEH(json, "email");
		image = getWithEH(json, "image");
		headline = getWithEH(json, "headline");
		role = getWithEH(json, "role");
		company = getWithEH(json, "company");
		city = getWithEH(json, "city");
		telephone = getWithEH(json, "telephone");
		summary = getWithEH(json, "summary");
		facebookID = getWithEH(json, "facebookID");
		linkedInID = getWithEH(json, "linkedInID");
		qrCode = getWithEH(json, "qrCode");
		ebQrCode = getWithEH(json, "ebQrCode");
		nfc = getWithEH(json, "nfc");
		message = getWithEH(json, "message");
		feedbackTitle = getWithEH(json, "feedbackTitle");
		feedbackSubtitle = getWithEH(json, "feedbackSubtitle");
		feedbackExtra = getWithEH(json, "feedbackExtra");
		JsonElement voucher = json.get("voucherJson");
		voucherJson = voucher != null && voucher.isJsonPrimitive() ? voucher.getAsString() : null;
		JsonElement tagArray = json.get("tags");
		tags = tagArray != null && tagArray.isJsonArray() ? tagArray.toString() : "[]";
		favorite = getWithEH(json, "favorite").equals("1");
		ally = getWithEH(json, "ally").equals("1");
		privateProfile = getWithEH(json, "private").equals("1");
		present = getWithEH(json, "present").equals("1");
		staff = getWithEH(json, "staff").equals("1");
		sponsor = getWithEH(json, "sponsor").equals("1");
		checkInController = getWithEH(json, "checkInController").equals("1");
		sponsorController = getWithEH(json, "sponsorController").equals("1");
		scope = getWithEH(json, "scope");
		downloaded = !getWithEH(json, "downloaded").equals("0");
	}

	/**
	 * The JSON that Person(JSONObject) reads back, token and cached voucher included.
	 */
	@Override
	public String toString() {
		JsonObject json = new JsonObject();
		json.addProperty("personID", personID);
		json.addProperty("tokenID", tokenID);
		json.addProperty("name", name);
		json.addProperty("username", username);
		json.addProperty("email", email);
		json.addProperty("image", image);
		json.addProperty("headline", headline);
		json.addProperty("role", role);
		json.addProperty("company", company);
		json.addProperty("city", city);
		json.addProperty("telephone", telephone);
		json.addProperty("summary", summary);
		json.addProperty("facebookID", facebookID);
		json.addProperty("linkedInID", linkedInID);
		json.addProperty("qrCode", qrCode);
		json.addProperty("ebQrCode", ebQrCode);
		json.addProperty("nfc", nfc);
		json.addProperty("message", message);
		json.addProperty("feedbackTitle", feedbackTitle);
		json.addProperty("feedbackSubtitle", feedbackSubtitle);
		json.addProperty("feedbackExtra", feedbackExtra);
		json.addProperty("voucherJson", voucherJson);
		json.add("tags", new JsonParser().parse(tags == null ? "[]" : tags));
		json.addProperty("favorite", favorite ? "1" : "0");
		json.addProperty("ally", ally ? "1" : "0");
		json.addProperty("private", privateProfile ? "1" : "0");
		json.addProperty("present", present ? "1" : "0");
		json.addProperty("staff", staff ? "1" : "0");
		json.addProperty("sponsor", sponsor ? "1" : "0");
		json.addProperty("checkInController", checkInController ? "1" : "0");
		json.addProperty("sponsorController", sponsorController ? "1" : "0");
		json.addProperty("scope", scope);
		json.addProperty("downloaded", downloaded ? "1" : "0");
		return json.toString();
	}

	/**
	 * Saves the people of a list and binds each one to the event of the list, one list at a time
	 * (the networking tabs load theirs together, and a row must not be created twice).
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public synchronized void onPeopleListSave(PersonService.PeopleListSaveEvent ev) {
		if (ev.peopleList == null || ev.context == null)
			return;
		for (Person person : ev.peopleList) {
			person.saveToBD(ev.context);
			if (ev.event != null)
				person.bindEvent(ev.event, ev.context);
		}
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getPersonDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the PersonEvent row that puts this person in the event's people, once.
	 */
	public void bindEvent(Event event, Context context) {
		try {
			Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(context).getPersonEventDao();
			if (dao.queryBuilder().where().eq(PersonEvent.PERSON_ID_FIELD_NAME, personID)
					.and().eq(PersonEvent.EVENT_ID_FIELD_NAME, event.getEventID()).countOf() == 0)
				dao.create(new PersonEvent(this, event));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Asks the service for this person's entry in the event; PersonService then stores it as the signed-in user. */
	public void refresh(Event event, Context context) {
		EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, context.getApplicationContext()));
	}

	public static Service getService(Context context) {
		return NetworkHelper.getRetrofit(context).create(Service.class);
	}

	//<editor-fold desc="tags">
	private List<Tag> getTagList() {
		if (tagList == null) {
			tagList = new ArrayList<>();
			try {
				for (JsonElement element : new JsonParser().parse(tags).getAsJsonArray())
					tagList.add(new Tag(element.getAsJsonObject()));
			} catch (Exception e) {
				// No or unreadable tags: the list stays as far as it got.
			}
		}
		return tagList;
	}

	private void storeTagList() {
		JsonArray array = new JsonArray();
		for (Tag tag : tagList) {
			JsonObject json = new JsonObject();
			json.addProperty("tagID", tag.getId());
			json.addProperty("eventID", tag.getEventID());
			json.addProperty("name", tag.getName());
			json.addProperty("color", tag.getColor());
			json.addProperty("type", tag.getType() == null ? "person" : tag.getType().name());
			array.add(json);
		}
		tags = array.toString();
	}

	public List<Tag> getTags(Event event) {
		List<Tag> out = new ArrayList<>();
		for (Tag tag : getTagList()) {
			if (event != null && tag.getEventID() == event.getEventID())
				out.add(tag);
		}
		return out;
	}

	/** The tags of the current event. */
	public List<Tag> getTags(Context context) {
		return getTags(GlobalContents.getGlobalContents(context).getCurrentEvent());
	}

	public void setTags(List<Tag> tags) {
		tagList = new ArrayList<>(tags);
		storeTagList();
	}

	public boolean hasAnyOfTags(List<Tag> filter, Context context) {
		List<Tag> own = getTags(context);
		for (Tag tag : filter) {
			if (own.contains(tag))
				return true;
		}
		return false;
	}

	public void bindTag(Tag tag, Context context) {
		if (!getTagList().contains(tag)) {
			tagList.add(tag);
			storeTagList();
		}
		try {
			Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
			if (dao.queryBuilder().where().eq(PersonTag.PERSON_ID_FIELD_NAME, personID)
					.and().eq(PersonTag.TAG_ID_FIELD_NAME, tag.getId()).countOf() == 0)
				dao.create(new PersonTag(this, tag));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void dismissTag(Tag tag, Context context) {
		if (getTagList().remove(tag))
			storeTagList();
		try {
			DeleteBuilder<PersonTag, Integer> delete = ContentHelper.getDbHelper(context).getPersonTagDao().deleteBuilder();
			delete.where().eq(PersonTag.PERSON_ID_FIELD_NAME, personID).and().eq(PersonTag.TAG_ID_FIELD_NAME, tag.getId());
			delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	//</editor-fold>

	/**
	 * Search match on name, headline, company, role and the names of the event's tags. The text
	 * is expected in lower case.
	 */
	public boolean isSimilar(String text, Event event) {
		String plain = normalize(text);
		for (String field : new String[]{name, headline, company, role}) {
			if (field != null && normalize(field).contains(plain))
				return true;
		}
		for (Tag tag : getTags(event)) {
			if (tag.getName() != null && normalize(tag.getName()).contains(plain))
				return true;
		}
		return false;
	}

	/** Puts this person's data in the {{name}}, {{role}}, {{company}} and {{headline}} placeholders. */
	public String tokenizeMessage(String text) {
		if (text == null)
			return null;
		return text.replace("{{name}}", plain(name)).replace("{{role}}", plain(role))
				.replace("{{company}}", plain(company)).replace("{{headline}}", plain(headline));
	}

	private static String plain(String s) {
		return s == null ? "" : s;
	}

	/** First letters of the first and last names, upper case. */
	public String getInitials() {
		String[] words = plain(name).trim().split("\\s+");
		String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
		if (words.length > 1)
			initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase();
	}

	/**
	 * The QR code of this person, or the one stored in the database when this copy has none.
	 */
	public String getQRCode(Context context) {
		if (qrCode != null && !qrCode.isEmpty())
			return qrCode;
		try {
			Person stored = ContentHelper.getDbHelper(context).getPersonDao().queryForId(personID);
			if (stored != null && stored.qrCode != null)
				qrCode = stored.qrCode;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plain(qrCode);
	}

	//<editor-fold desc="legacy requests">
	private static HttpClientHelper request(String action, String tokenID) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", action);
		helper.addParamForGet("tokenID", tokenID);
		return helper;
	}

	/** Answers data[0], the person in the event. */
	public static void find(String eventID, String personID, String tokenID, DefAPI api) {
		HttpClientHelper helper = request("event.person.get", tokenID);
		helper.addParamForGet("eventID", eventID);
		helper.addParamForGet("personID", personID);
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/** Unbinds this device from the user's push notifications. */
	public void dismissThisDevice(Context context, DefAPI api) {
		HttpClientHelper helper = request("person.device.dismiss", tokenID);
		helper.addParamForGet("deviceKey", ConfigureGcm.getInstance().getRegistrationId(context));
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/**
	 * Sends the named fields with their current values as person.edit content, a JSON array of
	 * key/value pairs.
	 */
	public void edit(String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		JsonArray content = new JsonArray();
		for (String field : fields) {
			JsonObject pair = new JsonObject();
			pair.addProperty("key", field);
			pair.addProperty("value", String.valueOf(getValueOfField(field)));
			content.add(pair);
		}
		HttpClientHelper helper = request("person.edit", tokenID);
		helper.addParamForPost("content", content.toString());
		api.newRequest(helper, DefAPI.POST, api.getDelegateReceiver());
	}

	public void updateFacebook(String facebookToken, DefAPI api) {
		HttpClientHelper helper = request("facebook.update", tokenID);
		helper.addParamForGet("facebookToken", facebookToken);
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/** Answers data[0] with the "private" flag of this person in the event. */
	public void loadPrivacy(int eventID, DefAPI api) {
		HttpClientHelper helper = request("event.person.get", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	public void updatePrivacy(int eventID, boolean isPrivate, DefAPI api) {
		privateProfile = isPrivate;
		HttpClientHelper helper = request("event.person.operate", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		helper.addParamForGet("key", "private");
		helper.addParamForPost("value", isPrivate ? "1" : "0");
		api.newRequest(helper, DefAPI.POST, api.getDelegateReceiver());
	}

	/**
	 * Marks or unmarks this person as a favorite of the user in the event, here and on the
	 * server; the server's answer is not awaited.
	 */
	public void setFavorite(boolean favorite, Person user, Event event) {
		this.favorite = favorite;
		HttpClientHelper helper = request(favorite ? "person.favorite.bind" : "person.favorite.dismiss", user.getTokenID());
		helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
		helper.addParamForGet("personID", String.valueOf(personID));
		DefAPI api = new DefAPI(new Delegate() {
			@Override
			public void requestResults(boolean isOnline, Response<String> response, JSONObject result, String value) {
			}

			@Override
			public Context getContext() {
				return null;
			}
		});
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}
	//</editor-fold>

	//<editor-fold desc="roles">
	public boolean isStaff(Context context) {
		return staff;
	}

	public boolean isSponsor() {
		return sponsor;
	}

	public boolean isCheckInController() {
		return checkInController;
	}

	public boolean isSponsorController() {
		return sponsorController;
	}

	/** People with a system account, who may link Facebook and LinkedIn. */
	public boolean isScopeSystem() {
		return "system".equals(scope);
	}
	//</editor-fold>

	//<editor-fold desc="getters and setters">
	public int getPersonID() {
		return personID;
	}

	public void setPersonID(int personID) {
		this.personID = personID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public String getLinkedInID() {
		return linkedInID;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getNfc() {
		return nfc;
	}

	public void setNfc(String nfc) {
		this.nfc = nfc;
	}

	/** The itinerary text. */
	public String getMessage() {
		return message;
	}

	public String getFeedbackTitle() {
		return feedbackTitle;
	}

	public String getFeedbackSubtitle() {
		return feedbackSubtitle;
	}

	public String getFeedbackExtra() {
		return feedbackExtra;
	}

	public String getVoucherJson() {
		return voucherJson;
	}

	public void setVoucherJson(String voucherJson) {
		this.voucherJson = voucherJson;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isAlly() {
		return ally;
	}

	public boolean isPrivate() {
		return privateProfile;
	}

	public boolean isPresent() {
		return present;
	}

	public boolean isLodgingRoomConfirmed() {
		return lodgingRoomConfirmed;
	}

	public void setLodgingRoomConfirmed(boolean lodgingRoomConfirmed) {
		this.lodgingRoomConfirmed = lodgingRoomConfirmed;
	}
	//</editor-fold>
}
