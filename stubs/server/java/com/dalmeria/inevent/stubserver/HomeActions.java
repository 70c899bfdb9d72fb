/*
 * Part of the backend stand-in (see BackendServer): the event home's actions of the company's
 * event API: the caller's unread badges, the ticket voucher, the company's links and the event's
 * ads.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class HomeActions {

    static void register(BackendServer s) {
        Store st = s.store;

        // The caller's unread counters in the event, one row per target (event, flow, schedule,
        // networking).
        s.on("person.badge.find", r -> badges(st, r.user(), PersonActions.event(st, r)));
        // Sets the caller's counter of one target back to 0.
        s.on("person.badge.clear", r -> {
            for (Object o : badges(st, r.user(), PersonActions.event(st, r))) {
                JsonObject badge = (JsonObject) o;
                if (badge.get("target").getAsString().equals(r.text("target")))
                    badge.addProperty("count", "0");
            }
            return null;
        });
        // The caller's ticket for the event: the person's QR code text and the stored ticket's
        // name and entrance (empty without a ticket). 404 when the caller is not enrolled.
        s.on("event.person.voucher", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            if (PersonActions.enrolled(st, user, eventID) == null)
                throw new Status(404);
            JsonObject out = new JsonObject();
            out.add("qrCode", user.get("qrCode"));
            out.addProperty("ticketName", "");
            out.addProperty("ticketEntrance", "");
            for (JsonObject ticket : st.where("vouchers", "eventID", eventID)) {
                if (ticket.get("personID").getAsString().equals(user.get("personID").getAsString())) {
                    out.add("ticketName", ticket.get("ticketName"));
                    out.add("ticketEntrance", ticket.get("ticketEntrance"));
                }
            }
            return out;
        });
        // The company's links (id, title, link), asked without a token.
        s.on("company.link.find", r -> Store.page(st.where("links", "companyID", r.text("companyID")), r));
        // The event's ads (id, image, link, weight, splash "1"/"0").
        s.on("ad.find", r -> Store.page(st.where("ads", "eventID", PersonActions.event(st, r)), r));
    }

    private static JsonArray badges(Store st, JsonObject user, int eventID) {
        JsonArray out = new JsonArray();
        for (JsonObject badge : st.where("badges", "eventID", eventID)) {
            if (badge.get("personID").getAsString().equals(user.get("personID").getAsString()))
                out.add(badge);
        }
        return out;
    }
}
