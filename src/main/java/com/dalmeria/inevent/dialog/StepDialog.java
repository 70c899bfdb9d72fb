/*
 * Multi-step wizard wrapped around a framework AlertDialog that shows one registered Step at a
 * time. Callers add steps, set listeners, then call show; the positive, back and negative buttons
 * drive next, previous and dismiss, which move the shared step index and redraw through draw. An
 * OnStepChangeListener can veto any move, and manual steps hide the built-in buttons.
 */
package com.dalmeria.inevent.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

public class StepDialog {
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Static, so automatic step ids keep rising across every StepDialog in the process; explicit
     * ids do not advance it and can repeat an automatic one.
     */
    private static int counter = 0;
    private List<Step> stepList;
    private OnStepShowListener onStepShowListener = null;
    private OnStepChangeListener onStepChangeListener = null;
    private OnStepChangedListener onStepChangedListener = null;
    private OnStepDismissListener onStepDismissListener = null;
    private AlertDialog alertDialog = null;
    private View view;
    private int step = 0;
    private boolean previousAllowed = true;

    public StepDialog(Context context) {
        stepList = new ArrayList<>();

        alertDialogBuilder = new AlertDialog.Builder(context);
        // Inflated without a parent and the dialog created at once, so findViewById on view works
        // even before show.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_step, null, false);

        alertDialog = alertDialogBuilder.setView(view).create();
    }

    public StepDialog(Context context, boolean previousAllowed) {
        this(context);
        this.previousAllowed = previousAllowed;
    }

    public StepDialog addStep (String title, View view) {
        stepList.add(new Step(title, view));

        return this;
    }

    public StepDialog addStep (String title, View view, boolean manual) {
        stepList.add(new Step(title, view, manual));

        return this;
    }

    public StepDialog addStep (String title, View view, boolean manual, int id) {
        stepList.add(new Step(title, view, manual, id));

        return this;
    }

    public StepDialog create () {
        if (alertDialog != null) {
        }

        return this;
    }

    public void show () {
        // With no steps show does nothing, since draw(0) would fail on an empty list.
        if(stepList.size() != 0) {
            view.findViewById(R.id.buttonBack).setOnClickListener(new OnBackButtonClickListener());

            alertDialog.show();

            view.findViewById(R.id.positive_button).setOnClickListener(new OnPositiveButtonClickListener());
            view.findViewById(R.id.negative_button).setOnClickListener(new OnNegativeButtonClickListener());

            if(!previousAllowed)
                view.findViewById(R.id.buttonBack).setVisibility(View.GONE);
            
            // Allow the soft keyboard for inputs inside the steps
            Window dialogWindow = alertDialog.getWindow();
            // Clearing these flags lets EditTexts inside step views take focus and receive the
            // soft keyboard, and the input mode asks for it to open.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            draw(0);
        }
    }

    public void dismiss() {
        // The dismiss listener runs for the negative button, the finish of next and direct calls;
        // a cancel of the AlertDialog itself does not pass through here.
        alertDialog.dismiss();

        if(onStepDismissListener != null)
            onStepDismissListener.onDismiss();
    }


