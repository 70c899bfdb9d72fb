/*
 * Start screen of the printer flow. Three cards send the host PrinterActivity to the Camera,
 * Search or Registration screen, each passing ModeSelector as the second argument. The
 * Registration card is shown only while the activity's form flag is set.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;

public class PrinterModeSelectorFragment extends PrinterActivity.PrinterFragment {

    public static final String TAG = "$PMSelector";

    public PrinterModeSelectorFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_mode_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // activity is inherited from PrinterActivity.PrinterFragment and is taken from the host
        // here if it is still null.
        if (activity == null)
            activity = (PrinterActivity) getActivity();

        View card;
        card = view.findViewById(R.id.buttonCheckInQrCode);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(PrinterActivity.Screen.Camera, PrinterActivity.Screen.ModeSelector);
            }
        });
        card = view.findViewById(R.id.buttonCheckInEmail);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(PrinterActivity.Screen.Search, PrinterActivity.Screen.ModeSelector);
            }
        });
        card = view.findViewById(R.id.buttonForm);
        // The form card is visible only while activity.form is true; updateForm applies the same
        // rule to a view that already exists.
        card.setVisibility(activity.form ? View.VISIBLE : View.GONE);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadFragment(PrinterActivity.Screen.Registration, PrinterActivity.Screen.ModeSelector);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed without any navigation, so this fragment never leaves its screen
        // on back.
        return true;
    }

    /**
     * Does nothing until an activity is attached and the view exists; after that it syncs the form
     * card's visibility with activity.form.
     */
    public void updateForm() {
        if (activity == null)
            activity = (PrinterActivity) getActivity();

        if (activity != null) {
            View vmain = getView();
            if (vmain != null) {
                View card = vmain.findViewById(R.id.buttonForm);
                card.setVisibility(activity.form ? View.VISIBLE : View.GONE);
            }
        }
    }

}
