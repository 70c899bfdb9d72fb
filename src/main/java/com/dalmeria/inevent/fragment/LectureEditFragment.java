package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LectureActivity;

/**
 * The activity form of LectureNewFragment, filled with the host LectureActivity's lecture and
 * saving its changes to it.
 */
public class LectureEditFragment extends LectureNewFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        lecture = ((LectureActivity) getActivity()).currentLecture;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
