package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * Switches a screen's "nothing here" views: one for an empty result, one for a failed request.
 * A screen may lack either view.
 */
public class UnavailableContent {

    public enum Type { NO_NETWORK, NO_CONTENT }

    private final View layoutEmpty;
    private final View layoutNoNetwork;

    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
    }

    /**
     * Shows the view for the type and hides the other one.
     */
    public void show(Type type) {
        setVisible(layoutEmpty, type == Type.NO_CONTENT);
        setVisible(layoutNoNetwork, type == Type.NO_NETWORK);
    }

    public void dismiss() {
        setVisible(layoutEmpty, false);
        setVisible(layoutNoNetwork, false);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
