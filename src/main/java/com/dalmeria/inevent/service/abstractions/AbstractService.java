/*
 * Holds an event bus and a Retrofit implementation of the API interface passed to the constructor;
 * subclasses read it back through getCalls, which casts it to the requested type.
 */
package com.dalmeria.inevent.service.abstractions;

import android.content.Context;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;

public class AbstractService {

    private final Object calls;
    private final EventBus bus;

    public <T> AbstractService(EventBus bus, Class<T> claz, Context context){
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(claz);
    }

    public <T extends Object> T getCalls(Class<T> claz) {
        // Class.cast throws ClassCastException if the stored implementation is not an instance of
        // claz.
        return claz.cast(calls);
    }

    public EventBus getBus() {
        return bus;
    }
}
