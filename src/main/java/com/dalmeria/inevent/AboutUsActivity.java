package com.dalmeria.inevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen with the company link, social page link and feedback dialog; feedback is only offered
 * when someone is logged in.
 */
public class AboutUsActivity extends ToolbarActivity {

    private Person user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().setTitle(R.string.AboutUs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // May be null when nobody is logged in; the feedback branch below depends on this check.
        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        findViewById(R.id.mainPage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The touch is consumed only on ACTION_UP, so the URL opens once per tap rather
                // than on every move or down event.
                boolean toReturn = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/"));
                    startActivity(intent);
                } else {
                    toReturn = false;
                }
                return toReturn;
            }
        });

        findViewById(R.id.facebook).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean toReturn = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp"));
                    startActivity(intent);
                } else {
                    toReturn = false;
                }
                return toReturn;
            }
        });
        // The feedback event needs the user and their company, so without a user the button is
        // hidden instead of wired.
        if(user != null) {
            findViewById(R.id.sendFeedback).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean toReturn = true;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final View commentLayout = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        final EditText editComment = (EditText) commentLayout.findViewById(R.id.editComment);

                        // The dialog view is inflated with a null parent, so the layout's own root
                        // parameters decide its size inside the dialog.
                        new AlertDialog.Builder(AboutUsActivity.this)
                                .setTitle(getString(R.string.buttonSendFeedback))
                                .setView(commentLayout)
                                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        //Send service
                                        EventBus.getDefault().post(new PersonService.SendFeedbackEvent(user, user.getCompany(), editComment.getText().toString()));
                                    }
                                }).setNegativeButton(R.string.buttonCancel, null).create().show();
                    } else {
                        toReturn = false;
                    }
                    return toReturn;
                }
            });
        } else {
            findViewById(R.id.sendFeedback).setVisibility(View.GONE);
        }
        // The white-label layout is always shown, whether or not someone is logged in.
        findViewById(R.id.whiteLabelLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Delivered only while registered, between onResume and onPause; a success that arrives while
     * paused shows no toast.
     */
    @Subscribe
    public void onSendFeedbackSuccess(PersonService.SendFeedbackSuccessEvent event){
        ToastHelper.make(R.string.toastThanksFeedback, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so each resume registers exactly
        // once.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                toReturn = true;
                break;
        }
        return toReturn;
    }

}
