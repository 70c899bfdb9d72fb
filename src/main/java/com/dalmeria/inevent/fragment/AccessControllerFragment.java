/*
 * Shows an operator menu of check-in, check-out, enrollment, NFC sync, badge printing, statistics,
 * offline sync, event search and sign-out rows, with the visible sections chosen by a mode read
 * from the arguments or the saved state. A tap on any row that is not a section header goes
 * through handleType, which starts an activity, posts a sign-out event on the bus, opens a
 * Bluetooth printer picker, or asks the host to show a schedule screen. On the badge path,
 * handleBadgePrint checks Bluetooth and then builds a dialog that populateWithPaired fills from
 * bonded devices. A tapped dialog row is matched back to a device by address and handed to
 * PrinterActivity. The same mode also picks the toolbar title and the tab that getType reports.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.NfcSyncActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AccessControllerFragment extends Fragment implements InEventFragment {
    /**
     * Rows handed to the recycler adapter, in display order; section headers and actions share
     * this one list.
     */
    private List<AccessControllerAdapter.Data> choiceList = new ArrayList<AccessControllerAdapter.Data>();

    private BluetoothAdapter mBluetoothAdapter;

    private RecyclerView recyclerView;
    /**
     * Set only when a dialog row matches a device in deviceList, and then passed on as the
     * "device" extra.
     */
    private BluetoothDevice selectedDevice;
    /**
     * Created on the first dialog build and reused by every later dialog, so its entries persist
     * between printer pickers.
     */
    private PrintersAdapter alertDialogAdapter;
    /**
     * Holds the BluetoothDevice objects that back the dialog rows; the item click looks a device
     * up here by address.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    private AlertDialog alertDialog;
    private Person user;

    /**
     * Type of the most recently tapped row; it starts as CHECK_IN_EVENT before any tap.
     */
    private QrCodeScannerHelper.TYPE selectedType = QrCodeScannerHelper.TYPE.CHECK_IN_EVENT;
    /**
     * Menu mode; stays accessControl unless onCreate reads a value from the arguments or the saved
     * state.
     */
    private AccessControllerActivity.TYPE type = AccessControllerActivity.TYPE.accessControl;

    /**
     * A first creation reads the mode from the arguments; a recreation reads the copy stored by
     * onSaveInstanceState, so it ignores the arguments. A failing cast is swallowed and type keeps
     * its earlier value.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                try {
                    type = (AccessControllerActivity.TYPE) args.getSerializable("type");
                } catch (Exception e) {
                }
            }
        } else {
            try {
                type = (AccessControllerActivity.TYPE) savedInstanceState.getSerializable("type");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the mode so that a recreated fragment rebuilds the same set of rows.
        outState.putSerializable("type", type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        AccessControllerAdapter adapter = new AccessControllerAdapter(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                AccessControllerAdapter.ViewHolder holder = (AccessControllerAdapter.ViewHolder)
                        viewHolder;
                // Header rows carry SECTION_HEADER as their type; the check below makes a tap on
                // one do nothing.
                selectedType = holder.data.type;
                if (selectedType != QrCodeScannerHelper.TYPE.SECTION_HEADER) {
                    handleType(selectedType);
                }
            }
        });

        // The user must be read before populateOptions, which runs once here; each new view
        // creation refills the same choiceList from empty.
        user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();

        choiceList.clear();
        populateOptions();
        adapter.setDataList(choiceList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL, R.drawable.qrcodeselector_divider));

        // accessControl gives the ACCESSCONTROL tab title; checkIn and both give the CHECKIN
        // title. Nothing is set if the host is not a ToolbarActivity.
        if (type == AccessControllerActivity.TYPE.accessControl) {
            if (getActivity() instanceof ToolbarActivity)
                EventActivity.screenTabTitle(GlobalContents.getCompanyTool(getActivity()),
                        Tab.Type.ACCESSCONTROL, ((ToolbarActivity) getActivity()));
        } else {
            if (getActivity() instanceof ToolbarActivity)
                EventActivity.screenTabTitle(GlobalContents.getCompanyTool(getActivity()),
                        Tab.Type.CHECKIN, ((ToolbarActivity) getActivity()));
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // The cast runs before the instanceof test, so a host that is not a ToolbarActivity throws
        // here; a null activity simply fails the EventActivity test.
        final ToolbarActivity mainActivity = (ToolbarActivity)getActivity();
        if (mainActivity instanceof EventActivity) {
            // Waits 200 ms on the main thread and then selects the bottom bar tab that matches
            // getType.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null)
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    /**
     * Builds the rows from the mode. accessControl adds 10 rows (event, activity, enrollment and
     * NFC sections), checkIn adds 2 (badge print), and both adds all 12. Seven shared rows always
     * follow, so the totals are 17, 9 and 19.
     */
    private void populateOptions() {

        if (type == AccessControllerActivity.TYPE.accessControl
                || type == AccessControllerActivity.TYPE.both) {
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_event), getString(R.string.qrcode_text_check_in_event)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT, getString(R.string.qrcode_title_check_in_event), ""));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT, getString(R.string.qrcode_title_check_out_event), getString(R.string.qrcode_text_check_out_event)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_activity), getString(R.string.qrcode_text_check_in_activity)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY, getString(R.string.qrcode_title_check_in_activity), ""));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY, getString(R.string.qrcode_title_check_out_activity), getString(R.string.qrcode_text_check_out_activity)));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_enroll), getString(R.string.qrcode_text_enroll_activity)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.GENERIC, getString(R.string.qrcode_title_enroll_activity), getString(R.string.qrcode_text_enroll_activity)));

            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.nfc_sync_title), getString(R.string.nfc_sync_description)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.NFC_SYNC, getString(R.string.nfc_sync_action), getString(R.string.nfc_sync_action)));
        }

        if (type == AccessControllerActivity.TYPE.checkIn
                || type == AccessControllerActivity.TYPE.both) {
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_print), getString(R.string.qrcode_text_badge_print)));
            choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT, getString(R.string.qrcode_title_badge_print), getString(R.string.qrcode_text_badge_print)));
        }

        // The statistics row uses the ACCESS_CONTROL type, which handleType sends to
        // EventStatisticsActivity.
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_statistics), getString(R.string.qrcode_text_event_statistics)));
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.ACCESS_CONTROL, getString(R.string.qrcode_title_event_statistics), ""));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.offline_sync_title), getString(R.string.offline_sync_description)));
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.OFFLINE_SYNC, getString(R.string.offline_sync_action), getString(R.string.offline_sync_action)));

        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.headerOthers), ""));
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SEARCH_EVENTS, getString(R.string.searchEvents), getString(R.string.searchEvents)));
        choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.LOGOUT, getString(R.string.signOut), getString(R.string.signOut)));
    }

    /**
     * Sends a row type to its action. CHECK_IN_ACTIVITY, CHECK_OUT_ACTIVITY and GENERIC have no
     * branch of their own, so they reach the final else. There the host swaps in a
     * ScheduleFragment, but only if it is an AccessControllerActivity.
     */
    private void handleType(QrCodeScannerHelper.TYPE type) {
        if (type == QrCodeScannerHelper.TYPE.SEARCH_EVENTS) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            // The event is read before the session's current event is destroyed, because its ID is
            // still needed for the exit tracking record below.
            Event event = globalContents.getCurrentEvent();
            globalContents.destroyCurrentEventForSession();
            // Records the exit with the event ID, a value of 0 and the current time in
            // milliseconds, then returns to MainActivity and closes the host.
            Tracking.getInstance(getActivity())
                    .track(new Tracking.Data(event.getEventID(), "action/event/exit", 0, new Date().getTime()));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        } else if (type == QrCodeScannerHelper.TYPE.LOGOUT) {
            // The fragment does no sign-out itself; it is left to whichever subscriber receives
            // UnauthorizedEvent.
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        } else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT 
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            // The enum value travels as a Serializable extra under "type".
            intent.putExtra("type", type);
            startActivity(intent);
        } else if (type == QrCodeScannerHelper.TYPE.BADGE_PRINT
                  || type == QrCodeScannerHelper.TYPE.BADGE_PRINT_EMAIL) {
            handleBadgePrint();
        } else if (type == QrCodeScannerHelper.TYPE.ACCESS_CONTROL) {
            Intent i = new Intent(getActivity(), EventStatisticsActivity.class);
            startActivity(i);
        } else if (type == QrCodeScannerHelper.TYPE.OFFLINE_SYNC) {
            Intent i = new Intent(getActivity(), PendingRequestsActivity.class);
            startActivity(i);
        } else if (type == QrCodeScannerHelper.TYPE.NFC_SYNC) {
            Intent i = new Intent(getActivity(), NfcSyncActivity.class);
            startActivity(i);
        } else {
            if (getActivity() instanceof AccessControllerActivity)
                ((AccessControllerActivity) getActivity()).setFragmentAndType(new ScheduleFragment(), type);
        }
    }

    private void handleBadgePrint() {
        // BluetoothManager needs API 18; older devices get only a snackbar.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            // If there is no adapter, or it is off, this asks the user to turn Bluetooth on. It
            // uses startActivity and not a result callback, so the user must tap the print row
            // again afterwards.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
            } else {
                // Must come before populateWithPaired, because that method writes into
                // alertDialogAdapter, which is created here on first use.
                buildBluetoothDevicesDialog();

                populateWithPaired();
            }
        } else {
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_device_too_old);
        }
    }

    /**
     * Appends every bonded device to both the dialog adapter and deviceList; neither is cleared.
     * The adapter skips an address it already lists, so a repeat call shows no duplicates.
     */
    private void populateWithPaired() {
        // Uses the default adapter and not the field set in handleBadgePrint.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (deviceList == null)
            deviceList = new ArrayList<BluetoothDevice>();

        // Each device is added to both the adapter and deviceList, so the item click can find any
        // address shown in the dialog. A refresh can add a device to deviceList again; the lookup
        // stops at the first match.
        for (BluetoothDevice bt : pairedDevices) {
            alertDialogAdapter.addToDataList(new PrintersAdapter.Data(bt.getAddress(), bt.getName()));
            deviceList.add(bt);
        }
    }

    private void buildBluetoothDevicesDialog() {
        // Inflated with no parent, because the dialog supplies the container through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printers, null, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        if (alertDialogAdapter == null)
            alertDialogAdapter = new PrintersAdapter();
        listView.setAdapter(alertDialogAdapter);

        // Closes a dialog left from an earlier tap so that only one picker is open at a time.
        if (alertDialog != null)
            alertDialog.dismiss();

        // Both buttons start with null listeners; their real handlers are attached when the dialog
        // is shown.
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_select_printer_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_select_printer_positive, null)
                .setNegativeButton(R.string.dialog_select_printer_negative, null)
                .create();

        // Buttons are rebound on show so the positive one refreshes the list without closing the dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        populateWithPaired();
                    }
                });
                // Closing has to be done here by hand, because this listener replaces the dialog's
                // default click handling.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped row back to its device by address. If no device matches, the
                // dialog stays open and nothing starts.
                String data = ((PrintersAdapter.Data) alertDialogAdapter.getItem(position)).address;
                BluetoothDevice device = null;
            
                for (BluetoothDevice d : deviceList) {
                    if (data.equals(d.getAddress())) {
                        device = d;
                        break;
                    }
                }

                if (device != null) {
                    selectedDevice = device;
                    alertDialog.dismiss();

                    Intent intent = new Intent(getActivity(), PrinterActivity.class);
                    // BluetoothDevice is Parcelable, so it can go straight into the intent as the
                    // "device" extra.
                    intent.putExtra("device", selectedDevice);
                    startActivity(intent);
                }
            }
        });
        // Showing the dialog triggers the OnShowListener above, which is when the buttons exist
        // and get their handlers.
        alertDialog.show();
    }

    @Override
    public Tab.Type getType() {
        // accessControl maps to ACCESSCONTROL; every other mode, both included, maps to CHECKIN.
        return type == AccessControllerActivity.TYPE.accessControl
                ? Tab.Type.ACCESSCONTROL : type == AccessControllerActivity.TYPE.checkIn
                    ? Tab.Type.CHECKIN : Tab.Type.CHECKIN;
    }

    @Override
    public void onTabReSelect() {
        // Scrolls back to the first row when the tab is tapped again; the null check covers a tap
        // that comes before the view exists.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
