/*
 * Hosts the gaming tasks list fragment in a toolbar screen whose home and back actions close it
 * with a slide transition. It also offers static helpers that fill and style a tag view and
 * convert dip values to pixels.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.NewTextView;

public class GamingActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_container);

        // Adds the fragment under GamingTasksFragment.TAG on first creation only.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GamingTasksFragment(), GamingTasksFragment.TAG)
                    .commit();
        }
    }

    /**
     *
     * @param parent view with all tag view
     * @param idIcon if -1, the icon is left unchanged
     * @param value tag text
     */
    public static void createTag(ViewGroup parent, int idIcon, String value) {
        // idIcon is passed to setText as a string resource id, so the icon view shows that
        // resource's text.
        if (idIcon != -1) {
            //Tag details
            NewTextView imageView = (NewTextView) parent.findViewById(R.id.tagIcon);
            imageView.setText(idIcon);
        }
        TextView textView = (TextView) parent.findViewById(R.id.tagValue);
        textView.setText(value);

        //Container
        if (parent.getContext() != null) {
                parent.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.tag_text));
                int leftRight = dipToPixels(parent.getContext(), 5.0f);
                int topBottom = dipToPixels(parent.getContext(), 3.0f);
                parent.setPadding(leftRight, topBottom, leftRight, topBottom);
        }
    }

    /**
     * Scales dipValue by the display density and truncates toward zero; for example, 5 dip at
     * density 2.0 gives 10 px and 3 dip at density 1.5 gives 4 px.
     */
    public static int dipToPixels(Context context, float dipValue) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only the toolbar home button is handled, and it behaves like back; other items return
        // false so they fall through.
        switch (item.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The slide transition is applied after super, which finishes the activity.
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }
}
