/*
 * Abstract base for a request that subclasses convert to and from a Gson JsonObject. Through plain
 * getters and setters, it also holds an Iterator over PendingRequest objects and one target
 * PendingRequest, both null until set.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.PendingRequest;
import com.google.gson.JsonObject;

import java.util.Iterator;

public abstract class OfflineRequest {

    public abstract JsonObject toJson();
    public abstract OfflineRequest fromJson(JsonObject jsonObject);

    private Iterator<PendingRequest> iterator;

    public Iterator<PendingRequest> getIterator() {
        return iterator;
    }

    public void setIterator(Iterator<PendingRequest> iterator) {
        this.iterator = iterator;
    }

    private PendingRequest targetPendingRequest;

    public PendingRequest getTargetPendingRequest() {
        return targetPendingRequest;
    }

    public void setTargetPendingRequest(PendingRequest targetPendingRequest) {
        this.targetPendingRequest = targetPendingRequest;
    }

}
