/*
 * Tints each visible piece of a toolbar with one color. That covers menu icons, the navigation
 * icon, action item views, the overflow button, the parts of an appcompat SearchView under
 * item_search, and the title and subtitle. Icons are tinted at once through changeDrawableColor,
 * and action item views are tinted in a task posted to their container. The overflow button is
 * tinted from a global layout listener on the window's decor view, which finds the button by its
 * content description. The activity is passed only to reach that decor view and the description
 * string.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;

public class ToolbarColorizeHelper {
    public static void colorizeToolbar(Menu menu, Toolbar toolbarView, @ColorInt final int toolbarIconsColor, final Activity activity) {

        // Menus whose items are all hidden are skipped here, so their icons keep their colors
        // until a later call finds a visible item.
        if (menu != null && menu.hasVisibleItems()) {
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem != null) {
                    Drawable drawableItem = menuItem.getIcon();
                    // Items without an icon give null, which changeDrawableColor ignores.
                    changeDrawableColor(drawableItem, toolbarIconsColor);
                }
            }
        }

        Drawable drawableNavigationIcon = toolbarView.getNavigationIcon();
        if (drawableNavigationIcon != null) {
            changeDrawableColor(drawableNavigationIcon, toolbarIconsColor);
        }

        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);
            // When we find the action bar container
            if (v instanceof ActionMenuView) {
                // Tint the text and compound drawables of its item views
                v.post(new Runnable() {
                    public void run() {
                        if (v != null) {
                            for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
                                View innerView = ((ActionMenuView) v).getChildAt(j);
                                if (innerView instanceof ActionMenuItemView) {
                                    ((ActionMenuItemView) innerView).setTextColor(toolbarIconsColor);
                                    // getCompoundDrawables returns four slots: left, top, right
                                    // and bottom. Empty slots are null and are skipped.
                                    for (int k = 0; k < ((ActionMenuItemView) innerView).getCompoundDrawables().length; k++) {
                                        if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                            changeDrawableColor(((ActionMenuItemView) innerView).getCompoundDrawables()[k], toolbarIconsColor);
                                            ((ActionMenuItemView) innerView).setTextColor(toolbarIconsColor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
            // Called once per toolbar child, so a toolbar with three children queues three
            // overflow listeners per call.
            setOverflowButtonColor(activity, toolbarIconsColor);
        }

        if (menu != null) {
            // The ids below are appcompat's own SearchView child ids. Each part is null-checked,
            // so a missing part is simply skipped.
            MenuItem item_search = menu.findItem(R.id.item_search);
            if (item_search != null) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item_search);
                if (searchView != null) {
                    int search_src_text_id = R.id.search_src_text;
                    EditText searchBox = (EditText) searchView.findViewById(search_src_text_id);
                    if (searchBox != null) {
                        searchBox.setTextColor(toolbarIconsColor);
                    }
                    int search_button_id = R.id.search_button;
                    ImageView searchButton = (ImageView) searchView.findViewById(search_button_id);
                    if (searchButton != null) {
                        Drawable searchButtonDrawable = searchButton.getDrawable();
                        changeDrawableColor(searchButtonDrawable, toolbarIconsColor);
                    }
                    int search_close_btn_id = R.id.search_close_btn;
                    ImageView searchClose = (ImageView) searchView.findViewById(search_close_btn_id);
                    if (searchClose != null) {
                        Drawable searchCloseDrawable = searchClose.getDrawable();
                        changeDrawableColor(searchCloseDrawable, toolbarIconsColor);
                    }
                    int search_go_btn_id = R.id.search_go_btn;
                    ImageView searchSubmit = (ImageView) searchView.findViewById(search_go_btn_id);
                    if (searchSubmit != null) {
                        Drawable searchSubmitDrawable = searchSubmit.getDrawable();
                        changeDrawableColor(searchSubmitDrawable, toolbarIconsColor);
                    }
                    int search_mag_icon_id = R.id.search_mag_icon;
                    ImageView magSubmit = (ImageView) searchView.findViewById(search_mag_icon_id);
                    if (magSubmit != null) {
                        Drawable magSubmitDrawable = magSubmit.getDrawable();
                        changeDrawableColor(magSubmitDrawable, toolbarIconsColor);
                    }
                }
            }
        }

        // Set last, so the title and subtitle take the color even when the menu is null or has no
        // visible items.
        toolbarView.setTitleTextColor(toolbarIconsColor);
        toolbarView.setSubtitleTextColor(toolbarIconsColor);
    }

    private static void setOverflowButtonColor(final Activity activity,
                                               @ColorInt final int color) {
        // The overflow button is looked up by appcompat's content description text rather than by
        // an id.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    // The first view whose description matches is taken and cast to ImageView.
                    ImageView overflow = (ImageView) outViews.get(0);
                    changeDrawableColor(overflow.getDrawable(), color);
                    // The listener removes itself after tinting, so the search stops. While
                    // nothing matches, it stays registered and searches again on every layout.
                    removeOnGlobalLayoutListener(decorView, this);
                }
            }
        });
    }

    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Wrapping lets DrawableCompat tint the drawable on older platforms. mutate gives it its own
     * state, so the tint does not reach other views that share the same resource. invalidateSelf
     * then asks for a redraw.
     */
    private static void changeDrawableColor(Drawable drawable, @ColorInt int toolbarIconsColor) {
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            if (drawable != null) {
                drawable = drawable.mutate();
                DrawableCompat.setTint(drawable, toolbarIconsColor);
                drawable.invalidateSelf();
            }
        }
    }
}
