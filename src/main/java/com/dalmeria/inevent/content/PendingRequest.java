/*
 * ORMLite row for a request kept to be sent later: a JSON payload as text, a module tag such as
 * CHECK_IN_MODULE, and a sended flag. SENDED_FIELD and MODULE_FIELD match the field names, so they
 * can name those columns in queries.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

public class PendingRequest extends AbstractModel {

    public static final String SENDED_FIELD = "sended";
    public static final String MODULE_FIELD = "module";

    public static final String CHECK_IN_MODULE = "checkIn";

    /**
     * The database generates this value. The three-argument constructor leaves it at 0 so that an
     * insert assigns it, while the four-argument one carries the id of an existing row.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String jsonEvent;

    @DatabaseField
    private String module;

    @DatabaseField
    private boolean sended;

    public PendingRequest() {}

    public PendingRequest(String jsonEvent, String module, boolean sended) {
        this.jsonEvent = jsonEvent;
        this.module = module;
        this.sended = sended;
    }

    public PendingRequest(int id, String jsonEvent, String module, boolean sended) {
        this.id = id;
        this.jsonEvent = jsonEvent;
        this.module = module;
        this.sended = sended;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJsonEvent() {
        return jsonEvent;
    }

    public void setJsonEvent(String jsonEvent) {
        this.jsonEvent = jsonEvent;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isSended() {
        return sended;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }
}
