package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.app;
import static com.dalmeria.inevent.SessionTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;

/** The backend answers {"count":n,"data":[...]}; the app's calls read it by the type they ask for. */
public class NetworkHelperTest extends AppTest {

    /** A list is every object of data; one entity is data[0]. */
    @Test
    public void listsAndEntitiesComeFromData() throws Exception {
        String token = signIn("ana@example.com", "ana123").getTokenID();
        EventService.Calls events = retrofit().create(EventService.Calls.class);
        List<Event> list = events.find(token, null, null, null, null, null).execute().body();
        assertEquals(3, list.size());
        assertEquals("Tech Summit", list.get(1).getName());
        assertEquals("Design Week", events.get(token, 2).execute().body().getName());
    }

    /** An answer with empty data has no entity (and an empty list). */
    @Test
    public void emptyDataGivesNoEntity() throws Exception {
        Response<JsonResponse> found = retrofit().create(PersonService.Calls.class).verifyAccount("ana@example.com").execute();
        assertEquals(200, found.code());
        assertNull(found.body());
        assertEquals(Collections.emptyList(),
                retrofit().create(EventService.Calls.class).find(null, "nothing", null, null, null, null).execute().body());
    }

    /** A JsonElement is the whole answer, a String its text. */
    @Test
    public void rawAnswersAreTheWholeBody() throws Exception {
        String token = signIn("ana@example.com", "ana123").getTokenID();
        JsonElement feedback = retrofit().create(FeedbackService.Calls.class).getFeedbackBySelection(token, "1", "all").execute().body();
        assertTrue(feedback.getAsJsonObject().has("count"));
        assertTrue(feedback.getAsJsonObject().get("data").isJsonArray());

        Map<String, String> query = new LinkedHashMap<>();
        query.put("action", "company.tool.get");
        query.put("companyID", "1002");
        String text = retrofit().create(HttpClientHelper.Service.class).get(query).execute().body();
        assertTrue(text, text.startsWith("{\"count\":1,\"data\":[{\"companyID\":\"1002\""));
    }

    private static Retrofit retrofit() {
        return NetworkHelper.getRetrofit(app());
    }
}
