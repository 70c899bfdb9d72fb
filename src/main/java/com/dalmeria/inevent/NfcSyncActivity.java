/*
 * Lets the user pick a person and then link an NFC tag's ID to that person. The activity moves
 * between two screens: a person list (SELECT_PERSON) and a waiting screen (SYNC_NFC). Picking a
 * person in the list stores it in mPerson and switches to SYNC_NFC. While the activity is in the
 * foreground, foreground dispatch routes every scanned tag back here through onNewIntent. A tag
 * read on SYNC_NFC saves the ID locally, posts a sync request on the EventBus and returns to the
 * list. Success or error events from that request show a snackbar, but only between onResume and
 * onPause, while the activity is registered.
 */
package com.dalmeria.inevent;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.dalmeria.inevent.fragment.NfcSyncFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.PersonService;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NfcSyncActivity extends ToolbarActivity {

    public static final String TAG = "NfcSync";

    /**
     * Each constant's toString() is also used as the fragment tag, so the fragment for each screen
     * is found and reused instead of being created again.
     */
    enum Screen {
        SELECT_PERSON,
        SYNC_NFC
    }
    /**
     * Starts at SELECT_PERSON, so a tag intent handled during onCreate is ignored because
     * handleNfcTag acts only on SYNC_NFC.
     */
    private Screen mScreen = Screen.SELECT_PERSON;
    private Person mUser;
    private Event mEvent;
    /**
     * Person chosen in the list; it must be set before SYNC_NFC is loaded, because handleNfcTag
     * dereferences it.
     */
    private Person mPerson;

    /**
     * The fragment on screen now; loadFragment casts to BackPressedListener, so every fragment it
     * shows must implement that interface or the cast throws.
     */
    private BackPressedListener mFragment;
    private NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private NdefMessage mNdefPushMessage;

    private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_sync);
        createListeners();

        // On recreation the fragment manager restores the fragments itself; loadFragment reuses
        // them by tag and sets the selection listener again. The chosen person is not kept, so a
        // recreated activity returns to person selection.
        if (savedInstanceState == null) {
            loadFragment(mScreen);
        } else {
            loadFragment(Screen.SELECT_PERSON);
        }

        // Gets the authenticated user and the current event
        globalContents = GlobalContents.getGlobalContents(this);
        mUser = globalContents.getAuthenticatedUser();
        mEvent = globalContents.getCurrentEvent();

        // Handles an NFC intent that launched the activity; with mScreen still SELECT_PERSON it
        // only logs.
        resolveIntent(getIntent());

        // Gets the NFC adapter and allows the initialization of NFC services
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Checks if the NFC is enabled
        if (mNfcAdapter == null || !mNfcAdapter.isEnabled())
            ToastHelper.make("Please enable NFC!", this);

        // Intent that delivers discovered tags back to this activity
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // NDEF message pushed to other devices
        mNdefPushMessage = new NdefMessage(
                new NdefRecord[]{NfcHelper.newTextRecord("Message from NFC Reader :-)", Locale.ENGLISH, true)});


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the fragment for the given screen: it toggles the details layout, reuses the tagged
     * fragment or creates one, detaches every fragment, then attaches or adds the target.
     */
    public void loadFragment(Screen screen) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment newFragment = null;
        String tag = screen.toString();

        switch (screen) {
            case SELECT_PERSON:
                findViewById(R.id.layout_details).setVisibility(View.VISIBLE);

                newFragment = fm.findFragmentByTag(tag);

                // NetworkingFragment.instantiate(false, true) builds the list fragment; the
                // listener is set again even on a reused instance, because a restored fragment
                // would not keep the activity's callback.
                if (newFragment == null)
                    newFragment = NetworkingFragment.instantiate(false,true);

                if (newFragment instanceof NetworkingFragment)
                    ((NetworkingFragment) newFragment).setOnPersonSelectedListener(onPersonSelectedListener);

                break;

            case SYNC_NFC:
                findViewById(R.id.layout_details).setVisibility(View.GONE);

                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null)
                    newFragment = new NfcSyncFragment();

                // Passes the current mPerson each time, so a reused NfcSyncFragment shows the
                // newly selected person.
                if (newFragment instanceof NfcSyncFragment)
                    ((NfcSyncFragment) newFragment).setPerson(mPerson);

                break;

        }

        if (newFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();

            List<Fragment> fragmentList = fm.getFragments();
            // Detaching all fragments first keeps only the target one visible, while the others
            // stay in the manager for reuse.
            if (fragmentList != null)
                for (Fragment f : fragmentList)
                    ft.detach(f);

            if (fm.findFragmentByTag(tag) == null) {
                ft.add(R.id.container, newFragment, tag);
            } else {
                ft.attach(newFragment);
            }

            // Allowing state loss lets this run from NFC intents or callbacks that can arrive
            // after the state has been saved, where commit() would throw.
            ft.commitAllowingStateLoss();
            mScreen = screen;
            mFragment = (BackPressedListener) newFragment;
            invalidateOptionsMenu();

            // defines the screen title
            getSupportActionBar().setTitle("NFC Sync");
        }
    }
    /**
     * Creates the selection callback only once; onCreate calls this before loadFragment, so the
     * list fragment never gets a null listener on first start.
     */
    private void createListeners() {
        if (onPersonSelectedListener == null) {
            onPersonSelectedListener = new NetworkingPeopleFragment.OnPersonSelectedListener() {
                @Override
                public void onPersonSelected(Person person) {
                    Log.d(TAG, "onPersonSelected");
                    mPerson = person;
                    loadFragment(Screen.SYNC_NFC);
                }
            };
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        createListeners();

        // With a null adapter (no NFC hardware) no dispatch is set up, and scanned tags never
        // reach this activity.
        if (mNfcAdapter != null) {
            // Null filters and tech lists send every discovered tag to this activity while it is
            // resumed; onPause must disable it again.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }

        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onBackPressed() {
        // On the sync screen, back returns to person selection instead of finishing; handleNfcTag
        // relies on this to leave SYNC_NFC after a scan.
        if (mScreen == Screen.SYNC_NFC) {
            // back to fragment of selection of person
            loadFragment(Screen.SELECT_PERSON);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Identify which NFC was read / detected
     * @param intent it treats all NFC types
     */
    private void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");
        String action = intent.getAction();

        // Any of the three NFC discovery actions counts; other intents, such as a normal launch,
        // are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            handleNfcTag(NfcHelper.getId(tag));
        }
    }

    private void handleNfcTag(String nfcId) {
        // Tags scanned on the selection screen are dropped, because no person is chosen yet.
        if(mScreen == Screen.SYNC_NFC) {
            Log.d(TAG, nfcId);
            mPerson.setNfc(nfcId);
            mPerson.saveToBD(this);
            // The person is saved locally before the server request is posted, so the local NFC
            // link does not depend on the request succeeding.
            EventBus.getDefault().post(new PersonService.SyncNfc(mUser.getTokenID(), mEvent.getEventID(), mPerson.getPersonID(), nfcId));
            onBackPressed();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSync(PersonService.SyncNfcSuccessEvent ev) {
        SnackbarHelper.success(coordinatorLayout, getString(R.string.nfc_sync_success));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSyncError(PersonService.PersonErrorEvent ev) {
        // An error shows a neutral message rather than a failure message; the local save in
        // handleNfcTag has already happened.
        SnackbarHelper.make(coordinatorLayout, getString(R.string.nfc_sync_background));
    }
    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent keeps getIntent() in line with the latest tag.
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
}
