/*
 * Part of the backend stand-in (see BackendServer): Facebook sign-in and the feedback sent from
 * "About us". Facebook itself is a stand-in, so the tokens that it hands the app are listed in the
 * seed ("facebookTokens", each with the person it belongs to); any other token answers 401.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonObject;

class SignInActions {

    static void register(BackendServer s) {
        Store st = s.store;

        s.on("facebook.signIn", r -> {
            JsonObject token = st.find("facebookTokens", "facebookToken", r.text("facebookToken"));
            if (r.text("facebookToken").isEmpty() || token == null)
                throw new Status(401);
            JsonObject p = st.find("people", "personID", token.get("personID").getAsString());
            p.add("facebookID", token.get("facebookID"));
            return PersonActions.signedIn(st, p);
        });
        s.on("person.sendFeedback", r -> {
            JsonObject p = r.user();
            if (r.text("message").isEmpty())
                throw new Status(409);
            JsonObject feedback = new JsonObject();
            feedback.add("personID", p.get("personID"));
            feedback.addProperty("companyID", r.text("companyID"));
            feedback.addProperty("message", r.text("message"));
            feedback.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            st.table("messages").add(feedback);
            return null;
        });
    }
}
