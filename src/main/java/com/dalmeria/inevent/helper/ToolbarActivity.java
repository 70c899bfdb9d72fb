/*
 * A base activity. Once a layout is set, it finds the shared toolbar, coordinator and shadow
 * views, sets the status bar color, fetches the tracking singleton, and tints the toolbar title
 * and later its menu with a color that contrasts with the toolbar background. While the activity
 * is resumed, it listens to the clipboard and appends an app credit to text the user copies. A
 * one-second lock keeps its own write from being decorated again. It also offers two tab color
 * presets and a keyboard show/hide callback, which is judged from the coordinator's height. The
 * toolbar, rootView and tracking fields stay null until setContentView(int) has run.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.sromku.simple.fb.SimpleFacebook;

import java.lang.ref.WeakReference;

public class ToolbarActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public FloatingActionButton fab;
    public CoordinatorLayout coordinatorLayout;
    public DrawerLayout mDrawerLayout;
    public FrameLayout mNavigationDrawerLayout;
    public Tracking tracking;
    public UnavailableContent unavailableContentHandler;
    public View rootView;
    public boolean toSendMessage = false;
    public SimpleFacebook mSimpleFacebook = null;
    public Fragment currentFragment;
    protected View layoutEmpty;
    protected View layoutNoNetwork;
    protected TextView textEmptyText;
    private Integer contrastForColor;
    private View toolbarShadow;
    private ClipboardManager clipboardManager = null;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds a new listener bound to the application context. onPause and onStop
        // both unregister the instance stored here.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipChangedListener = new AppClipChangedListener(getApplication(), clipboardManager);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);

    }

    public void setEmptyText(String text) {
        if (textEmptyText != null)
            textEmptyText.setText(text);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        toolbarShadow = findViewById(R.id.toolbarShadow);

        if (toolbar != null) {
            try {
                // The cast fails on a background that is not a plain color, such as an image or
                // gradient. The failure is caught and leaves contrastForColor null, so the title
                // keeps its theme color and onPrepareOptionsMenu skips the menu tinting.
                int toolbarBackgroundColor = ((ColorDrawable)toolbar.getBackground()).getColor();
                contrastForColor = ColorUtil.getBestContrastForColor(this, toolbarBackgroundColor);
                toolbar.setTitleTextColor(contrastForColor);
            } catch (Exception e) {}

            // Status bar color derived from the action bar background
            GlobalContents.setStatusBarColor(this, ColorUtil.calculatePrimaryDark(ContextCompat.getColor(this, R.color.actionBarBackground)));

            setSupportActionBar(toolbar);
        }
        // Layouts with no rootView id fall back to the coordinator, which may itself be null.
        rootView = findViewById(R.id.rootView);
        if (rootView == null)
            rootView = coordinatorLayout;
        // Returns the process-wide tracker and refreshes its token to whoever is signed in now.
        tracking = Tracking.getInstance(this);

        // This call is made whether or not a toolbar was found. When there is a toolbar, it runs
        // after the derived-color call above.
        GlobalContents.setStatusBarColor(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        // This runs on each menu preparation, so icons changed since the last pass are tinted too.
        // Each pass also queues overflow-tinting layout listeners through ToolbarColorizeHelper.
        if (contrastForColor != null) {
            ToolbarColorizeHelper.colorizeToolbar(menu, toolbar, contrastForColor, this);
        }
        return ret;
    }

    public void setToolbarTitle(String title) {
    }

    public void setToolbarSubtitle(String subtitle) {
    }

    public void setToolbarShadowVisibility(int visibility) {
        if (toolbarShadow != null)
            toolbarShadow.setVisibility(visibility);
    }

    /**
     * Inverse puts the tab strip color behind the tabs with the header text color as the
     * indicator. Regular restores the action bar background with the strip color as the indicator.
     */
    public void setTabLayoutInverse() {
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        if (tablayout != null) {
            tablayout.setBackgroundResource(R.color.tabStripColor);
            tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));
        }
    }

    public void setTabLayoutRegular() {
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        if (tablayout != null) {
            tablayout.setBackgroundResource(R.color.actionBarBackground);
            tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabStripColor));
        }
    }

    /**
     * Each call adds another layout listener to the coordinator, and none is removed here. Without
     * a coordinator, nothing is registered and the callbacks never fire.
     */
    public void setOnKeyboardDisplayListener(final OnKeyboardDisplayListener onKeyboardDisplayListener) {
        if (coordinatorLayout != null) {
            coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        // This is null until the first layout, so the first pass always reports a
                        // state. For example, a screen that opens without a keyboard reports
                        // onHide.
                        private Boolean shown;

                        @Override
                        public void onGlobalLayout() {
                            // The keyboard shrinks the coordinator relative to the root view; a
                            // gap over 200 dp is treated as shown. Only a change is reported: the
                            // listeners relayout, which would call this again.
                            int heightDiff = coordinatorLayout.getRootView().getHeight() - coordinatorLayout.getHeight();
                            boolean keyboard = heightDiff > dpToPx(ToolbarActivity.this, 200); // if more than 200 dp, it's probably a keyboard...
                            if (shown != null && shown == keyboard) return;
                            shown = keyboard;
                            if (keyboard) {
                                onKeyboardDisplayListener.onShow();
                            } else {
                                onKeyboardDisplayListener.onHide();
                            }
                        }

                        // Converts with the display density. At density 3.0, 200 dp becomes 600
                        // px, so a 700 px gap counts as a keyboard.
                        private float dpToPx(Context context, float valueInDp) {
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
                        }
                    });
        }
    }

    /**
     * Callers supply a subclass. After the first report, onShow and onHide only come in
     * alternation.
     */
    public static abstract class OnKeyboardDisplayListener {
        public abstract void onShow();

        public abstract void onHide();
    }

    /**
     * Holds the context and the clipboard weakly. Once either has been collected, clipboard
     * changes are ignored.
     */
    private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
        /**
         * Needed because setPrimaryClip fires this same callback again. Without the lock, each
         * write would append the credit once more.
         */
        private Boolean lock = false;
        /**
         * Bound to the thread that builds the listener, which is onResume's main thread, so the
         * unlock runs there too.
         */
        private Handler handler = new Handler();
        private WeakReference<Context> context;
        private WeakReference<ClipboardManager> clipboardManager;

        public AppClipChangedListener(Context context, ClipboardManager clipboardManager) {
            this.context = new WeakReference<>(context);
            this.clipboardManager = new WeakReference<>(clipboardManager);
        }

        @Override
        public void onPrimaryClipChanged() {
            // Only the first item of a nonempty clip is read.
            if (!lock && clipboardManager != null && clipboardManager.get() != null && context.get() != null && clipboardManager.get().getPrimaryClip() != null && clipboardManager.get().getPrimaryClip().getItemCount() > 0) {
                lock = true;
                ClipData.Item currentClip = clipboardManager.get().getPrimaryClip().getItemAt(0);
                CharSequence originalClipValue = currentClip.getText();
                // A clip item with no text is left unchanged, but the lock is still held for the
                // second.
                if (originalClipValue != null) {
                    // Copying "Keynote at 9" leaves "Keynote at 9 - via " plus the app name and "
                    // - powered by InEvent". The new clip holds only this one item.
                    ClipData decoratedClip = ClipData.newPlainText("simple text", originalClipValue + " - via " + context.get().getString(R.string.app_name) + " - powered by InEvent");
                    clipboardManager.get().setPrimaryClip(decoratedClip);
                }
                // The lock is released a second later, once the decorated clip's own change has passed.
                handler.postDelayed(new AppClipChangedListenerRunnable(this), 1000);
            }
        }

        /**
         * Holds the listener directly, so releasing the lock never depends on the activity.
         */
        private static class AppClipChangedListenerRunnable implements Runnable {
            private AppClipChangedListener listener;

            public AppClipChangedListenerRunnable(AppClipChangedListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.lock = false;
            }
        }
    }
}
