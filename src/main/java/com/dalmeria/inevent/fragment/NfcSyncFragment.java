package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.listener.BackPressedListener;

/**
 * Waiting screen of NfcSyncActivity: shows the person picked in the list while the staff member
 * holds the NFC tag to the device. The activity reads the tag and goes back to the list.
 */
public class NfcSyncFragment extends Fragment implements BackPressedListener {

    private Person person;

    /**
     * Called before the fragment is shown (again), so the person appears when the view is built.
     */
    public void setPerson(Person person) {
        this.person = person;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfc_sync, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (person != null) {
            ((TextView) view.findViewById(R.id.name)).setText(person.getName());
            ((TextView) view.findViewById(R.id.headline)).setText(person.getHeadline());
            ImageView image = (ImageView) view.findViewById(R.id.image);
            GlobalContents.getGlobalContents(getActivity()).getImageLoader(person.getImage(), image, person.getName());
        }
    }

    /**
     * NfcSyncActivity handles back itself by returning to the person list.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
