package com.dalmeria.inevent.helper;

import android.os.Bundle;

/**
 * Builds a Bundle in one expression, e.g. fragment arguments:
 * new BundleBuilder().add("mySchedule", true).create().
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder add(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
