/*
 * Shows a WebView for EventbriteActivity in one of two flows chosen by the activity's type field.
 * With "auth" it loads an OAuth authorize page and, when the page is sent to a fixed https
 * callback path carrying a code, returns that code in the result Intent and finishes. Any other
 * type loads the event's ticket page and finishes with RESULT_OK once a path containing the order
 * confirmation segment for the event's ID is requested. A progress bar from the activity layout
 * tracks loading and the activity title shows the page title.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventbriteFragment extends Fragment {
    private EventbriteActivity mainActivity = null;
    private View rootView = null;
    private WebView browser;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (EventbriteActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_eventbrite, container, false);

        // Looked up in the activity rather than rootView, so the bar must be in the activity
        // layout before this fragment's view is created.
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progress);

        browser = (WebView) rootView.findViewById(R.id.webview);

        browser.setVerticalScrollBarEnabled(true);
        browser.setHorizontalScrollBarEnabled(true);
        browser.requestFocusFromTouch();

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        // Wide viewport with overview mode fits the page width to the screen on first load.
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);

        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                // The title is reset to the loading text on every update and replaced by the page
                // title once p reaches 100, when the bar is also hidden.
                mainActivity.setTitle("Loading...");
                progressBar.setProgress(p);
                if (p == 100) {
                    progressBar.setVisibility(View.GONE);
                    mainActivity.setTitle(browser.getTitle());
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        loadURL();

        return rootView;
    }

    private void loadURL() {
        // Any type other than "auth" takes the ticket branch.
        if (mainActivity.type.equals("auth")) {

            browser.loadUrl("https://www.eventbrite.com/oauth/authorize?response_type=code&client_id=YOUR_EVENTBRITE_CLIENT_ID");

            browser.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean stopLoading = false;
                    Uri uri = Uri.parse(url);
                    String query = uri.getEncodedQuery();
                    // All four must hold: https scheme, the fixed host, a path of exactly
                    // "/eventbrite", and a query starting with "code="; any other URL goes to the
                    // default handling.
                    if ("https".equalsIgnoreCase(uri.getScheme())
                            && "tickets.example".equalsIgnoreCase(uri.getHost())
                            && "/eventbrite".equals(uri.getPath())
                            && query != null && query.startsWith("code=")) {
                        // group(0) is the whole match; for query "code=abc123&state=x" it is
                        // "code=abc123", and the replace leaves "abc123". getEncodedQuery keeps
                        // any percent escapes as sent.
                        Pattern pattern = Pattern.compile("code=([^&]*)");
                        Matcher matcher = pattern.matcher(query);
                        if (matcher.find() && matcher.groupCount() > 0) {
                            String code = matcher.group(0);
                            code = code.replace("code=", "");

                            Intent data = new Intent();
                            data.putExtra("code", code);
                            mainActivity.setResult(mainActivity.RESULT_OK, data);

                            browser.setVisibility(View.GONE);

                            mainActivity.finish();
                        } else {
                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                            mainActivity.setResult(mainActivity.RESULT_CANCELED);

                            mainActivity.finish();
                        }
                    } else {
                        // The default WebViewClient returns false, so the WebView loads the URL
                        // itself.
                        stopLoading = super.shouldOverrideUrlLoading(view, url);
                    }
                    return stopLoading;
                }
            });
        } else {
            browser.loadUrl(mainActivity.event.getTicketURL());
            browser.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean stopLoading = false;
                    String path = Uri.parse(url).getPath();
                    // Matching is by substring on the path; with ebEventID "42", any path
                    // containing "/orderconfirmation/42" ends the flow with RESULT_OK and no
                    // extras.
                    if (path != null && path.contains("/orderconfirmation/" + mainActivity.event.getEbEventID())) {
                        browser.setVisibility(View.GONE);
                        mainActivity.setResult(mainActivity.RESULT_OK);
                        mainActivity.finish();
                        // Left false, so the WebView still starts the confirmation load while the
                        // activity finishes.
                        stopLoading = false;
                    } else {
                        stopLoading = super.shouldOverrideUrlLoading(view, url);
                    }
                    return stopLoading;
                }
            });
        }
    }

}
