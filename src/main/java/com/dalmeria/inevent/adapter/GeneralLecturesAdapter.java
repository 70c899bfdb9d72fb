package com.dalmeria.inevent.adapter;

import android.app.Activity;

import com.dalmeria.inevent.content.Lecture;

import java.util.List;

/**
 * List of lectures with their title and first tags, as rows of a ListView (a sponsor's or a
 * speaker's activities). getItem gives the Lecture of a row.
 */
public class GeneralLecturesAdapter extends ScheduleSimpleAdapter {

    public GeneralLecturesAdapter(Activity activity) {
    }

    public void updateDataSet(List<Lecture> lectureList) {
        setDataList(lectureList);
    }
}
