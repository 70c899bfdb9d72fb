package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * A post of the event or company feed. eventID 0 marks a company post.
 */
public class Feed extends AbstractModel {

	@DatabaseField(id = true, columnName = "feedId")
	private int feedID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private int companyID;
	@DatabaseField
	private int personID;
	@DatabaseField
	private String type;
	@DatabaseField
	private String title;
	@DatabaseField
	private String text;
	@DatabaseField
	private String picture;
	@DatabaseField
	private String video;
	@DatabaseField
	private String externalUrl;
	@DatabaseField
	private String externalTitle;
	@DatabaseField
	private String externalPicture;
	@DatabaseField
	private String name;
	@DatabaseField
	private String headline;
	@DatabaseField
	private String image;
	@DatabaseField
	private String photo;
	@DatabaseField
	private String url;
	@DatabaseField
	private int materialID;
	@DatabaseField
	private String extension;
	@DatabaseField
	private int likes;
	@DatabaseField
	private int comments;
	@DatabaseField
	private int shares;
	@DatabaseField
	private boolean liked;
	@DatabaseField
	private boolean approved;
	@DatabaseField
	private boolean pinned;
	@DatabaseField
	private String username;
	@DatabaseField
	private String extraUsername;
	@DatabaseField
	private String extraImage;
	@DatabaseField
	private String actionTitle;
	@DatabaseField
	private String actionUrl;
	/** Epoch seconds; a number so that orderBy("date") sorts by time. */
	@DatabaseField
	private long date;
	/** JSON array of the people who liked the post: personID, name, image, facebookID. */
	@DatabaseField
	private String peopleLikes;

	public Feed() {
	}

	public Feed(JsonObject json) {
		feedID = Integer.parseInt(getWithEH(json, "feedID"));
		eventID = parseInt(getWithEH(json, "eventID"), 0);
		companyID = parseInt(getWithEH(json, "companyID"), 0);
		personID = parseInt(getWithEH(json, "personID"), 0);
		type = getWithEH(json, "type");
		title = getWithEH(json, "title");
		text = getWithEH(json, "text");
		picture = getWithEH(json, "picture");
		video = getWithEH(json, "video");
		externalUrl = getWithEH(json, "externalUrl");
		externalTitle = getWithEH(json, "externalTitle");
		externalPicture = getWithEH(json, "externalPicture");
		name = getWithEH(json, "name");
		headline = getWithEH(json, "headline");
		image = getWithEH(json, "image");
		photo = getWithEH(json, "photo");
		url = getWithEH(json, "url");
		materialID = parseInt(getWithEH(json, "materialID"), 0);
		extension = getWithEH(json, "extension");
		likes = parseInt(getWithEH(json, "likes"), 0);
		comments = parseInt(getWithEH(json, "comments"), 0);
		shares = parseInt(getWithEH(json, "shares"), 0);
		liked = getWithEH(json, "liked").equals("1");
		approved = getWithEH(json, "approved").equals("1");
		pinned = getWithEH(json, "pinned").equals("1");
		username = getWithEH(json, "username");
		extraUsername = getWithEH(json, "extraUsername");
		extraImage = getWithEH(json, "extraImage");
		actionTitle = getWithEH(json, "actionTitle");
		actionUrl = getWithEH(json, "actionUrl");
		date = parseLong(getWithEH(json, "date"), 0);
		JsonElement people = json.get("peopleLikes");
		peopleLikes = people != null && people.isJsonArray() ? people.toString() : getWithEH(json, "peopleLikes");
	}

	/**
	 * Stores a page of posts. Without append the stored posts are replaced.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFeedListSave(FeedService.FeedListSaveEvent ev) {
		if (ev.context != null && ev.response.body() != null) {
			try {
				Dao<Feed, Integer> feedDao = ContentHelper.getDbHelper(ev.context).getFeedDao();
				if (!ev.append)
					feedDao.deleteBuilder().delete();
				for (Feed feed : ev.response.body())
					feedDao.createOrUpdate(feed);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getFeedDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removeFromBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getFeedDao().delete(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server flips the like of the user and answers the post in data[0]; its liked and likes
	 * are kept and posted as ToggleResponseEvent for the row of holder.
	 */
	public void toggleLike(String tokenID, DefAPI api, final FeedAdapter.ViewHolder holder) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "feed.like");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("feedID", String.valueOf(feedID));
		api.newRequest(helper, 0, new Delegate() {
			@Override
			public Context getContext() {
				return null;
			}

			@Override
			public void requestResults(boolean isOnline, Response<String> response, JSONObject result, String value) {
				if (isOnline && response.code() == 200) {
					try {
						JSONObject data = result.getJSONArray("data").getJSONObject(0);
						liked = getWithEH(data, "liked").equals("1");
						likes = parseInt(getWithEH(data, "likes"), likes);
						EventBus.getDefault().post(new FeedService.ToggleResponseEvent(liked, likes, holder));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void share(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "feed.share");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("feedID", String.valueOf(feedID));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}

	public void delete(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "feed.remove");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("feedID", String.valueOf(feedID));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}

	public void addComment() {
		comments++;
	}

	/**
	 * Names of the first two people who liked the post, for example "Ana, Bruno".
	 */
	public String formatPeopleLikes() {
		StringBuilder names = new StringBuilder();
		try {
			JSONArray people = new JSONArray(peopleLikes);
			for (int i = 0; i < people.length() && i < 2; i++) {
				if (i > 0)
					names.append(", ");
				names.append(people.getJSONObject(i).optString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names.toString();
	}

	public int getFeedID() {
		return feedID;
	}

	public int getEventID() {
		return eventID;
	}

	public int getPersonID() {
		return personID;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getPicture() {
		return picture;
	}

	public String getVideo() {
		return video;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public String getExternalTitle() {
		return externalTitle;
	}

	public String getExternalPicture() {
		return externalPicture;
	}

	public String getName() {
		return name;
	}

	public String getHeadline() {
		return headline;
	}

	public String getImage() {
		return image;
	}

	public String getPhoto() {
		return photo;
	}

	public String getUrl() {
		return url;
	}

	public int getMaterialID() {
		return materialID;
	}

	public String getExtension() {
		return extension;
	}

	public int getLikes() {
		return likes;
	}

	public int getComments() {
		return comments;
	}

	public int getShares() {
		return shares;
	}

	public boolean isLiked() {
		return liked;
	}

	public boolean isApproved() {
		return approved;
	}

	public boolean isPinned() {
		return pinned;
	}

	public String getUsername() {
		return username;
	}

	public String getExtraUsername() {
		return extraUsername;
	}

	public String getExtraImage() {
		return extraImage;
	}

	public String getActionTitle() {
		return actionTitle;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	/**
	 * Epoch seconds as text.
	 */
	public String getDate() {
		return String.valueOf(date);
	}

	public String getPeopleLikes() {
		return peopleLikes;
	}
}
