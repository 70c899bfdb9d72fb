/*
 * Builds the event's "more" tab: a profile header with sign-in or sign-out, a menu list built from
 * the company's tab configuration, quick actions for lectures that begin within an hour of now,
 * the user's QR code, and a list of company links. onCreate caches the signed-in user and current
 * event, and onViewCreated builds every view from them and from the company flags. onResume
 * registers the fragment on the default EventBus and onPause unregisters it, so the subscriber
 * methods run only while the fragment is resumed. Link data moves through a chain of bus events:
 * fetched, shown, then saved to or read from the local database. The QR code request uses
 * progressDialog as the marker of a pending request.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.ItineraryActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.NetworkingActivity;
import com.dalmeria.inevent.NotificationsActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.WebLinkActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LinkAdapter;
import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.adapter.QuickActionsAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.dialog.QuickActionsStepDialog;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuFragment extends Fragment implements InEventFragment {

    private GlobalContents globalContents;
    /**
     * Its flags (logout blocked, profile blocked, QR code, about us, multiple events, quick action
     * kinds) decide which views are shown, hidden or wired in onViewCreated and setupQuickActions.
     */
    private CompanyTool companyTool;
    private MenuAdapter adapter;
    /**
     * Null when nobody is signed in; onViewCreated takes a separate branch for that case and hides
     * every action that needs an account.
     */
    private Person user;
    private Event event;
    private ListView menuListView;
    /**
     * Non-null and showing only while a QR code download is pending; onPersonEvent and
     * onPersonErrorEvent ignore replies unless it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Taken from getActivity() in onCreate and again in onResume; the cast means the fragment only
     * works inside an EventActivity, whose tracking, bottom bar and coordinator layout it uses
     * directly.
     */
    private EventActivity mainActivity;

    public GridView gridView;
    /**
     * Filled in onViewCreated with the event's lectures near the current time and read later by
     * the quick action click handler; it starts empty so the emptiness checks work even if the
     * query fails.
     */
    private List<Lecture> lectureList = new ArrayList<>();
    /**
     * Set in onViewCreated; loadLinkList checks it for null because link results can arrive on the
     * bus before the view exists.
     */
    private View rootView;

    /**
     * Caches shared state before any view exists, so onViewCreated can branch on whether a user is
     * signed in.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        companyTool = GlobalContents.getCompanyTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    /**
     * Runs each time the tab becomes visible. It tracks the screen view, syncs the bottom bar,
     * starts the link list request and refreshes the profile picture from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (EventActivity) getActivity();
        mainActivity.uncollapseToolbar();

        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/more", 0, new Date().getTime()));

        if (mainActivity instanceof EventActivity) {
            // The tab is selected on the main looper 200 ms later, not at once, and only if the
            // activity and its bottom bar are still there when the runnable runs.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        if (mainActivity.bottomBar != null) {
                            mainActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);

        }

        // Registration must come before the post, so that a LinkListResultEvent answered at once
        // still reaches onLinkListResultEvent.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new LinkService.LinkListEvent(companyTool.getCompanyID()));

        View view = getView();
        if (view != null) {
            Picture picture = (Picture)view.findViewById(R.id.personPicture);
            if (picture != null && user != null) {
                // Shows the locally cached image first, so the header has a picture while the "me"
                // request below runs.
                globalContents.getImageLoader(user.getImage(), picture, user.getName());
                // Asks the server for the current person with the user's token and the event ID;
                // only a 200 reply with a body replaces the picture.
                Person.getService(getContext()).me(user.getTokenID(), String.valueOf(event.getEventID())).enqueue(new Callback<Person>() {
                    @Override
                    public void onResponse(Call<Person> call, Response<Person> response) {
                        if (response.code() == 200 && response.body() != null) {
                            Person person = response.body();
                            FragmentActivity activity = getActivity();

                            // Double-checks if the current event still exists and the activity is still alive
                            if (person != null && event != null && activity != null && !activity.isFinishing()) {
                                globalContents.getImageLoader(person.getImage(), picture);
                            }
                        }
                    }
                    // A failed request is ignored, and the cached image drawn above stays in
                    // place.
                    @Override
                    public void onFailure(Call<Person> call, Throwable t) { }
                });
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    /**
     * Builds the whole screen once the layout exists. It stores rootView and the grid and list,
     * then fills the signed-in or signed-out header, the menu list, the popup menu, and the
     * about-us, event search and title views. Every shown button gets a listener, and buttons
     * whose company flag is off are hidden.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        gridView = (GridView)view.findViewById(R.id.gridview);
        menuListView = (ListView)view.findViewById(R.id.menuListView);

        // Signed-in branch: the sign-in button goes away, and the profile, sign-out, quick action
        // and QR code views are set up.
        if (user != null) {

            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);

            Picture picture = (Picture)view.findViewById(R.id.personPicture);
            View layoutProfileSelector = view.findViewById(R.id.layoutProfileSelector);


            globalContents.getImageLoader(user.getImage(), picture);
            // Tapping the header opens the profile screen with the shared slide transition.
            layoutProfileSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });

            View actionSignOut = view.findViewById(R.id.actionSignOut);
            if (actionSignOut != null) {
                // When the company blocks logout, the button is hidden and never gets a listener.
                if (GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                    actionSignOut.setVisibility(View.GONE);
                } else {
                    actionSignOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks for confirmation first; "No" has a null listener, so it only
                            // closes the dialog.
                            new AlertDialog.Builder(mainActivity)
                                .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/logout", 0, new Date().getTime()));
                                        // Sign-out is not done here: this posts UnauthorizedEvent,
                                        // and whatever subscriber handles that event does the
                                        // actual logout.
                                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.buttonNo), null)
                                .show();
                        }
                    });
                }
            }
            // Blocking the profile hides the edit button, and the name and headline text views are
            // then left unfilled.
            if (companyTool.isBlockProfile()) {
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {
                TextView viewPersonName = (TextView)view.findViewById(R.id.personName);
                if (viewPersonName != null) {
                    viewPersonName.setText(user.getName() == null ? "" : user.getName());
                }
                TextView viewPersonHeadline = (TextView)view.findViewById(R.id.personHeadline);
                if (viewPersonHeadline != null) {
                    viewPersonHeadline.setText(user.getHeadline() == null ? "" : user.getHeadline());
                }
                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            getActivity().startActivity(intent);
                            GlobalContents.slideTransitionBegin(getActivity());
                        }
                    });
            }

            // Builds the lecture window bounds in epoch seconds as strings. For example, if now is
            // 1,700,000,000 s, the -1 hour step gives 1,699,996,400 and the +2 hour step gives
            // 1,700,003,600. The second add is +2 because cal already sits one hour back.
            Calendar cal = Calendar.getInstance();
            cal = UTCDate.convert(cal);
            // Lectures beginning between one hour before and one hour after now
            cal.add(Calendar.HOUR, -1);
            String oneHourBefore = cal.getTimeInMillis() / 1000 + "";
            cal.add(Calendar.HOUR, 2);
            String oneHourAfter = cal.getTimeInMillis() / 1000 + "";

            try {
                Event currentEvent = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
                Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(mainActivity).getLectureDao();
                // Only the current event's lectures whose dateBegin is inside both bounds are
                // kept. If the query throws, lectureList keeps its previous value.
                lectureList = lectureDao.queryBuilder().where().ge("dateBegin", oneHourBefore).and().le("dateBegin", oneHourAfter).and().eq("eventID", currentEvent.getEventID()).query();
            } catch (SQLException e) {
            }

            // The quick action section is hidden when no lecture is near. setupQuickActions still
            // runs below, and the grid's click handler checks the list again.
            if (lectureList == null || lectureList.size() == 0) {
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            }

            // Needs gridView, which was looked up above, and lectureList, which was filled above;
            // this order has to stay.
            setupQuickActions();

            View actionMyCode = rootView.findViewById(R.id.actionMyCode);
            // The code button appears only when the company enables QR codes; it opens the same
            // flow as the popup menu entry.
            if (companyTool.isQrCode()) {
                actionMyCode.setOnClickListener(seeQrCodeListener());
            } else {
                actionMyCode.setVisibility(View.GONE);
            }

        } else {
            // Signed-out branch: only sign-in stays active, and it starts the login screen for a
            // result.
            view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    // The result is requested through the activity, not the fragment, so
                    // Codes.FOR_LOGIN goes to the activity's onActivityResult and not to this
                    // fragment's.
                    getActivity().startActivityForResult(intent, Codes.FOR_LOGIN);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // Menu tabs come from the company tool, filtered with the user, who may be null.
        adapter = new MenuAdapter(companyTool.getMenuTabs(user, getActivity()), getActivity());

        menuListView.setAdapter(adapter);

        // Caso a empresa suporte a coleta de dados ou o check-in e o usuário logado
        // seja staff ou patrocinador do evento, mostra um item a mais no menu
        // que abre as requisições pendentes.
        if ((companyTool.isDataCollector() || companyTool.isCheckIn()) && user != null && (user.isStaff(mainActivity) || user.isSponsor())) {
            Tab tab = new Tab(Tab.Type.OFFLINE_MANAGER);
            tab.en = getString(R.string.offline_manager);
            // The tab is appended to the adapter's existing data set after setAdapter, so
            // notifyDataSetChanged is needed to show it.
            adapter.getDataSet().add(tab);
            adapter.notifyDataSetChanged();
        }

        // Each row maps to its Tab by position, and handleMenuSelector decides what that tab
        // opens.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Tab tab = adapter.getItem(i);

                handleMenuSelector(tab);
            }
        });

        // The popup offers profile editing and the QR code; any other item id does nothing but
        // still reports the click as handled.
        final TextView profileSectionMenu = (TextView)view.findViewById(R.id.profileSectionMenu);
		if (profileSectionMenu != null) {
			profileSectionMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					PopupMenu popup = new PopupMenu(getActivity(), profileSectionMenu);

					MenuInflater mi = popup.getMenuInflater();
					mi.inflate(R.menu.profile_section_menu, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.action_edit_profile: {
									Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
									getActivity().startActivity(intent);
									GlobalContents.slideTransitionBegin(getActivity());
								}
								break;
								case R.id.see_qr_code: {
									openCurrentUserQrCode();
								}
								break;
							}
							return true;
						}
					});

					popup.show();
				}
			});
		}

        // About us and event search are shown only when their company flags are on; otherwise they
        // are hidden.
        if (companyTool.isAboutUs()) {
            view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                    mainActivity.startActivity(intent);
                    mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/about", 0, new Date().getTime()));
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
        }

        if (companyTool.isMultipleEvents()) {
            view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving for the event list ends the current event's session and finishes
                    // this activity.
                    backToEventList(globalContents, mainActivity.currentEvent, mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
        }

        // The title uses the company's custom text for the "more" tab, or the default menu title.
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("more", getString(R.string.menuTitle)));
    }

    /**
     * Maps a menu Tab to the screen it opens. Most types only build an intent, and the shared
     * block at the end tracks, starts and animates it. Check-in and access control return early
     * with no tracking. Offline manager and voucher start their activity directly and leave intent
     * null, so they get no tracking or transition.
     */
    private void handleMenuSelector(Tab tab) {
        Intent intent = null;

        // Non-null only when a result is needed; the shared block then calls the fragment's own
        // startActivityForResult, so onActivityResult below gets the scan.
        Integer result = null;

        switch (tab.type) {
            case FEED:
                intent = new Intent(getActivity(), FeedActivity.class);
                break;
            case EVENT:
                intent = new Intent(getActivity(), EventInformationActivity.class);
                break;
            case NOTIFICATION:
                intent = new Intent(getActivity(), NotificationsActivity.class);
                break;
            case SCHEDULE:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                break;
            case NETWORKING:
                intent = new Intent(getActivity(), NetworkingActivity.class);
                break;
            case SPEAKER:
                intent = new Intent(getActivity(), SpeakersActivity.class);
                break;
            case SPONSOR:
                intent = new Intent(getActivity(), SponsorsActivity.class);
                break;
            case PHOTO:
                intent = new Intent(getActivity(), PhotoActivity.class);
                break;
            case MATERIAL:
                intent = new Intent(getActivity(), MaterialsActivity.class);
                break;
            case RANKING:
                intent = new Intent(getActivity(), PeopleRankingActivity.class);
                break;
            case GAMIFICATION:
                intent = new Intent(getActivity(), GamingActivity.class);
                break;
            case LODGING:
                intent = new Intent(getActivity(), LodgingIntroductionActivity.class);
                break;
            case ITINERARY:
                intent = new Intent(getActivity(), ItineraryActivity.class);
                break;
            // The scanner opens in sponsor mode, and its result comes back as Codes.FOR_SCANNER.
            case DATACOLLECTOR: {
                intent = new Intent(getActivity(), ScannerActivity.class);
                intent.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
                result = Codes.FOR_SCANNER;
                break;
            }
            // Both cases delegate to the static helpers below, which start
            // AccessControllerActivity from the host activity.
            case CHECKIN:
                handleCheckIn(getActivity());
                return;
            case ACCESSCONTROL:
                handleAccessControl(getActivity());
                return;
            case LINK:
                intent = openLink(tab);
                break;
            // Opens the enrollment form full screen for the current event; with no event, intent
            // stays null and the tap does nothing.
            case FORM:
                if (event != null) {
                    intent = new Intent(getActivity(), FeedbackActivity.class);
                    intent.putExtra("eventID", event.getEventID());
                    intent.putExtra("enrollment", true);
                    intent.putExtra("fullscreen", true);
                }
                break;
            // These start at once from the fragment and skip the tracking and transition in the
            // shared block.
            case OFFLINE_MANAGER:
                Intent managerIntent = new Intent(getActivity(), PendingRequestsActivity.class);
                startActivity(managerIntent);
                break;
            case VOUCHER: {
                Intent	voucherIntent = new Intent(getActivity(), VoucherActivity.class);
                startActivity(voucherIntent);
            }   break;
        }

        // The tracking key is "action/more/" plus the tab's ref, under the current event ID.
        if (intent != null) {
            mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/" + tab.ref, 0, new Date().getTime()));
            if (result != null) {
                startActivityForResult(intent, result);
            } else {
                getActivity().startActivity(intent);
            }
            GlobalContents.slideTransitionBegin(getActivity());
        }
    }

    /**
     * Office-style documents are opened in an external web viewer through ACTION_VIEW, and other
     * links open in WebLinkActivity. The check is a substring match, so ".docx", ".pptx" and
     * ".xlsx" also qualify, but any link that contains ".html" never does.
     */
    private Intent openLink(Tab tab) {
        List<String> externalExts = Arrays.asList(new String[]{".ppt", ".xls", ".doc"});
        Intent intent;
        for (String extension : externalExts) {
            if (tab.link.contains(extension) && !tab.link.contains(".html")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url="+Uri.encode(tab.link, ":/")));
                return intent;
            }
        }
        // The fallback passes the tab's localized title and raw link as extras.
        intent = new Intent(getActivity(), WebLinkActivity.class);
        intent.putExtra("title", tab.getTitleLocalized());
        intent.putExtra("link", tab.link);

        return intent;
    }

    /**
     * Gives the QR code button a listener that calls openCurrentUserQrCode on click.
     */
    @NonNull
    public View.OnClickListener seeQrCodeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrentUserQrCode();
            }
        };
    }

    /**
     * Shows the user's QR code full screen. If the cached code is null or empty, it instead shows
     * a progress dialog and asks PersonService over the bus to refresh the person, and
     * onPersonEvent or onPersonErrorEvent finishes the flow.
     */
    public void openCurrentUserQrCode() {

        String qrCode = user.getQRCode(getActivity());

        if (qrCode == null || qrCode.isEmpty()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Downloading QR Code...");
            progressDialog.show();

            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            Event currentEvent = globalContents.getCurrentEvent();

            // The refresh is posted only when the global user, current event and activity all
            // exist.
            if (authenticatedUser != null && currentEvent != null && getActivity() != null) {
                EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(authenticatedUser, currentEvent, getActivity()));

            }

            // Returns here so that nothing opens until the refreshed person arrives.
            return;
        }

        // The extras mark the photo as a QR code to display; the same three extras are built again
        // in onPersonEvent.
        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
        intent.putExtra("photoUrl", qrCode);
        intent.putExtra("forQrCode", true);
        intent.putExtra("display", true);

        mainActivity.startActivity(intent);
    }

    /**
     * Completes a pending QR code download: it dismisses the dialog, then opens the returned code,
     * or posts UnauthorizedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEvent(PersonService.PersonEvent e) {
        // The event's own refreshes of the person answer with this event too: only the one asked
        // for while the dialog shows opens the code.
        if (progressDialog == null || !progressDialog.isShowing())
            return;
        progressDialog.dismiss();

        // A missing response, a non-200 code or an empty body is treated as an authorization
        // failure, and so is a person with no QR code below; both post the same event the sign-out
        // confirmation posts.
        if (e.response == null || e.response.code() != 200 || e.response.body() == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }

        Person person = e.response.body();

        String qrCode = person.getQrCode();

        if (qrCode == null || qrCode.isEmpty()) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }

        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
        intent.putExtra("photoUrl", qrCode);
        intent.putExtra("forQrCode", true);
        intent.putExtra("display", true);
        mainActivity.startActivity(intent);
    }

    /**
     * A transport error ends the pending download with a "try again later" toast, shown only while
     * the fragment still has an activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent e) {
        if (progressDialog == null || !progressDialog.isShowing())
            return;
        progressDialog.dismiss();

        if (getActivity() != null) {
            ToastHelper.make(R.string.try_again_later, getActivity());
        }
    }

    /**
     * Static so other screens can reuse it: it ends the current event for the session, tracks the
     * exit under the given event's ID, opens MainActivity and finishes the calling activity.
     */
    public static void backToEventList(GlobalContents globalContents, Event currentEvent, Activity activity) {
        globalContents.destroyCurrentEventForSession();
        Tracking.getInstance(activity).track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The three helpers differ only in the TYPE extra, which tells AccessControllerActivity
     * whether to do access control, check-in or both.
     */
    public static void handleAccessControl(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.accessControl);
        activity.startActivity(intent);
    }

    public static void handleCheckIn(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.checkIn);
        activity.startActivity(intent);
    }

    public static void handleAccessControlAndCheckIn(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.both);
        activity.startActivity(intent);
    }

    /**
     * Builds the quick action grid. Each company flag that is on adds one entry, in the order
     * question, comment, quiz, feedback, material. A tap first asks the user to pick one of the
     * nearby lectures, then runs that action's step for the chosen lecture.
     */
    private void setupQuickActions() {
        final QuickActionsAdapter adapter = new QuickActionsAdapter(getActivity());
        List<QuickActionsAdapter.Data> moreItems = new ArrayList<>();

        if (companyTool.isQuestion()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer));
        }

        if (companyTool.isComment()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment));
        }

        if (companyTool.isQuiz()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll));
        }

        if (companyTool.isFeedback()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate));
        }

        if (companyTool.isMaterial()) {
            moreItems.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download));
        }

        adapter.setDataList(moreItems);

        gridView.setAdapter(adapter);
        // Three columns are used only when all five actions are on; with four or fewer, the
        // layout's own column count applies.
        if (moreItems.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Keeps the last lecture the user picked; the step dialog receives the same value
            // through setLecture.
            Lecture lecture = null;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                QuickActionsAdapter.Type type = adapter.getType(position);

                // Even when the section is hidden, an empty list gets a snackbar and no dialog.
                if (lectureList == null || lectureList.size() == 0) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
                    return;
                }

                // Every action shares this first step, a lecture list; the type-specific code
                // below adds its own steps and then shows the dialog.
                final QuickActionsStepDialog quickActionsStepDialog = new QuickActionsStepDialog(getActivity());
                View layoutSelectLecture = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_lecture, null, false);

                final ListView listView = (ListView)layoutSelectLecture.findViewById(R.id.listView);
                final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                scheduleSimpleAdapter.setDataList(lectureList);
                listView.setAdapter(scheduleSimpleAdapter);
                quickActionsStepDialog.addStep(getString(R.string.dialog_quick_actions_title), layoutSelectLecture, true);
                // Picking a lecture stores it on the dialog and moves to the next step, so the
                // onComplete handlers can read it back with getLecture().
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Lecture item = (Lecture) scheduleSimpleAdapter.getItem(position);
                        lecture = item;
                        quickActionsStepDialog.setLecture(lecture);
                        quickActionsStepDialog.next();
                    }
                });

                switch (type) {
                    case QUESTION:
                        quickActionQuestion(quickActionsStepDialog);
                        break;
                    case COMMENT:
                        quickActionComment(quickActionsStepDialog);
                        break;
                    case QUIZ:
                        quickActionQuiz(quickActionsStepDialog);
                        break;
                    case FEEDBACK:
                        quickActionFeedback(quickActionsStepDialog);
                        break;
                    case MATERIAL:
                        quickActionMaterial(quickActionsStepDialog);
                        break;
                }
            }
        });
    }

    /**
     * Adds a text step to the dialog; on completion, AskQuestion sends the typed text for the
     * chosen lecture.
     */
    private void quickActionQuestion(final QuickActionsStepDialog quickActionsStepDialog) {

        View askView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
        final EditText toAsk = (EditText)askView.findViewById(R.id.editQuestion);
        quickActionsStepDialog.addStep(getString(R.string.askQuestion), askView).setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) { }

            @Override
            public void onPrevious(StepDialog.Step step) { }

            @Override
            public void onComplete() {
                new AskQuestion(quickActionsStepDialog.getLecture().getActivityID(), toAsk.getText().toString());
            }
        }).create().show();
    }

    /**
     * Same flow as the question action, but the text goes to SendComment as a comment on the
     * chosen lecture.
     */
    private void quickActionComment(final QuickActionsStepDialog quickActionsStepDialog) {

        View commentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText comment = (EditText)commentView.findViewById(R.id.editComment);
        quickActionsStepDialog.addStep(getString(R.string.sendComment), commentView).setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) { }

            @Override
            public void onPrevious(StepDialog.Step step) { }

            @Override
            public void onComplete() {
                new SendComment(quickActionsStepDialog.getLecture().getActivityID(), comment.getText().toString());
            }
        }).create().show();
    }

    /**
     * Has no extra step: on completion it looks up the chosen lecture's quiz and opens
     * DialogQuizActivity for it, with a cancelable progress dialog shown during the request.
     */
    private void quickActionQuiz(final QuickActionsStepDialog quickActionsStepDialog) {

        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            private ProgressDialog dialog;
            // Set when the user cancels the progress dialog; the next result then only clears the
            // flag and is dropped.
            private boolean canceled = false;
            @Override
            public void onNext(StepDialog.Step step) {

            }

            @Override
            public void onPrevious(StepDialog.Step step) {

            }

            @Override
            public void onComplete() {

                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        canceled = true;
                    }
                });
                dialog.show();

                Quiz.find(user.getTokenID(), String.valueOf(quickActionsStepDialog.getLecture().getActivityID()), new DefAPI(new Delegate() {
                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }

                    @Override
                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {

                        dialog.dismiss();

                        // The dialog is dismissed before the canceled check, so a canceled request
                        // also leaves no dialog on screen.
                        if (canceled) {
                            canceled = false;
                            return;
                        }

                        if (hasInternet) {
                            switch (response.code()) {
                                case 200:
                                    try {
                                        JSONArray data = result.getJSONArray("data");

                                        if (data.length() == 0) {
                                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                            return;
                                        }

                                        // Only the first quiz in "data" is opened. An empty array
                                        // or a missing field both show the "no quiz" snackbar.
                                        int quizID = data.getJSONObject(0).getInt("quizID");
                                        Intent intent = new Intent(mainActivity, DialogQuizActivity.class);
                                        intent.putExtra("quizID", quizID);
                                        mainActivity.startActivity(intent);
                                    } catch (JSONException e) {
                                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                    }
                                    break;
                                default:
                                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                    break;
                            }
                        } else {
                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        }
                    }
                }));
            }
        }).create().show();
    }

    /**
     * On completion it opens FeedbackActivity with the chosen lecture's activity ID.
     */
    private void quickActionFeedback(final QuickActionsStepDialog quickActionsStepDialog) {

        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) { }

            @Override
            public void onPrevious(StepDialog.Step step) { }

            @Override
            public void onComplete() {

                Intent intent = new Intent(mainActivity, FeedbackActivity.class);
                intent.putExtra("activityID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
            }
        }).create().show();
    }

    /**
     * On completion it opens MaterialsActivity, passing the lecture's activity ID under the
     * "lectureID" key.
     */
    private void quickActionMaterial(final QuickActionsStepDialog quickActionsStepDialog) {

        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) { }

            @Override
            public void onPrevious(StepDialog.Step step) { }

            @Override
            public void onComplete() {

                Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                intent.putExtra("lectureID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        }).create().show();
    }

    /**
     * Creating the object sends the comment at once, using the signed-in user's token, and the
     * object itself is the delegate that receives the reply. Only a 200 reply counts as success;
     * other codes and no connection both show the network error.
     */
    class SendComment extends Delegate {
        public SendComment(int activityID, String message) {
            Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }
    }


    /**
     * Same pattern as SendComment, for questions: the constructor sends the request, and
     * requestResults reports success only on 200.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(int activityID, String message) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }
    }

    /**
     * onResume uses this value to select the matching bottom bar tab.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.MORE;
    }

    @Override
    public void onTabReSelect() {

    }

    /**
     * Handles the reply to the link request posted in onResume. A body is shown at once and also
     * posted for saving; a null body falls back to the links stored in the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListResultEvent(LinkService.LinkListResultEvent linkListResultEvent) {
        if (linkListResultEvent.response.body() != null) {
            List<LinkItem> linkItems = linkListResultEvent.response.body();

            loadLinkList(linkItems);
            EventBus.getDefault().post(new LinkService.LinkListSaveBDEvent(linkItems));

        } else {
            EventBus.getDefault().post(new LinkService.LinkListLoadFromBDEvent());
        }
    }

    /**
     * Runs on a background thread so the database read stays off the main thread; the rows are
     * posted again and shown by onLinkListFromBDEvent on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListLoadFromBDEvent(LinkService.LinkListLoadFromBDEvent linkListLoadFromBDEvent) {
        try {
            Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
            List<LinkItem> linkItems = linkDao.queryForAll();

            EventBus.getDefault().post(new LinkService.LinkListFromBDEvent(linkItems));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListFromBDEvent(LinkService.LinkListFromBDEvent linkListFromBDEvent) {
        loadLinkList(linkListFromBDEvent.linkItems);
    }

    /**
     * Brings the database in line with the fetched list on a background thread. An empty or null
     * list skips the whole sync, so cached links are kept.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListSaveBDEvent(LinkService.LinkListSaveBDEvent linkListSaveBDEvent) {

        if(linkListSaveBDEvent.linkItems != null && !linkListSaveBDEvent.linkItems.isEmpty()) {
            try {
                List<LinkItem> linksFromWeb = linkListSaveBDEvent.linkItems;

                // mainActivity, not getActivity(), which is null once the fragment detaches
                // before this background save runs.
                Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(mainActivity).getLinkDao();
                List<LinkItem> linksFromBD = linkDao.queryForAll();

                // Rows not present in the fetched list are deleted; the match uses LinkItem's
                // equals, through List.contains.
                for(LinkItem linkItemFromBD :linksFromBD) {
                    if(!linksFromWeb.contains(linkItemFromBD)) {
                        linkDao.delete(linkItemFromBD);
                    }
                }

                // Every fetched link is then inserted or updated, so after the loop the table
                // holds exactly the fetched set.
                for(LinkItem linkItem :linksFromWeb) {
                    linkDao.createOrUpdate(linkItem);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the link section and binds the items to a vertical list. A null or empty list, or a
     * missing view, leaves the section as the layout defines it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    private void loadLinkList(List<LinkItem> linkItems) {

        if(rootView != null && linkItems != null && !linkItems.isEmpty()) {
            rootView.findViewById(R.id.linkContainer).setVisibility(View.VISIBLE);

            RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerLink);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            LinkAdapter linkAdapter = new LinkAdapter();
            linkAdapter.setDataList(linkItems);
            linkAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                    LinkItem linkItem = (LinkItem) view.getTag();

                    // Each row's LinkItem comes from its view tag. A click is tracked under the
                    // link's own ID, not the event's ID.
                    if(linkItem != null && linkItem.getLink() != null) {
                        mainActivity.tracking.track(new Tracking.Data(linkItem.getId(), "screen/company/link", 0, new Date().getTime()));
                        Uri webpage = Uri.parse(linkItem.getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // The link opens only if some installed app can handle it, so an unhandled
                        // URI does nothing and throws nothing.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
            recyclerView.setAdapter(linkAdapter);
        }
    }

    /**
     * Pairs with the registration in onResume; bus events posted while paused do not reach this
     * fragment.
     */
    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Handles the scanner started from the data collector tab. A successful scan opens the scanned
     * person's profile; a denied permission shows a snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Codes.FOR_SCANNER) {
            if (resultCode == Codes.FOR_SCANNER_OK) {
                try {
                    // The scanned text must be a plain integer person ID. "1234" opens person
                    // 1234, while "abc" or missing extras throw and show the invalid QR code
                    // snackbar.
                    String code = data.getExtras().getString("code");
                    int personID = Integer.parseInt(code);
                    Intent intent = new Intent(getActivity(), PersonActivity.class);
                    intent.putExtra("personID", personID);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                } catch (Exception e) {
                    SnackbarHelper.make(rootView, R.string.snackbar_text_invalid_qrcode);
                }
            } else if (resultCode == Codes.FOR_SCANNER_NOT_GRANTED) {
                SnackbarHelper.make(rootView, R.string.all_permissions_denied);
            }
        }
    }
}