    public void next() {
        // A change listener returning false keeps the current step; with no listener every move is
        // allowed.
        if(onStepChangeListener == null || onStepChangeListener.onChange(stepList.get(step))) {
            step++;

            if(previousAllowed)
                view.findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);

            // Moving past the last step finishes: with three steps, step 2 becomes 3, the dialog
            // dismisses and its listener fires, then onNext gets the last step and onComplete
            // runs.
            if(step == stepList.size()) {
                dismiss();

                if(onStepChangedListener != null) {
                    onStepChangedListener.onNext(stepList.get(step - 1));
                    onStepChangedListener.onComplete();
                }

            }
            else {
                // With three steps the button is relabelled when step becomes 2, the last index.
                if ((step + 1) == stepList.size()) {
                    Button nextButton = (Button) view.findViewById(R.id.positive_button);
                    nextButton.setText(R.string.dialog_step_im_done);
                    nextButton.invalidate();
                }

                draw(step);

                // onNext receives the step just left, not the one now shown.
                if(onStepChangedListener != null)
                    onStepChangedListener.onNext(stepList.get(step - 1));
            }
        }
    }

    public void previous() {
        if(onStepChangeListener == null || onStepChangeListener.onChange(stepList.get(step))) {
            step--;

            // Back is hidden on the first step since there is nothing before it.
            if(step == 0)
                view.findViewById(R.id.buttonBack).setVisibility(View.GONE);

            if(step >= 0) {
                // Restores the positive label that next changed when the last step was reached.
                Button nextButton = (Button) view.findViewById(R.id.positive_button);
                nextButton.setText(R.string.dialog_step_next);
                nextButton.invalidate();

                draw(step);

                if(onStepChangedListener != null)
                    onStepChangedListener.onPrevious(stepList.get(step + 1));
            }
        }
    }

    private void draw (int pos) {
        // The container is cleared before the step's view is added, so revisiting a step reuses
        // its view; a view already attached elsewhere makes addView throw.
        Step step = stepList.get(pos);

        ((ViewGroup) view.findViewById(R.id.container)).removeAllViewsInLayout();
        ((ViewGroup) view.findViewById(R.id.container)).addView(step.view);

        ((TextView) view.findViewById(R.id.textTitle)).setText(step.title);

        // Manual steps hide the built-in controls, so their own view must call next, previous or
        // dismiss.
        if(step.manual)
            view.findViewById(R.id.layout_controls).setVisibility(View.GONE);
        else
            view.findViewById(R.id.layout_controls).setVisibility(View.VISIBLE);

        if(onStepShowListener != null)
            onStepShowListener.onShow(step);
    }

    public StepDialog setOnStepShowListener(OnStepShowListener onStepShowListener) {
        this.onStepShowListener = onStepShowListener;
        return this;
    }

    public StepDialog setOnStepChangeListener (OnStepChangeListener onStepChangeListener) {
        this.onStepChangeListener = onStepChangeListener;
        return this;
    }

    public StepDialog setOnStepChangedListener(OnStepChangedListener onStepChangedListener) {
        this.onStepChangedListener = onStepChangedListener;
        return this;
    }

    public OnStepDismissListener getOnStepDismissListener() {
        return onStepDismissListener;
    }

    public StepDialog setOnStepDismissListener(OnStepDismissListener onStepDismissListener) {
        this.onStepDismissListener = onStepDismissListener;
        return this;
    }


    // OnClickListeners
    private class OnPositiveButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            next();
        }
    }

    private class OnBackButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            previous();
        }
    }

    private class OnNegativeButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    // Internal Classes
    public class Step {
        /**
         * Step is an inner class, so it needs a StepDialog instance; its fields are public and can
         * be changed after adding.
         */
        public String title;
        public View view;
        public boolean manual;
        public int id;

        public Step (String title, View view) {
            this.title = title;
            this.view = view;
            this.manual = false;
            this.id = counter++;
        }

        public Step (String title, View view, boolean manual) {
            this.title = title;
            this.view = view;
            this.manual = manual;
            this.id = counter++;
        }

        public Step (String title, View view, boolean manual, int id) {
            this.title = title;
            this.view = view;
            this.manual = manual;
            this.id = id;
        }
    }

    public interface OnStepShowListener {
        public void onShow (Step step);
    }

    public interface OnStepChangeListener {
        /**
         * Return true to allow leaving the given step, false to stay on it.
         */
        public boolean onChange(Step step);
    }

    public interface OnStepDismissListener {
        public void onDismiss();
    }

    /**
     * onNext and onPrevious get the step being left; onComplete follows onNext after the last
     * step.
     */
    public interface OnStepChangedListener {
        public void onNext (Step step);
        public void onPrevious (Step step);
        public void onComplete ();
    }
}
