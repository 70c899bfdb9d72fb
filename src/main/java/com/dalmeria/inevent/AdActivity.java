package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

/**
 * Full-screen ad taken from GlobalContents; it closes itself after 7 seconds or when the close
 * button is pressed.
 */
public class AdActivity extends Activity {

    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        tracking = Tracking.getInstance(this);

        GlobalContents gc = GlobalContents.getGlobalContents(this);
        final Event event = gc.getCurrentEvent();

        ImageView ad = (ImageView)findViewById(R.id.iv_ad);
        TextView buttonSeeMore = (TextView)findViewById(R.id.buttonSeeMore);

        ad.setImageBitmap(GlobalContents.adToShow);
        buttonSeeMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                boolean toReturn = true;
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if(event != null) {
                        // Tracking needs an event ID, so clicks with no current event open the
                        // link without being recorded.
                        tracking.track(new Tracking.Data(event.getEventID(), "action/ad/href", GlobalContents.adToShowModel.getId(), new Date().getTime()));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalContents.adToShowModel.getLink()));
                    startActivity(intent);
                } else {
                    toReturn = false;
                }
                return toReturn;
            }
        });

        findViewById(R.id.buttonClose).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean toReturn = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The static bitmap is cleared so the same ad is not shown again and the
                    // bitmap is not held after closing.
                    GlobalContents.adToShow = null;
                    finish();
                } else {
                    toReturn = false;
                }
                return toReturn;
            }
        });

        // Auto-close after 7000 ms; any exception from finishing late is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalContents.adToShow = null;
                    finish();
                } catch (Exception e) {}
            }
        }, 7000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tracking != null){
            // Tracked clicks are sent when the screen goes away.
            tracking.dispatch();
        }
    }
}
