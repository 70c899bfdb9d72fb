/*
 * Wraps a Gson JsonObject in a public field named self.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

public class JsonResponse {

    public JsonObject self = null;

    public JsonResponse(JsonObject jsonObject) {
        self = jsonObject;
    }
}
