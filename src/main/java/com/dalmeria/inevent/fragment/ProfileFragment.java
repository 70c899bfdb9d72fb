/*
 * Shows the signed-in person's profile: photo or initials, contact fields, summary, interest tags,
 * a QR code action and Facebook and LinkedIn link rows, each gated by CompanyTool flags.
 * onViewCreated binds the views and then either fills them at once when there is no current event,
 * or posts a RefreshAuthenticatedEventPersonEvent whose PersonEvent reply reaches onPersonRefresh
 * while the fragment is registered on the EventBus, between onResume and onStop.
 * configureProfileFragment does all the filling and may run more than once. Facebook linking
 * chains a login, a profile fetch, a facebookID edit in UpdateUser and a token update in
 * UpdateFacebook, which then swaps this fragment for a fresh instance; edit and LinkedIn results
 * restart ProfileActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LinkLinkedInActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Fragment of user profile
 */

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment{
    public static String TAG = "EventActivity$ProfileFragment";

    // Global variable
    private ToolbarActivity mainActivity = null;
    /**
     * Event read once in onViewCreated; the menu code and the final hide-all block of
     * configureProfileFragment use this copy, while the other checks re-read
     * globalContents.getCurrentEvent().
     */
    private Event currentEvent = null;
    /**
     * Progress dialog opened after a Facebook login; requestResults in both UpdateUser and
     * UpdateFacebook call dismiss on it, so both steps of the chain share it.
     */
    private AlertDialog dialog = null;
    private GlobalContents globalContents;

    /**
     * Bound in onViewCreated and dereferenced without checks by configureProfileFragment, so that
     * method may only run after binding; at bind time only userPhone and actionSignOut are
     * null-checked.
     */
    private ImageView userPicture;
    private TextView userName;
    private TextView userCity;
    private TextView userEmail;
    private TextView userHeadline;
    private TextView facebookID;
    private TextView linkedInID;
    private View facebookProfile;
    private View linkedinProfile;
    private RowLayout layoutTags;
    private View actionMyCode;
    private TextView userPhone;
    private TextView txtUserSummary;

    /**
     * Whole sections that are hidden as a unit; nothing in this class sets layoutInterests or
     * layoutQRCode back to VISIBLE, so once hidden they stay hidden for later refreshes.
     */
    private View layoutInterests;
    private View layoutQRCode;
    private View layoutSummary;

    /**
     * Only ever hidden here, in the no-event case.
     */
    private ImageView qrCodeImage;
    /**
     * Company feature flags such as isScanner and isBlockTelephones, read while the screen is
     * built.
     */
    private CompanyTool companyTool;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu would not be called, and the edit
        // menu would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched here because onCreateView runs before onViewCreated, which reads companyTool
        // right after binding the views.
        companyTool = GlobalContents.getCompanyTool(getActivity());
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final View rootView = view;

        // Get current context
        mainActivity = (ToolbarActivity) getActivity();

        // Initialize element of the page
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // Decides which path fills the screen: with an event the person is fetched asynchronously;
        // without one the cached user is shown at once.
        currentEvent = globalContents.getCurrentEvent();


        userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        userName = (TextView) rootView.findViewById(R.id.textName);
        userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
        txtUserSummary = (TextView) rootView.findViewById(R.id.txtUserSummary);
        userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
        userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
        userCity = (TextView) rootView.findViewById(R.id.textUserCity);
        facebookID = (TextView) rootView.findViewById(R.id.facebookID);
        linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
        facebookProfile = rootView.findViewById(R.id.facebookProfile);
        linkedinProfile = rootView.findViewById(R.id.linkedinProfile);
        layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        layoutInterests = rootView.findViewById(R.id.layoutInterests);
        layoutQRCode = rootView.findViewById(R.id.layoutQRCode);
        layoutSummary = rootView.findViewById(R.id.layoutSummary);
        actionMyCode = rootView.findViewById(R.id.actionMyCode);
        qrCodeImage = (ImageView) rootView.findViewById(R.id.qrCode);

        // The else belongs to the inner if, so with a phone view present its visibility follows
        // isBlockTelephones alone; the no-event block in configureProfileFragment can still hide
        // it later.
        if (userPhone != null)
            if (companyTool.isBlockTelephones())
                userPhone.setVisibility(View.GONE);
            else
                userPhone.setVisibility(View.VISIBLE);

        View actionSignOut = rootView.findViewById(R.id.actionSignOut);
        if (actionSignOut != null){

            // With logout blocked the button is hidden and gets no click listener.
            if (GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                actionSignOut.setVisibility(View.GONE);
            } else {
                actionSignOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-out first asks for confirmation; the title fills the app name into
                        // the signOutAsk format string, and No just closes the dialog.
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Sign-out is handed off by posting UnauthorizedEvent on
                                        // the default bus; this dialog only closes itself
                                        // afterwards.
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


        // The title is set only when the host is some other ToolbarActivity, not MainActivity.
        if ((mainActivity instanceof MainActivity == false)) {
            mainActivity.getSupportActionBar().setTitle(R.string.Profile);
        }

        // The reply is a plain post, so this fragment receives it only if it arrives while
        // registered, that is, between onResume and onStop.
        if (currentEvent != null) {
            //Busco o EventPerson no event service. O response será pego em um onPersonRefresh
            EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(
                    globalContents.getAuthenticatedUser(), currentEvent, getActivity().getApplicationContext()));
        } else {
            // The no-event path fills the screen synchronously from the cached authenticated user.
            configureProfileFragment(globalContents.getAuthenticatedUser());
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, which configureProfileFragment needs because it
     * touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent personEvent) {
        // personEvent.response is read without a null check, so the service must always attach a
        // Response, even a failed one.
        Person user;

        //Response da desses eventbus
        if (personEvent.response.body() != null) {
            user = personEvent.response.body();
        } else {
            // When the body is null (for example an error response) the cached user is shown, so
            // the screen is still filled rather than left blank.
            user = globalContents.getAuthenticatedUser();
        }

        //Atualização da tela
        configureProfileFragment(user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration starts in onResume, after onViewCreated has posted the refresh request.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onStop() {
        // Unregistered in onStop, before the superclass call, so a hidden fragment does not
        // refresh its views.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    /**
     * Fills every view from user and wires the link actions; a null user leaves the layout
     * untouched. It can run once from onViewCreated and again from each PersonEvent, so old tag
     * views are cleared before tags are added on each call.
     */
    private void configureProfileFragment(final Person user) {
        if (user != null) {

            // The QR action is only wired when the company uses scanning and an event is open;
            // otherwise the whole QR section is hidden.
            if (companyTool.isScanner() && globalContents.getCurrentEvent() != null) {
                actionMyCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                        // The QR URL is computed at click time from the user passed to this call
                        // of configureProfileFragment.
                        intent.putExtra("photoUrl", user.getQRCode(getActivity()));
                        intent.putExtra("forQrCode", true);
                        intent.putExtra("display", true);
                        mainActivity.startActivity(intent);
                    }

                });
            } else {
                layoutQRCode.setVisibility(View.GONE);
            }

            // The image and text getters are compared with equals directly, so Person must return
            // "" rather than null for missing values. With no image, a bitmap drawn from the
            // initials is used.
            if(!user.getImage().equals("")){
                globalContents.getImageLoader(user.getImage(),userPicture);
            }
            else{

                userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity,user.getInitials(),true));
            }

            userName.setText(user.getName());
            // An empty email, headline or phone leaves the layout's current text in place rather
            // than clearing it.
            if(!user.getEmail().equals(""))
                userEmail.setText(user.getEmail());
            if (!user.getHeadline().equals(""))
                userHeadline.setText(user.getHeadline());
            if (!user.getTelephone().equals(""))
                userPhone.setText(user.getTelephone());
            // The summary section follows the summary's emptiness here, but the no-event block
            // below hides it regardless.
            if (!user.getSummary().isEmpty()) {
                txtUserSummary.setText(user.getSummary());
                layoutSummary.setVisibility(View.VISIBLE);
            } else {
                layoutSummary.setVisibility(View.GONE);
            }
            // City is hidden when empty and is never set visible again in this method.
            if (!user.getCity().equals(""))
                userCity.setText(user.getCity());
            else
                userCity.setVisibility(View.GONE);




            // The if has no braces, so its whole body is the setOnClickListener call below; a
            // facebookID of "0" or "" counts as not linked and makes the row clickable, and any
            // other value only shows profileLinked.
            if (user.getFacebookID().equals("0") || user.getFacebookID().equals(""))
            facebookProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // EMAIL is the only permission requested.
                    Permission[] permissions = new Permission[]{
                            Permission.EMAIL
                    };

                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();

                    // The global configuration is set on each click, before getInstance reads it.
                    SimpleFacebook.setConfiguration(configuration);

                    // The instance is kept on the host activity, and UpdateUser reads it back from
                    // there to fetch the profile.
                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);

                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {
                        @Override
                        public void onLogin(final String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {

                            // Kept in the shared dialog field so the delegates below can dismiss
                            // it when the server answers.
                            dialog = ProgressDialog.show(mainActivity, "",
                                    getString(R.string.progress_linking_facebook), true);


                            // Constructing UpdateUser starts the rest of the chain: it requests
                            // the Facebook profile, and the profile callback sends the edit whose
                            // answer comes back in requestResults.
                            class UpdateUser extends Delegate{
                                private DefAPI api;

                                public UpdateUser() {

                                    OnProfileListener onProfileListener = new OnProfileListener() {
                                        @Override
                                        public void onComplete(Profile profile) {
                                            // The DefAPI is built with this delegate, so the reply
                                            // to user.edit is delivered to requestResults below.
                                            api = new DefAPI(UpdateUser.this);
                                            // The ID is set on the local Person first; the
                                            // field-name array then tells edit which field to
                                            // send.
                                            user.setFacebookID(profile.getId());

                                            String[] obj = new String[]{
                                                    new String("facebookID")
                                            };

                                            // The checked exceptions that edit declares are only
                                            // printed.
                                            try {
                                                user.edit(obj, api);
                                            } catch (NoSuchFieldException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    };
                                    mainActivity.mSimpleFacebook.getProfile(onProfileListener);


                                }

                                @Override
                                public void requestResults(boolean internet, Response<String> response, JSONObject json, String error) {

                                    dialog.dismiss();

                                    if (internet) {
                                        // 200 goes on to UpdateFacebook with the same access token
                                        // and user; 406 means the Facebook account is already
                                        // linked; any other code or no connection shows the
                                        // network-error toast.
                                        switch (response.code()) {
                                            case 200: // success
                                                new UpdateFacebook(accessToken,user);
                                                break;

                                            case 406:  // Already exist
                                                ToastHelper.make(R.string.toastFacebookAlreadyLinked, mainActivity);
                                                break;

                                            default:
                                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                break;
                                        }
                                    }else
                                        ToastHelper.make(R.string.toastNetworkError, mainActivity);

                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return mainActivity;
                                }

                                @Override
                                public void bitmapDelegate(Bitmap bitmap, int width, int height) {

                                }
                            }

                            // The instance is not kept; its constructor alone starts the work, and
                            // the delegate callbacks keep it going.
                            new UpdateUser();


                        }

                        // A cancelled login and a Facebook exception both show the network-error
                        // toast; only onFail asks the user to accept permissions.
                        @Override
                        public void onCancel() {
                            // user canceled the dialog
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            // exception from facebook
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onFail(String reason) {
                            // failed to login
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }
                    });
                }
            });
            else
                facebookID.setText(R.string.profileLinked);

            Log.d("UserLinkedIn", user.getLinkedInID());

            // Same rule as Facebook: "0" or "" means unlinked, so the row opens the linking
            // screen; otherwise it shows profileLinked.
            if (user.getLinkedInID().equals("0") || user.getLinkedInID().equals("")) {

                linkedinProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, LinkLinkedInActivity.class);
                        // Started through the host activity with FOR_LINKEDIN_LINKAGE, so the
                        // result goes to the activity; this fragment's onActivityResult also
                        // checks for that code.
                        mainActivity.startActivityForResult(intent, Codes.FOR_LINKEDIN_LINKAGE);
                        mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);

                    }
                });
            } else
                linkedInID.setText(R.string.profileLinked);


            // These checks run after the listeners are set, so a blocked or non-system-scope user
            // has the rows hidden whatever state they had.
            if (companyTool.isBlockFacebook() || !user.isScopeSystem())
            facebookProfile.setVisibility(View.GONE);


            if (companyTool.isBlockLinkedIn() || !user.isScopeSystem())
            linkedinProfile.setVisibility(View.GONE);


            layoutTags.removeAllViews();
            // Three outcomes: no event hides interests; an event with zero tags hides them;
            // otherwise one TagView per tag is added to layoutTags in list order.
            if (globalContents.getCurrentEvent() == null)
            layoutInterests.setVisibility(View.GONE);
            else if (globalContents.getCurrentEvent() != null && user.getTags(globalContents.getCurrentEvent()).size() == 0)
            layoutInterests.setVisibility(View.GONE);
            else
            for (Tag tag : user.getTags(globalContents.getCurrentEvent())) {
                View tagView = TagView.createTag(getActivity(), tag);
                layoutTags.addView(tagView);
            }


            // With no event this overrides everything above, leaving only the picture, name and
            // email visible.
            if (currentEvent == null) {
                txtUserSummary.setVisibility(View.GONE);
                layoutSummary.setVisibility(View.GONE);
                userHeadline.setVisibility(View.GONE);
                userPhone.setVisibility(View.GONE);
                userCity.setVisibility(View.GONE);
                facebookID.setVisibility(View.GONE);
                linkedInID.setVisibility(View.GONE);
                facebookProfile.setVisibility(View.GONE);
                linkedinProfile.setVisibility(View.GONE);
                layoutTags.setVisibility(View.GONE);
                layoutInterests.setVisibility(View.GONE);
                layoutQRCode.setVisibility(View.GONE);
                actionMyCode.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the Facebook access token and, on success, saves the user, makes it the authenticated
     * user, rewrites its image URL and replaces the shown profile fragment.
     */
    class UpdateFacebook extends Delegate {

        private DefAPI api;

        private Person user;

        // Call for update facebook data
        public UpdateFacebook(String fbToken, Person user){

            this.user = user;
            api = new DefAPI(this);
            // The request starts in the constructor; its reply comes back through requestResults
            // via the DefAPI built on this delegate.
            user.updateFacebook(fbToken, api);

        }

        @Override
        public void requestResults(boolean internet, Response<String> response, JSONObject json, String error) {
            // The shared dialog was already dismissed by UpdateUser before this object was
            // created, so this is a second dismiss on the same dialog.
            dialog.dismiss();

            if (internet) {
                switch (response.code()) {
                    case 200: // OK
                        // saveToBD and setAuthenticatedUser run before the image rewrite below.
                        user.saveToBD(mainActivity);

                        GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

                        // Any facebookID other than "0" gets a Graph picture URL built from that
                        // ID with width and height set to 300.
                        if (!user.getFacebookID().equals("0"))
                            user.setImage("http://graph.facebook.com/" + user.getFacebookID() + "/picture?width=300&height=300");

                        // Only fbcdn URLs are rewritten; String.replace leaves the URL unchanged
                        // when a substring is absent.
                        if (user.getImage().contains("https://fbcdn")) {
                            user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
                            user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
                        }

                        // The host's currentFragment is removed and a new ProfileFragment added to
                        // R.id.container in two separate commits; the new instance runs
                        // onViewCreated and fetches fresh data.
                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .remove(mainActivity.currentFragment).commit();
                        mainActivity.currentFragment = new com.dalmeria.inevent.fragment.ProfileFragment();
                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, mainActivity.currentFragment).commit();

                        ToastHelper.make(R.string.toastAccountLinked, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        break;
                }
            }else
                ToastHelper.make(R.string.toastNetworkError, mainActivity);

        }

        @Override
        public DefAPI getAPI() {
            // Returns the DefAPI built in the constructor.
            return api;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int width, int height) {
            // Not used
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The settings menu, which holds the edit action, is only inflated when an event is open.
        if (currentEvent != null) {
            inflater.inflate(R.menu.settings, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Without an event the menu is never inflated, so this branch only defers to the
                // superclass.
                if (currentEvent == null) {
                    return super.onOptionsItemSelected(item);
                } else {
                    Intent intent = new Intent(mainActivity, ProfileEditActivity.class);
                    // Launched from the fragment, so the result comes back to this fragment's
                    // onActivityResult with FOR_REFRESH.
                    startActivityForResult(intent, Codes.FOR_REFRESH);
                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RESULT", "ENTERING");
        // Either code rebuilds the screen by starting ProfileActivity and finishing the host,
        // whatever resultCode is, so a cancelled edit also reloads.
        if (requestCode == Codes.FOR_REFRESH || requestCode == Codes.FOR_LINKEDIN_LINKAGE) {

            Log.d("RESULT", "OK");

            Intent intent = new Intent(mainActivity, ProfileActivity.class);
            startActivity(intent);
            mainActivity.finish();
        }
    }
}
