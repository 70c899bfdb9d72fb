/*
 * Shows a web link (a LINK tab of the company) in a WebView titled with the tab's title. Pages
 * open inside the view, so back can walk its history, and a web video may go full screen over the
 * activity until webChromeFullScreenClient.onHideCustomView is called. Inside EventActivity it
 * syncs the bottom bar to the LINK tab on resume.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;

public class WebLinkFragment extends Fragment implements InEventFragment {

    public WebView webview;
    public FullScreenChromeClient webChromeFullScreenClient;

    public static Fragment setupInstanceWithTitleAndLink(String title, String link) {
        WebLinkFragment fragment = new WebLinkFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_link, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getArguments().getString("title"));
        }

        webview = (WebView) view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient());
        webChromeFullScreenClient = new FullScreenChromeClient();
        webview.setWebChromeClient(webChromeFullScreenClient);
        webview.loadUrl(getArguments().getString("link"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof EventActivity) {
            final EventActivity eventActivity = (EventActivity) getActivity();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventActivity.bottomBar != null) {
                        eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onTabReSelect() {
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LINK;
    }

    /**
     * Puts a page's full-screen view (a video) over the whole window; mCustomViewContainer is
     * non-null while it is shown.
     */
    public class FullScreenChromeClient extends WebChromeClient {
        public FrameLayout mCustomViewContainer;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomViewContainer != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setBackgroundColor(0xFF000000);
            mCustomViewContainer.addView(view);
            customViewCallback = callback;
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(mCustomViewContainer,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            if (mCustomViewContainer == null) {
                return;
            }
            ((ViewGroup) mCustomViewContainer.getParent()).removeView(mCustomViewContainer);
            mCustomViewContainer = null;
            customViewCallback.onCustomViewHidden();
        }
    }
}
