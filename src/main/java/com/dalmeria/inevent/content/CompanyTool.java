/*
 * Holds one company's feature switches and its tab layout, and stores them with ORMLite as the
 * single row of their table. An instance is filled from an org.json or a Gson object, where a flag
 * is true only when its value is the string "1". It can also be filled from fixed defaults.
 * refresh sends a GET request through a DefAPI delegate. onCompanyToolSave receives the parsed
 * result over EventBus, writes it to the database, installs it in GlobalContents and announces it.
 * The tab methods parse the stored tabs JSON text again on every call and turn it into Tab objects
 * for the bottom bar, the menu and localized labels.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances serve as the ORMLite row type and, when registered with EventBus, as the subscriber
 * that stores fetched settings.
 */
public class CompanyTool extends AbstractModel {
    public static final String TAG = "CompanyTool";

    /**
     * Matches the name of the companyID field, which ORMLite uses as the column name by default.
     */
    public static final String ID_FIELD_NAME = "companyID";
    /**
     * Primary key of the row; saveToBD deletes every row before writing, so the table holds at
     * most one company at a time.
     */
    @DatabaseField(id = true)
    private int companyID;

    /**
     * Each boolean below is a persisted column; the JSON constructors set it to true only for the
     * exact string "1", so "true", "0" or any other text give false.
     */
    @DatabaseField
    private boolean feedback;
    @DatabaseField
    private boolean presence;
    @DatabaseField
    private boolean material;
    @DatabaseField
    private boolean question;
    @DatabaseField
    private boolean comment;
    @DatabaseField
    private boolean schedule;
    @DatabaseField
    private boolean quiz;
    @DatabaseField
    private boolean speaker;
    @DatabaseField
    private boolean sponsor;
    @DatabaseField
    private boolean networking;
    @DatabaseField
    private boolean multipleEvents;
    @DatabaseField
    private boolean blockSharing;
    /**
     * Kept as free text rather than a flag; the defaults put "SPEAKER" here.
     */
    @DatabaseField
    private String presenters;
    @DatabaseField
    private boolean searchBar;
    @DatabaseField
    private boolean facebookLogin;
    @DatabaseField
    private boolean linkedInLogin;
    @DatabaseField
    private boolean twitterLogin;
    @DatabaseField
    private boolean qrCodeLogin;
    @DatabaseField
    private boolean confirmationEmail;
    @DatabaseField
    private boolean offlinePush;
    @DatabaseField
    private boolean meeting;
    @DatabaseField
    private boolean aboutUs;
    @DatabaseField
    private boolean stream;
    @DatabaseField
    private boolean photo;
    @DatabaseField
    private boolean feed;
    @DatabaseField
    private boolean blockChats;
    @DatabaseField
    private boolean whatsApp;
    @DatabaseField
    private boolean blockFavorites;
    @DatabaseField
    private boolean ad;

    @DatabaseField
    private boolean meetingAdminDismiss;

    @DatabaseField
    private boolean quickPreview;
    @DatabaseField
    private boolean ranking;

    @DatabaseField
    private boolean blockSchedule;

    @DatabaseField
    private boolean scanner;

    @DatabaseField
    private boolean checkIn;
    @DatabaseField
    private boolean blockEmails;
    @DatabaseField
    private boolean blockProfile;

    /**
     * Starts as "" so getAgreement can call equals on it even for objects built by the no-argument
     * constructor.
     */
    @DatabaseField
    private String agreement = "";

    @DatabaseField
    private boolean oneTimeLogin;
    @DatabaseField
    private boolean blockLogout;

    @DatabaseField
    private boolean blockTelephones;

    @DatabaseField
    private boolean registration;

    /**
     * JSON array text whose entries are objects with the keys tab, textPT, textEN, textES and
     * link; it is never cached in parsed form.
     */
    @DatabaseField
    private String tabs;

    /**
     * Not a DatabaseField, so it is never stored; rows read back through the no-argument
     * constructor have false, while every other constructor leaves it true.
     */
    private boolean local = false;

    @DatabaseField
    private boolean qrCode;

    @DatabaseField
    private boolean dataCollector;

    @DatabaseField
    private boolean proximity;

    @DatabaseField
    private boolean customTabs;

    @DatabaseField
    private boolean lodging;

