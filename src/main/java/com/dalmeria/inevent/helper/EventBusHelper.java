/*
 * Wraps greenrobot EventBus register and unregister with an isRegistered check, so repeated calls
 * are ignored instead of reaching the bus, which rejects a second registration of the same
 * subscriber.
 */
package com.dalmeria.inevent.helper;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    public static void register(org.greenrobot.eventbus.EventBus bus, Object subscriber) {
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(org.greenrobot.eventbus.EventBus bus, Object subscriber) {
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
