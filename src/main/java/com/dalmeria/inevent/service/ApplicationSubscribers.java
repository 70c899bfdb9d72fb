/*
 * Application-wide EventBus subscribers that turn network results into local state. Preload list
 * responses from the person, speaker and lecture services are re-posted as save events with the
 * stored application context attached. Chat summaries and voucher data are written to the ORMLite
 * database, and failed requests without an iterator are queued as pending requests. Chat summary
 * paging loops through the bus: each stored page posts a request for the next one, until a page
 * comes back empty or not 200. Two nested event types carry the pending-request state.
 */
package com.dalmeria.inevent.service;

import android.app.Application;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.ToastHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationSubscribers {
    /**
     * Application context, used for the database helper, toasts and GlobalContents lookups.
     */
    private Context context;

    public ApplicationSubscribers(Application application){
        context = application.getApplicationContext();
        // Registering on the default bus here means that constructing the object is enough to
        // start receiving events. No unregister call appears in this class.
        EventBus.getDefault().register(this);
    }

    /**
     * Each preload handler runs on the main thread and only re-posts the payload as the matching
     * save event with the context attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkingPreload(PersonService.PeopleListEvent ev){
        if(context != null)
            EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(), ev.user, ev.event, context));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeakersPreload(SpeakerService.SpeakerListEvent ev){
        if(context != null)
            EventBus.getDefault().post(new SpeakerService.SaveSpeakerListEvent(ev.response, ev.event, context));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSchedulePreload(LectureService.LectureMeetingListEvent ev){
        if(context != null) {
            // Schedule responses are saved only when the list event asks for it; otherwise nothing
            // is posted.
            if(ev.autoSave)
                EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, true, ev.user, ev.event, context));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailed(OnRequestFailedEvent ev){
        // Only failures without an iterator are stored, as a new PendingRequest built from the
        // JSON, the module and false. Events that carry an iterator are ignored by this handler.
        if(ev.iterator == null){
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            try {
                final Dao<PendingRequest, Integer> pendingRequestDao = dbHelper.getPendingRequestDao();
                pendingRequestDao.create(new PendingRequest(ev.json, ev.module, false));
            } catch (SQLException e) {
                // A database error is shown to the user as a toast and is not rethrown.
                ToastHelper.make(R.string.check_in_at_event_save_pending_request_error, context);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGotChattedEvent(ChatService.GotChattedEvent e){
        // This check is what ends the paging loop: a non-200, missing or empty page posts no
        // further FindChattedEvent.
        if(e.response.code() == 200 &&
                e.response.body() != null &&
                !e.response.body().isEmpty()){
            try {
                DatabaseHelper dh = ContentHelper.getDbHelper(context);
                Dao<Person, Integer> personDao = dh.getPersonDao();
                Dao<Chat, Integer> chatDao = dh.getChatDao();
                Dao<PersonChat, Integer> personChatDao = dh.getPersonChatDao();

                List<JsonResponse> dataJson = e.response.body();
                Person lead;
                Chat chat;

                // Each item wraps a person object whose lastChat field holds that person's most
                // recent message.
                for(int i = 0; i < dataJson.size(); i++){
                    JsonObject chatPersonJson = dataJson.get(i).self;
                    JsonObject chatJson = chatPersonJson.getAsJsonObject("lastChat");
                    lead = personDao.queryForId(chatPersonJson.get("personID").getAsInt());
                    // People not already in the local Person table are skipped, and their chat is
                    // not stored.
                    if(lead == null)
                        continue;
                    // The direction is chosen by sender: if senderID is the other person, the lead
                    // is the sender and the user the receiver, otherwise the reverse. Only the
                    // string "1" in viewed counts as viewed.
                    if(chatJson.get("senderID").getAsInt() == lead.getPersonID())
                        chat = new Chat(chatJson.get("chatID").getAsInt(),
                                lead,
                                e.user,
                                chatJson.get("message").getAsString(),
                                chatJson.get("date").getAsLong(),
                                (chatJson.get("viewed").getAsString().equals("1") ? true : false));
                    else
                        chat = new Chat(chatJson.get("chatID").getAsInt(),
                                e.user,
                                lead,
                                chatJson.get("message").getAsString(),
                                chatJson.get("date").getAsLong(),
                                (chatJson.get("viewed").getAsString().equals("1") ? true : false));
                    // createOrUpdate inserts or updates by the object's ID field, so a chat that
                    // appears again on a later fetch is updated rather than added twice.
                    chatDao.createOrUpdate(chat);

                    PersonChat personChat = new PersonChat(lead, chat, e.event);
                    personChatDao.createOrUpdate(personChat);

                }

                // Asks for the next page with a fixed limit of 20, whatever the incoming request's
                // limit was. For example, offset 0 leads to a request at 20, then 40, and so on
                // until the check above fails.
                EventBus.getDefault().post(new ChatService.FindChattedEvent(e.user, e.event, 20, e.offset + 20));
            } catch (SQLException e1) {
                // A database failure stops paging, because the next-page event is posted only
                // after every item on the page is stored.
                e1.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindChattedEventError(ChatService.FindChattedEventError e){

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucherEvent(PersonService.GotVoucherEvent ev){
        // Only a 200 response with a body updates anything, and only when a user is signed in.
        if(ev.response != null &&
                ev.response.body() != null &&
                ev.response.code() == 200){
            final GlobalContents globalContents = GlobalContents.getGlobalContents(context);
            Person user = globalContents.getAuthenticatedUser();
            if(user != null){
                JsonObject self = ev.response.body().self;

                if(self != null){
                    // The QR code is replaced only when the key exists and is not JSON null, so an
                    // absent code keeps the previous one. The whole voucher object is stored as a
                    // string either way.
                    JsonElement jsonElement = self.get("qrCode");
                    if(jsonElement != null){
                        if(!jsonElement.isJsonNull()){
                            String qrCode = jsonElement.getAsString();
                            if(qrCode != null)
                                user.setQrCode(qrCode);
                        }
                    }
                    user.setVoucherJson(self.toString());

                    DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
                    if(dbHelper != null){
                        try {
                            // The updated user is written to three places: the Person table, the
                            // in-memory GlobalContents and ContentHelper's authenticated-user
                            // record. If the database update throws, the other two are skipped.
                            Dao<Person, Integer> personDao = dbHelper.getPersonDao();
                            personDao.update(user);
                            globalContents.setAuthenticatedUser(user);

                            ContentHelper contentHelper = ContentHelper.getContentHelper(context);
                            contentHelper.insertAuthenticatedUser(user, context);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherErrorEvent(PersonService.GetVoucherErrorEvent ev){

    }

    /**
     * Carries a pending-request iterator and the request just handled; no handler in this class
     * subscribes to it.
     */
    public static class OnRequestSuccessEvent{
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest targetPendingRequest;

        public OnRequestSuccessEvent(Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest){
            this.iterator = iterator;
            this.targetPendingRequest = targetPendingRequest;
        }

    }

    /**
     * Carries the request JSON and module name for storage, plus an iterator and target pending
     * request. A null iterator is what makes onRequestFailed queue the request.
     */
    public static class OnRequestFailedEvent {
        public final String json;
        public final String module;
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest targetPendingRequest;

        public OnRequestFailedEvent(String json, String module, Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest){
            this.json = json;
            this.module = module;
            this.iterator = iterator;
            this.targetPendingRequest = targetPendingRequest;
        }
    }

}