    @DatabaseField
    private boolean itinerary;
    @DatabaseField
    private boolean username;
    @DatabaseField
    private boolean beacon;
    @DatabaseField
    private boolean preQualify;

    @DatabaseField
    private boolean form;

    @DatabaseField
    private boolean accessControl;

    @DatabaseField
    private boolean splitSchedule;

    @DatabaseField
    private boolean blockFacebook;
    @DatabaseField
    private boolean blockLinkedIn;

    /**
     * ORMLite builds rows it reads through this constructor and then fills the columns, so only
     * local stays at its default here.
     */
    public CompanyTool() {
    }

    /**
     * Starts from the defaults of CompanyTool(true), so local is true. Fields are then read in
     * order inside one try. If a read fails, the catch swallows the error, and every field after
     * it keeps its default value. If "tabs" is missing or not an array, it is stored as "[]" and
     * the later flags are still read.
     */
    public CompanyTool(JSONObject json) {
        this(true);
        try {
            // This is parsed before any flag, so a non-numeric companyID stops the whole read and
            // leaves the default id 1002 and the default flags.
            companyID = Integer.parseInt(getWithEH(json, "companyID"));
            feedback = getWithEH(json, "feedback").equals("1");
            presence = getWithEH(json, "presence").equals("1");
            material = getWithEH(json, "material").equals("1");
            question = getWithEH(json, "question").equals("1");
            comment = getWithEH(json, "comment").equals("1");
            schedule = getWithEH(json, "schedule").equals("1");
            quiz = getWithEH(json, "quiz").equals("1");
            speaker = getWithEH(json, "speaker").equals("1");
            sponsor = getWithEH(json, "sponsor").equals("1");
            networking = getWithEH(json, "networking").equals("1");
            multipleEvents = getWithEH(json, "multipleEvents").equals("1");
            blockSharing = getWithEH(json, "blockSharing").equals("1");
            presenters = getWithEH(json, "presenters");
            searchBar = getWithEH(json, "searchBar").equals("1");
            facebookLogin = getWithEH(json, "facebookLogin").equals("1");
            linkedInLogin = getWithEH(json, "linkedInLogin").equals("1");
            twitterLogin = getWithEH(json, "twitterLogin").equals("1");
            qrCodeLogin = getWithEH(json, "qrCodeLogin").equals("1");
            confirmationEmail = getWithEH(json, "confirmationEmail").equals("1");
            offlinePush = getWithEH(json, "offlinePush").equals("1");
            meeting = getWithEH(json, "meeting").equals("1");
            aboutUs = getWithEH(json, "aboutUs").equals("1");
            stream = getWithEH(json, "stream").equals("1");
            photo = getWithEH(json, "photo").equals("1");
            feed = getWithEH(json, "feed").equals("1");
            blockChats = getWithEH(json, "blockChats").equals("1");
            whatsApp = getWithEH(json, "whatsApp").equals("1");
            blockFavorites = getWithEH(json, "blockFavorites").equals("1");
            ad = getWithEH(json, "ad").equals("1");
            meetingAdminDismiss = getWithEH(json, "meetingAdminDismiss").equals("1");
            quickPreview = getWithEH(json, "quickPreview").equals("1");
            ranking = getWithEH(json, "ranking").equals("1");
            blockSchedule = getWithEH(json, "blockSchedule").equals("1");
            scanner = getWithEH(json, "scanner").equals("1");
            checkIn = getWithEH(json, "checkIn").equals("1");
            blockEmails = getWithEH(json, "blockEmails").equals("1");
            blockProfile = getWithEH(json, "blockProfile").equals("1");
            agreement = getWithEH(json, "agreement");
            oneTimeLogin = getWithEH(json, "oneTimeLogin").equals("1");
            blockLogout = getWithEH(json, "blockLogout").equals("1");
            blockTelephones = getWithEH(json, "blockTelephones").equals("1");
            registration = getWithEH(json, "registration").equals("1");
            // optJSONArray gives null both when the key is absent and when its value is not an
            // array, and both cases store "[]".
            JSONArray tabsArray = json.optJSONArray("tabs");
            tabs = tabsArray != null ? tabsArray.toString() : "[]";
            qrCode = getWithEH(json, "qrCode").equals("1");
            dataCollector = getWithEH(json, "dataCollector").equals("1");
            proximity = getWithEH(json, "proximity").equals("1");
            customTabs = getWithEH(json, "customTabs").equals("1");
            lodging = getWithEH(json, "lodging").equals("1");
            itinerary = getWithEH(json, "itinerary").equals("1");
            username = getWithEH(json, "username").equals("1");
            beacon = getWithEH(json, "beacon").equals("1");
            preQualify = getWithEH(json, "preQualify").equals("1");
            form = getWithEH(json, "form").equals("1");
            accessControl = getWithEH(json, "accessControl").equals("1");
            splitSchedule = getWithEH(json, "splitSchedule").equals("1");
            blockFacebook = getWithEH(json, "blockFacebook").equals("1");
            blockLinkedIn = getWithEH(json, "blockLinkedIn").equals("1");
            try {
                tabs = json.getJSONArray("tabs").toString();
            } catch (Exception e) {
                tabs = "[]";
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the org.json constructor, nothing here is caught, so a failed read propagates to the
     * caller and no object is built.
     */
    public CompanyTool(JsonObject json) {
        this(true);
        // A missing or non-integer companyID makes Integer.parseInt throw NumberFormatException.
        companyID = Integer.parseInt(getWithEH(json, "companyID"));
        feedback = getWithEH(json, "feedback").equals("1");
        presence = getWithEH(json, "presence").equals("1");
        material = getWithEH(json, "material").equals("1");
        question = getWithEH(json, "question").equals("1");
        comment = getWithEH(json, "comment").equals("1");
        schedule = getWithEH(json, "schedule").equals("1");
        quiz = getWithEH(json, "quiz").equals("1");
        speaker = getWithEH(json, "speaker").equals("1");
        sponsor = getWithEH(json, "sponsor").equals("1");
        networking = getWithEH(json, "networking").equals("1");
        multipleEvents = getWithEH(json, "multipleEvents").equals("1");
        blockSharing = getWithEH(json, "blockSharing").equals("1");
        presenters = getWithEH(json, "presenters");
        searchBar = getWithEH(json, "searchBar").equals("1");
        facebookLogin = getWithEH(json, "facebookLogin").equals("1");
        linkedInLogin = getWithEH(json, "linkedInLogin").equals("1");
        twitterLogin = getWithEH(json, "twitterLogin").equals("1");
        qrCodeLogin = getWithEH(json, "qrCodeLogin").equals("1");
        confirmationEmail = getWithEH(json, "confirmationEmail").equals("1");
        offlinePush = getWithEH(json, "offlinePush").equals("1");
        meeting = getWithEH(json, "meeting").equals("1");
        aboutUs = getWithEH(json, "aboutUs").equals("1");
        stream = getWithEH(json, "stream").equals("1");
        photo = getWithEH(json, "photo").equals("1");
        feed = getWithEH(json, "feed").equals("1");
        blockChats = getWithEH(json, "blockChats").equals("1");
        whatsApp = getWithEH(json, "whatsApp").equals("1");
        blockFavorites = getWithEH(json, "blockFavorites").equals("1");
        ad = getWithEH(json, "ad").equals("1");
        meetingAdminDismiss = getWithEH(json, "meetingAdminDismiss").equals("1");
        quickPreview = getWithEH(json, "quickPreview").equals("1");
        ranking = getWithEH(json, "ranking").equals("1");
        blockSchedule = getWithEH(json, "blockSchedule").equals("1");
        scanner = getWithEH(json, "scanner").equals("1");
        checkIn = getWithEH(json, "checkIn").equals("1");
        blockEmails = getWithEH(json, "blockEmails").equals("1");
        blockProfile = getWithEH(json, "blockProfile").equals("1");
        agreement = getWithEH(json, "agreement");
        oneTimeLogin = getWithEH(json, "oneTimeLogin").equals("1");
        blockLogout = getWithEH(json, "blockLogout").equals("1");
        blockTelephones = getWithEH(json, "blockTelephones").equals("1");
        registration = getWithEH(json, "registration").equals("1");
        // Gson's getAsJsonArray gives null for a missing key, so toString then throws
        // NullPointerException; a value that is not an array throws ClassCastException.
        tabs = json.getAsJsonArray("tabs").toString();

        // The remaining flags are read only after tabs, so they depend on the tabs read above
        // succeeding.
        qrCode = getWithEH(json, "qrCode").equals("1");
        dataCollector = getWithEH(json, "dataCollector").equals("1");
        proximity = getWithEH(json, "proximity").equals("1");
        customTabs = getWithEH(json, "customTabs").equals("1");
        lodging = getWithEH(json, "lodging").equals("1");
        itinerary = getWithEH(json, "itinerary").equals("1");
        username = getWithEH(json, "username").equals("1");
        beacon = getWithEH(json, "beacon").equals("1");
        preQualify = getWithEH(json, "preQualify").equals("1");

        form = getWithEH(json, "form").equals("1");
        accessControl = getWithEH(json, "accessControl").equals("1");
        splitSchedule = getWithEH(json, "splitSchedule").equals("1");

        blockFacebook = getWithEH(json, "blockFacebook").equals("1");
        blockLinkedIn = getWithEH(json, "blockLinkedIn").equals("1");
    }

    /**
     * With true, every field gets a fixed default, including companyID 1002 and tabs "[]". With
     * false, the fields keep Java defaults (false, 0, null) and agreement keeps "".
     */
    public CompanyTool(boolean allTrue) {
        if (allTrue) {
            companyID = 1002;
            feedback = true;
            presence = false;
            material = false;
            question = false;
            comment = false;
            schedule = true;
            quiz = false;
            speaker = true;
            sponsor = false;
            networking = true;
            multipleEvents = true;
            blockSharing = false;
            presenters = "SPEAKER";
            searchBar = true;
            facebookLogin = false;
            linkedInLogin = false;
            twitterLogin = false;
            qrCodeLogin = false;
            confirmationEmail = true;
            offlinePush = true;
            meeting = false;
            aboutUs = true;
            stream = false;
            photo = false;
            feed = false;
            blockChats = true;
            whatsApp = true;
            blockFavorites = true;
            ad = true;
            quickPreview = false;
            meetingAdminDismiss = false;
            ranking = false;
            blockSchedule = false;
            scanner = false;
            checkIn = false;
            blockEmails = false;
            blockProfile = false;
            agreement = "";
            oneTimeLogin = false;
            blockLogout = false;
            blockTelephones = false;
            registration = false;
            tabs = "[]";
            qrCode = false;
            dataCollector = false;
            proximity = false;
            customTabs = false;
            lodging = false;
            itinerary = false;
            beacon = false;
            username = false;
            preQualify = false;
            form = false;
            accessControl = false;
            splitSchedule = false;
            blockFacebook = false;
            blockLinkedIn = false;
        }
        // Set outside the if, so both branches mark the object as local.
        local = true;
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, which keeps the database write off
     * the main thread; the instance only receives events while registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCompanyToolSave(CompanyService.CompanyToolSaveEvent event) {
        Log.d(TAG, "onCompanyToolSave triggered");
        // Events with no context or no body are dropped without any log or follow-up event.
        if (event.context != null && event.response.body() != null) {
            // The order matters: the row is written and the global copy replaced before
            // CompanyToolLoadedEvent is posted, so listeners of that event see the new settings in
            // both places.
            saveToBD(event.response.body(), event.context);
            GlobalContents.setCompanyTool(event.response.body());
            EventBus.getDefault().post(new CompanyService.CompanyToolLoadedEvent());
        }
    }


    /**
     * Builds a GET request on the inevent.us host with action company.tool.get and companyID 1002,
     * the same id as the defaults; request code 0 and the delegate's own receiver get the reply.
     */
    public static void refresh(DefAPI delegateClass) {
        HttpClientHelper httpHelper = new HttpClientHelper("inevent.us");
        httpHelper.addParamForGet("action", "company.tool.get");
        httpHelper.addParamForGet("companyID", String.valueOf(1002));
        delegateClass.newRequest(httpHelper, 0, delegateClass.getDelegateReceiver());
    }


    /**
     * Saves the given object, not this one; onCompanyToolSave relies on that to store the response
     * body from a subscriber instance. The delete runs first, so the table ends up holding only
     * companyTool. SQLException is printed and not rethrown, so callers get no failure signal.
     */
    public void saveToBD(CompanyTool companyTool, Context context) {
        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            Dao<CompanyTool, Integer> companyToolDao = dh.getCompanyToolDao();
            companyToolDao.deleteBuilder().delete();
            companyToolDao.createOrUpdate(companyTool);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-write sequence, with this object as the row.
     */
    public void saveToBD(Context context) {
        this.saveToBD(this, context);
    }


    public int getCompanyID() {
        return companyID;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public boolean isMaterial() {
        return material;
    }

    public void setMaterial(boolean material) {
        this.material = material;
    }

    public boolean isQuestion() {
        return question;
    }

    public void setQuestion(boolean question) {
        this.question = question;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isQuiz() {
        return quiz;
    }

    public void setQuiz(boolean quiz) {
        this.quiz = quiz;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    /**
     * The getter and setter are named in the plural, but both use the sponsor field.
     */
    public boolean isSponsors() {
        return sponsor;
    }

    public void setSponsors(boolean sponsors) {
        this.sponsor = sponsors;
    }

    public boolean isNetworking() {
        return networking;
    }

    public void setNetworking(boolean networking) {
        this.networking = networking;
    }

    public boolean isMultipleEvents() {
        return multipleEvents;
    }

    public void setMultipleEvents(boolean mutiplueEvents) {
        this.multipleEvents = mutiplueEvents;
    }

    public boolean isBlockSharing() {
        return blockSharing;
    }

    public void setBlockSharing(boolean blockSharing) {
        this.blockSharing = blockSharing;
    }

    public String getPresenters() {
        return presenters;
    }

    public void setPresenters(String presenters) {
        this.presenters = presenters;
    }

    public boolean isSearchBar() {
        return searchBar;
    }

    public void setSearchBar(boolean searchBar) {
        this.searchBar = searchBar;
    }

    public boolean isFacebookLogin() {
        return facebookLogin;
    }

    public void setFacebookLogin(boolean facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    public boolean isLinkedInLogin() {
        return linkedInLogin;
    }

    public void setLinkedInLogin(boolean linkedInLogin) {
        this.linkedInLogin = linkedInLogin;
    }

    public boolean isTwitterLogin() {
        return twitterLogin;
    }

    public void setTwitterLogin(boolean twitterLogin) {
        this.twitterLogin = twitterLogin;
    }

    public boolean isQrCodeLogin() {
        return qrCodeLogin;
    }

    public void setQrCodeLogin(boolean qrCodeLogin) {
        this.qrCodeLogin = qrCodeLogin;
    }

    public boolean isConfirmationEmail() {
        return confirmationEmail;
    }

    public void setConfirmationEmail(boolean confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public boolean isOfflinePush() {
        return offlinePush;
    }

    public void setOfflinePush(boolean offlinePush) {
        this.offlinePush = offlinePush;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public void setMeeting(boolean meeting) {
        this.meeting = meeting;
    }

    public boolean isAboutUs() {
        return aboutUs;
    }

    public void setAboutUs(boolean aboutUs) {
        this.aboutUs = aboutUs;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isFeed() {
        return feed;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public boolean isBlockChats() {
        return blockChats;
    }

    /**
     * The parameter is called chat but sets blockChats.
     */
    public void setBlockChats(boolean chat) {
        this.blockChats = chat;
    }

    public boolean isWhatsApp() {
        return whatsApp;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    public boolean isBlockFavorites() {
        return blockFavorites;
    }

    public void setBlockFavorites(boolean blockFavorites) {
        this.blockFavorites = blockFavorites;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    /**
     * Returns the raw JSON text; use the tab methods below for parsed Tab objects.
     */
    public String getTabs() {
        return tabs;
    }

    public void setTabs(String tabs) {
        this.tabs = tabs;
    }

    public boolean isMeetingAdminDismiss() {
        return meetingAdminDismiss;
    }

    public void setMeetingAdminDismiss(boolean meetingAdminDismiss) {
        this.meetingAdminDismiss = meetingAdminDismiss;
    }

    public boolean isQuickPreview() {
        return quickPreview;
    }

    public void setQuickPreview(boolean quickPreview) {
        this.quickPreview = quickPreview;
    }

    public boolean isRanking() {
        return ranking;
    }

    public void setRanking(boolean ranking) {
        this.ranking = ranking;
    }

    public boolean isBlockSchedule() {
        return blockSchedule;
    }

    public void setBlockSchedule(boolean blockSchedule) {
        this.blockSchedule = blockSchedule;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public boolean isBlockEmails() {
        return blockEmails;
    }

    public void setBlockEmails(boolean blockEmails) {
        this.blockEmails = blockEmails;
    }

    public boolean isBlockProfile() {
        return blockProfile;
    }

    /**
     * The fallback text replaces the field only in memory; it reaches the database only if
     * saveToBD runs afterwards.
     */
    public String getAgreement(Context context) {
        if (agreement.equals("")) {
            // Empty agreement falls back to the bundled text and keeps it
            agreement = context.getString(R.string.agreement);
        }
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    public boolean isOneTimeLogin() {
        return oneTimeLogin;
    }

    public void setOneTimeLogin(boolean oneTimeLogin) {
        this.oneTimeLogin = oneTimeLogin;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public void setBlockLogout(boolean blockLogout) {
        this.blockLogout = blockLogout;
    }

    /**
     * true for objects built from JSON or defaults in memory, false for rows loaded from the
     * database, unless changed through setLocal.
     */
    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isBlockTelephones() {
        return blockTelephones;
    }

    public void setBlockTelephones(boolean blockTelephones) {
        this.blockTelephones = blockTelephones;
    }

    public boolean isRegistration() {
        return registration;
    }

    public void setRegistration(boolean registration) {
        this.registration = registration;
    }

    public boolean isCustomTabs() {
        return customTabs;
    }

    public void setCustomTabs(boolean customTabs) {
        this.customTabs = customTabs;
    }

    public boolean isLodging() {
        return lodging;
    }

    public void setLodging(boolean lodging) {
        this.lodging = lodging;
    }

    public boolean isItinerary() {
        return itinerary;
    }

    public void setItinerary(boolean itinerary) {
        this.itinerary = itinerary;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public void setBeacon(boolean beacon) {
        this.beacon = beacon;
    }

    public boolean isForm() {
        return form;
    }

    public void setForm(boolean form) {
        this.form = form;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public void setAccessControl(boolean accessControl) {
        this.accessControl = accessControl;
    }

    public boolean isSplitSchedule() {
        return splitSchedule;
    }

    public void setSplitSchedule(boolean splitSchedule) {
        this.splitSchedule = splitSchedule;
    }

    public boolean isBlockFacebook() {
        return blockFacebook;
    }

    public void setBlockFacebook(boolean blockFacebook) {
        this.blockFacebook = blockFacebook;
    }

    public boolean isBlockLinkedIn() {
        return blockLinkedIn;
    }

    public void setBlockLinkedIn(boolean blockLinkedIn) {
        this.blockLinkedIn = blockLinkedIn;
    }

    /**
     * Asks getTabRange for index 0 only, with no user, so role filtering is off. If tabs is empty
     * or cannot be parsed, get(0) or the parse throws, and the hard-coded feed tab with an empty
     * link is returned instead.
     */
    public Tab getFirstTab() {
        Tab tab;
        try {
            List<Tab> firstTabs = getTabRange(0, 1, null, null);
            tab = firstTabs.get(0);
        } catch (Exception e) {
            tab = new Tab("feed", "Feed", "Feed", "Feed", "");
        }
        return tab;
    }

    /**
     * Matches the entry's tab key case-insensitively and returns the first match. Both sides are
     * lowered with the default locale.
     */
    public Tab getTabForRef(String tabName) {
        tabName = tabName.toLowerCase();
        try {
            JsonParser parser = new JsonParser();
            // A parse failure, or a matched entry missing any of the five keys (get returns null
            // and the getAsString call throws), is caught below. Both end in null, the same result
            // as no match.
            JsonArray jsonTabs = parser.parse(tabs).getAsJsonArray();
            for (int i = 0; i < jsonTabs.size(); i++) {
                JsonObject jsonTab = jsonTabs.get(i).getAsJsonObject();
                if (jsonTab.get("tab").getAsString().toLowerCase().equals(tabName)) {
                    return new Tab(jsonTab.get("tab").getAsString(), jsonTab.get("textPT").getAsString(), jsonTab.get("textEN").getAsString(), jsonTab.get("textES").getAsString(), jsonTab.get("link").getAsString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entries 0 to 3 of the tabs array. Filtered entries are not replaced, so the bar can hold
     * fewer than four tabs.
     */
    public List<Tab> getBottomBarTabs(Person loggedIn, Context context) {
        return getTabRange(0, 4, loggedIn, context);
    }

    /**
     * Everything from index 4 onward. -1 tells getTabRange to use no explicit end, so an entry
     * hidden from the bottom bar does not move into the menu.
     */
    public List<Tab> getMenuTabs(Person loggedIn, Context context) {
        return getTabRange(4, -1, loggedIn, context);
    }

    /**
     * start is inclusive and end is exclusive, and positions count entries in the raw array,
     * including ones later skipped. Example: tabs [feed, checkIn, schedule, speakers, about] and a
     * non-staff user give a bottom bar of feed, schedule and speakers, and a menu of about.
     */
    public List<Tab> getTabRange(int start, int end, Person loggedIn, Context context) {
        List<Tab> tabList = new ArrayList<>();
        // -1 becomes 1000, so at most the first 1000 entries are ever returned.
        if (end == -1) {
            end = 1000;
        }
        JsonParser parser = new JsonParser();
        // This parse sits outside the try, so malformed tabs text throws out of the method;
        // getFirstTab catches that, and the two tab-list methods pass it on to their callers.
        JsonArray jsonTabs = parser.parse(tabs).getAsJsonArray();
        // The loop stops at whichever comes first, the array end or end, so a start past the array
        // simply yields an empty list.
        for (int i = start; i < jsonTabs.size() && i < end; i++) {
            try {
                JsonObject jsonTab = jsonTabs.get(i).getAsJsonObject();

                // && binds tighter than ||, and the filter runs only when both loggedIn and
                // context are given. dataCollector is hidden unless the user is a sponsor or
                // staff, and checkIn is hidden unless the user is staff.
                if (loggedIn != null && context != null && (jsonTab.get("tab").getAsString().equals("dataCollector") && !(loggedIn.isSponsor() || loggedIn.isStaff(context)) || jsonTab.get("tab").getAsString().equals("checkIn") && !loggedIn.isStaff(context))) {
                    continue;
                }
                Tab tab = new Tab(jsonTab.get("tab").getAsString(), jsonTab.get("textPT").getAsString(), jsonTab.get("textEN").getAsString(), jsonTab.get("textES").getAsString(), jsonTab.get("link").getAsString());
                tabList.add(tab);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tabList;
    }

    /**
     * Picks the label by the default locale's language: "en" reads textEN, "es" reads textES, and
     * any other language, for example "fr", reads textPT. def is returned when no entry matches,
     * when the chosen text is empty, or when parsing or a key lookup throws.
     */
    public String getTabText(String tabRef, String def) {
        String text = def;
        String language = Locale.getDefault().getLanguage();
        try {
            JSONArray jsonTabs = new JSONArray(tabs);
            for (int i = 0; i < jsonTabs.length(); i++) {
                // The first entry whose tab equals tabRef, ignoring case, decides the result.
                // Later entries with the same tab are never checked.
                if (jsonTabs.getJSONObject(i).getString("tab").toLowerCase().equals(tabRef.toLowerCase())) {
                    if (language.equals("en")) {
                        text = jsonTabs.getJSONObject(i).getString("textEN");
                    } else if (language.equals("es")) {
                        text = jsonTabs.getJSONObject(i).getString("textES");
                    } else {
                        text = jsonTabs.getJSONObject(i).getString("textPT");
                    }
                    // An empty label counts as missing, so a tab with textEN "" on an English
                    // device still shows def.
                    if (text.equals("")) {
                        text = def;
                    }
                    // Returning here stops the search early, so the assignment after the loop only
                    // ever hands back def.
                    return text;
                }
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Separate from qrCodeLogin; each is read from its own JSON key and stored in its own column.
     */
    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isDataCollector() {
        return dataCollector;
    }

    public void setDataCollector(boolean dataCollector) {
        this.dataCollector = dataCollector;
    }

    public boolean isProximity() {
        return proximity;
    }

    public void setProximity(boolean proximity) {
        this.proximity = proximity;
    }

    /**
     * Filled only by the JSON constructors and the database.
     */
    public boolean isUsername() {
        return username;
    }

    /**
     * Set to true only when the server sends "1"; both default paths leave it false.
     */
    public boolean isPreQualify() {
        return preQualify;
    }

    public void setPreQualify(boolean preQualify) {
        this.preQualify = preQualify;
    }
}
