/*
 * Stand-in for roughike's BottomBar tab (a customised fork that no registry serves): a clickable
 * view with its icon above its title; a click selects it in its bar.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {

    final TextView title;

    private BottomBarTab(Context context) {
        super(context);
        title = new TextView(context);
    }

    public static BottomBarTab build(Context context, final BottomBar bar, int id, int icon, String title) {
        final BottomBarTab tab = new BottomBarTab(context);
        tab.setId(id);
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        tab.addView(iconView);
        tab.title.setText(title);
        if (bar.titleTextAppearance != 0) {
            TextViewCompat.setTextAppearance(tab.title, bar.titleTextAppearance);
        }
        tab.addView(tab.title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.tap(tab);
            }
        });
        return tab;
    }
}
