/*
 * A StepDialog that also carries one Lecture, stored by setLecture and returned unchanged by
 * getLecture; all step handling is inherited.
 */
package com.dalmeria.inevent.dialog;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

public class QuickActionsStepDialog extends StepDialog {
    private Lecture lecture;

    public QuickActionsStepDialog(Context context) {
        super(context);
    }

    public QuickActionsStepDialog(Context context, boolean previousAllowed) {
        super(context, previousAllowed);
    }

    public Lecture getLecture() {
        return lecture;
    }

    public void setLecture(Lecture lecture) {
        this.lecture = lecture;
    }
}
