/*
 * Factory methods that return unstarted ObjectAnimators for common view entrances and exits, with
 * 400 ms slides and fades and a 200 ms scale-in, plus one method that runs a combined swap.
 * Callers must start the returned animators themselves. playOutAndEnterViewsAnimator builds a
 * shrink-out and a grow-in animator, plays them together in an AnimatorSet, resets the outgoing
 * view's alpha and scale when it ends, and finally runs the caller's callback. The translation
 * values are pixels added to the view's laid-out position.
 */
package com.dalmeria.inevent.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationUtil {

    /**
     * Rises 100 px into place while fading from transparent to opaque; AccelerateInterpolator
     * starts slowly and ends fast.
     */
    public static ObjectAnimator getBotomInAnimator(View view){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", 100.0f, 0.0f);

        PropertyValuesHolder alfa = PropertyValuesHolder
                .ofFloat("alpha", 0.0f, 1.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY, alfa);

        // 400 ms is the shared duration for all slide and fade animators here.
        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        return objectAnimator;

    }

    /**
     * Mirror of the bottom-in animator: moves 100 px down while fading out, decelerating toward
     * the end.
     */
    public static ObjectAnimator getBotomOutAnimator(View view){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", 0.0f, 100.0f);

        PropertyValuesHolder alfa = PropertyValuesHolder
                .ofFloat("alpha", 1.0f, 0.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY, alfa);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new DecelerateInterpolator());

        return objectAnimator;
    }

    /**
     * Slides up from one full view height below; getHeight is read when this is called, so on a
     * view not yet laid out it is 0 and the view does not move.
     */
    public static ObjectAnimator getSlideInAnimator(View view){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", view.getHeight(), 0.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        return objectAnimator;

    }

    /**
     * Like the one-argument version, but with a caller-chosen start offset in pixels instead of
     * the view height.
     */
    public static ObjectAnimator getSlideInAnimator(View view, float startY){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", startY, 0.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        return objectAnimator;

    }
    /**
     * Moves between two caller-chosen offsets; with endY not 0 the view finishes away from its
     * laid-out position.
     */
    public static ObjectAnimator getSlideInAnimator(View view, float startY, float endY){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", startY, endY);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        return objectAnimator;

    }

    /**
     * Slides down by the view's current height; as with slide-in, a height of 0 means no visible
     * movement.
     */
    public static ObjectAnimator getSlideOutAnimator(View view){

        PropertyValuesHolder translationY = PropertyValuesHolder
                .ofFloat("translationY", 0.0f, view.getHeight());

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translationY);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new DecelerateInterpolator());

        return objectAnimator;

    }

    /**
     * Shrinks to zero size on scaleX/scaleY while fading out; the from scale names are not View
     * properties and have no effect.
     */
    public static ObjectAnimator getScaleOutAnimator(View view){

        PropertyValuesHolder pivotX = PropertyValuesHolder
                .ofFloat("pivotX", 0.5f);

        PropertyValuesHolder pivotY = PropertyValuesHolder
                .ofFloat("pivotY", 0.5f);

        PropertyValuesHolder scaleY0 = PropertyValuesHolder
                .ofFloat("fromYScale", 1.0f);

        PropertyValuesHolder scaleX0 = PropertyValuesHolder
                .ofFloat("fromXScale", 1.0f);

        PropertyValuesHolder scaleX = PropertyValuesHolder
                .ofFloat("scaleX", 1.0f, 0.0f);

        PropertyValuesHolder scaleY = PropertyValuesHolder
                .ofFloat("scaleY", 1.0f, 0.0f);

        PropertyValuesHolder alpha = PropertyValuesHolder
                .ofFloat("alpha", 1.0f, 0.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pivotX, pivotY, scaleY0, scaleX0, scaleX, scaleY, alpha);

        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateInterpolator());



        return objectAnimator;

    }

    /**
     * Grows from zero size while fading in, in half the time of the other animators.
     */
    public static ObjectAnimator getScaleInAnimator(View view){

        PropertyValuesHolder scaleX = PropertyValuesHolder
                .ofFloat("scaleX", 0.0f, 1.0f);

        PropertyValuesHolder scaleY = PropertyValuesHolder
                .ofFloat("scaleY", 0.0f, 1.0f);

        PropertyValuesHolder alpha = PropertyValuesHolder
                .ofFloat("alpha", 0.0f, 1.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, alpha);

        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        return objectAnimator;

    }


    /**
     * Swaps two views: outView shrinks and fades while enterView grows and fades in, both for 400
     * ms at the same time. endAnimationCallback must not be null, since it is called
     * unconditionally when the set finishes.
     */
    public static void playOutAndEnterViewsAnimator(final View outView, final View enterView, final EndAnimationCallback endAnimationCallback) {
        ObjectAnimator outAnimator = ObjectAnimator.ofPropertyValuesHolder(outView,
                PropertyValuesHolder.ofFloat("pivotX", 0.5f),
                PropertyValuesHolder.ofFloat("pivotY", 0.5f),
                PropertyValuesHolder.ofFloat("fromYScale", 1.0f),
                PropertyValuesHolder.ofFloat("fromXScale", 1.0f),
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
        );

        outAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After fading, the old view is hidden and its alpha and scale reset to 1 so it
                // shows at full opacity and size when made visible again.
                outView.setVisibility(View.GONE);
                outView.setAlpha(1);
                outView.setScaleX(1);
                outView.setScaleY(1);
            }
        });

        outAnimator.setDuration(400);


        // in

        ObjectAnimator inAnimator = ObjectAnimator.ofPropertyValuesHolder(enterView,
                PropertyValuesHolder.ofFloat("pivotX", 0.5f),
                PropertyValuesHolder.ofFloat("pivotY", 0.5f),
                PropertyValuesHolder.ofFloat("fromYScale", 0.0f),
                PropertyValuesHolder.ofFloat("fromXScale", 0.0f),
                PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f),
                PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f)
        );

        // At the end the entering view is made visible and forced fully opaque, so it stays shown
        // even if its alpha was changed elsewhere.
        inAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterView.setVisibility(View.VISIBLE);
                enterView.setAlpha(1);
            }
        });

        inAnimator.setDuration(400);

        AnimatorSet animatorSet = new AnimatorSet();
        // An AnimatorSet's interpolator is applied to each child, so both animators accelerate the
        // same way.
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.playTogether(outAnimator, inAnimator);
        // The set ends only after both child animators have ended, so the callback sees the final
        // state of both views.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                endAnimationCallback.execute();
            }
        });
        animatorSet.start();
    }

    /**
     * Callback run once the combined swap animation completes.
     */
    public interface EndAnimationCallback {
        void execute();
    }


}
