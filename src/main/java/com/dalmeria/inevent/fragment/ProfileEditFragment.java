/*
 * Lets the signed-in user edit their own profile. It fills text fields from the authenticated
 * Person and, when an event is current, shows that event's interest tags as toggleable chips plus
 * a privacy switch that PrivacyManager loads. A new photo comes back through onActivityResult,
 * where it is cropped, scaled and kept for upload. On save, onOptionsItemSelected checks field
 * lengths. uploadPictureAndProceed then either posts a file upload on the EventBus, whose reply
 * arrives in onFileForProfileProcessed, or calls editProfile directly. editProfile syncs tags,
 * collects the changed fields, saves the user locally, posts the edit event and closes the
 * activity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Edits the USER profile
 */

@SuppressLint("DefaultLocale")
public class ProfileEditFragment extends Fragment {

    public static String TAG = "EventActivity$ProfileEditFragment";
    private Person user;
    private GlobalContents globalContents;
    private EditText userName;
    private EditText userRole;
    private EditText userCompany;
    private EditText userSummary;
    private EditText userCity;
    private EditText userEmail;
    private EditText userPhone;
    private ImageView userPicture;
    private View rootView;
    /**
     * Tags the user had when the view was built. This is the fixed baseline that setupTags
     * compares against.
     */
    private List<Tag> userTags;
    /**
     * Working copy of the user's tags that chip clicks add to and remove from. It starts as a copy
     * of userTags.
     */
    private List<Tag> userTagsNew;
    private Dao<Tag, Integer> tagDao;
    private ToolbarActivity mainActivity = null;
    /**
     * PNG encoding of the scaled, cropped picture, filled only after a crop decodes successfully.
     */
    private ByteArrayOutputStream imageBytes = null;
    private ProgressDialog dialog;
    /**
     * Becomes true only when a cropped image decoded successfully. It gates both the file upload
     * and the sending of the "image" field.
     */
    private boolean changedPicture = false;
    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
    private File croppedImageFile;
    private Bitmap selectedImage;
    private Event currentEvent;

    private SwitchCompat switchPrivate;
    private View loadPrivate;

    private Tracking tracking;
    private PrivacyManager privacyManager;
    /**
     * A Delegate whose requestResults receives the replies to both the load and the update privacy
     * calls. The type field records which call was made last.
     */
    private class PrivacyManager extends Delegate{

        /**
         * 0 after loadPrivacy and 1 after updatePrivacy; requestResults only acts on 0.
         */
        private int type = 0;
        private boolean loaded = false;
        private DefAPI api = new DefAPI(this);
        /**
         * Starts loading at once, so it must be built after user, currentEvent, switchPrivate and
         * loadPrivate are set. onCreateView builds it only after the findViewById calls.
         */
        public PrivacyManager(){
            loadPrivacy();
        }

        public void loadPrivacy(){
            type = 0;
            user.loadPrivacy(currentEvent.getEventID(), api);
        }

        public void updatePrivacy(boolean isPrivate){
            type = 1;
            user.updatePrivacy(currentEvent.getEventID(), isPrivate, api);

        }

        @Override
        public void requestResults(boolean success, Response<String> res, JSONObject data, String url) {
            // Replies to updatePrivacy are ignored; only a load reply changes the switch.
            if(type == 0){
                // The switch defaults to checked, but is shown only when the privacy value was
                // read.
                loadPrivate.setVisibility(View.GONE);
                switchPrivate.setChecked(true);
                if(success && res.code() == 200){
                    try {
                        JSONObject obj = data.getJSONArray("data").getJSONObject(0);
                        // Checked means not private. For example, "private": 1 leaves the switch
                        // unchecked and "private": 0 leaves it checked.
                        switchPrivate.setChecked(!(obj.getInt("private") != 0));
                        switchPrivate.setVisibility(View.VISIBLE);
                        loaded = true;
                    }catch (JSONException e){}
                }
            }
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int status, int position) {

        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host activity must be a ToolbarActivity, because the cast fails otherwise. The
        // reference is reused for the toolbar title, the keyboard, setResult and finish.
        mainActivity = (ToolbarActivity) getActivity();

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);

        // If the DAO cannot be opened, tagDao stays null.
        try {
            // pega objetos DAOs
            tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();

        } catch (SQLException e) {

        }
    }

    /**
     * Infla a View e abre bancos de dados
     */
    @Override
    @SuppressLint({"DefaultLocale", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user and event are re-read each time the view is built. The code below uses user
        // without a null check.
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        // Tracking is only recorded when an event is current, because the event ID is part of the
        // data.
        if(currentEvent != null){
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/profile/edit", user.getPersonID(), (new Date()).getTime()));
        }

        // muda o título
        mainActivity.getSupportActionBar().setTitle(R.string.Profile);

        // infla layout do fragmento
        rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // busca views
        userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        userName = (EditText) rootView.findViewById(R.id.editTextName);
        userRole = (EditText) rootView.findViewById(R.id.editTextUserRole);
        userCompany = (EditText) rootView.findViewById(R.id.editTextUserCompany);
        userSummary = (EditText) rootView.findViewById(R.id.editTextUserSummary);
        userCity = (EditText) rootView.findViewById(R.id.editTextUserCity);
        userEmail = (EditText) rootView.findViewById(R.id.editTextUserEmail);
        userPhone = (EditText) rootView.findViewById(R.id.editTextUserPhone);
        switchPrivate = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);
        loadPrivate = rootView.findViewById(R.id.loadPrivate);
        final View layoutPicture = rootView.findViewById(R.id.layoutPicture);

        // Without an event the privacy section is hidden and privacyManager stays null.
        // editProfile checks currentEvent before using privacyManager.
        if(currentEvent != null){
            privacyManager = new PrivacyManager();
        }
        else{
            rootView.findViewById(R.id.layoutPrivacy).setVisibility(View.GONE);
        }

        // define imagem
        if (!user.getImage().equals("")) {
            globalContents.getImageLoader(user.getImage(), userPicture);
        } else {
            userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity,
                    user.getInitials(), true));
        }

        userName.setText(user.getName());
        // Empty stored values are skipped, so those fields keep whatever the layout gives them.
        if (!user.getRole().equals(""))
            userRole.setText(user.getRole());
        if (!user.getCompany().equals(""))
            userCompany.setText(user.getCompany());
        if (!user.getEmail().equals(""))
            userEmail.setText(user.getEmail());
        if (!user.getTelephone().equals(""))
            userPhone.setText(user.getTelephone());
        if (!user.getCity().equals(""))
            userCity.setText(user.getCity());
        if (!user.getSummary().equals("")) {
            if (userSummary != null)
                userSummary.setText(user.getSummary());
        }

        layoutPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the camera or gallery flow, whose results come back through
                // onActivityResult.
                takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
            }
        });

        //aplica cores às TAGS obtidas de usuario
        userTags = new ArrayList<>();
        userTagsNew = new ArrayList<>();

        CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
        // The phone field is hidden when the company tool blocks telephones. It stays in the
        // layout, so editProfile still reads its text.
        if (userPhone != null) {
            if (companyTool.isBlockTelephones()) {
                userPhone.setVisibility(View.GONE);
            }
            else {
                userPhone.setVisibility(View.VISIBLE);
            }
        }

        listTags();

        return rootView;
    }

    /**
     * Tags are only listed with a current event. Otherwise both tag lists stay empty and
     * setupTags posts an empty bind list.
     */
    private void listTags() {
        final RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        final View layoutInterests = rootView.findViewById(R.id.layoutInterests);
        if(globalContents.getCurrentEvent() != null){
            try {
                //tags de usuario
                userTags = user.getTags(mainActivity);
                userTagsNew = new ArrayList<>();

                // Selects every tag of the current event except activity-type tags; these are the
                // choices offered as chips.
                List<Tag> tags = tagDao
                        .queryBuilder()
                        .where().eq("eventID", globalContents.getCurrentEvent().getEventID())
                        .and().ne("type", Tag.TYPE.activity)
                        .query();

                // With no tags the interests section is hidden (onResume asks for them), and the
                // loop below simply adds no chips.
                layoutInterests.setVisibility(tags.size() == 0 ? View.GONE : View.VISIBLE);

                // userTagsNew is a copy of userTags, so that toggling chips never alters the
                // baseline.
                for(Tag tag : userTags){
                    userTagsNew.add(tag);
                }

                for (final Tag tag : tags) {
                    NewTextView tagView = new NewTextView(getActivity(), 2, 10);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    tagView.setHorizontallyScrolling(true);
                    tagView.setEllipsize(TextUtils.TruncateAt.END);
                    tagView.setSingleLine(true);
                    tagView.setMaxLines(1);
                    tagView.setLayoutParams(params);
                    tagView.setText(tag.getName().toUpperCase());
                    tagView.setBackgroundResource(R.drawable.tag_text);
                    tagView.setPadding(8, 4, 8, 4);

                    //se possui TAG
                    if(userTags.indexOf(tag) != -1){
                        tagView.setTextColor(Color.parseColor("#ffffff"));
                        GradientDrawable bgShape = (GradientDrawable) tagView
                                .getBackground().mutate();
                        bgShape.setStroke(0, Color.parseColor(tag.getColor()));
                        bgShape.setColor(Color.parseColor(tag.getColor()));
                    }
                    else{
                        tagView.setTextColor(Color.parseColor(tag.getColor()));
                        GradientDrawable bgShape = (GradientDrawable) tagView
                                .getBackground().mutate();
                        bgShape.setStroke(1, Color.parseColor(tag.getColor()));
                        bgShape.setColor(Color.parseColor("#fefefe"));
                    }

                    // The Tag is stored on the view so the listener can read it back from the
                    // clicked view.
                    tagView.setTag(tag);
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tag tag = (Tag) v.getTag();
                            NewTextView tagView = (NewTextView) v;
                            //se não possui a tag
                            if(userTagsNew.indexOf(tag) == -1){
                                tagView.setTextColor(Color.parseColor("#ffffff"));
                                GradientDrawable bgShape = (GradientDrawable) tagView
                                        .getBackground();
                                bgShape.setStroke(0, Color.parseColor(tag.getColor()));
                                bgShape.setColor(Color.parseColor(tag.getColor()));
                                userTagsNew.add(tag);
                            }
                            else{
                                tagView.setTextColor(Color.parseColor(tag.getColor()));
                                GradientDrawable bgShape = (GradientDrawable) tagView
                                        .getBackground();
                                bgShape.setStroke(1, Color.parseColor(tag.getColor()));
                                bgShape.setColor(Color.parseColor("#fefefe"));
                                userTagsNew.remove(tag);
                            }
                        }
                    });

                    // adiciona o TagView no List TagView
                    layoutTags.addView(tagView);
                }

            } catch (SQLException e) {
                e.printStackTrace();
                layoutInterests.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Per the code's own notes, 9 is the picture result, handed to the helper with 0, and
            // 10 is the crop result, handled below.
            if(requestCode == Codes.FOR_PICTURE){ //Foto

                Log.d("onActivityResult", "FOR_PICTURE");
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data); //passando a intent data, verificaremos se houve o resultado da camera ou da galeria
            }
            else if(requestCode == Codes.FOR_PICTURE_CROP){ //Foto capturada agora deve ser cortada

                Log.d("onActivityResult", "FOR_PICTURE_CROP");

                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data, new TakePhotoOrPickImageHelper.ResultFromCropListener() {

                    @Override
                    public void run(Activity activity) {

                        Log.d("FOR_PICTURE_CROP", data != null ? data.getAction() : ""); // logging

                        // The helper supplies the file the crop was written to; the same field is
                        // later read by uploadPictureAndProceed.
                        croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile(); // funcionara se a imagem cortada for padronizada para salva-la no SD card

                        if(croppedImageFile.exists()){
                            Log.d("FOR_PICTURE_CROP", "croppedImageFile exits ");
                        }

                        Log.d("FOR_PICTURE_CROP", croppedImageFile.getAbsolutePath());

                        // Decodes the file sampled down toward the picture view's current size.
                        Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(croppedImageFile.getAbsolutePath(), userPicture.getWidth(), userPicture.getHeight());

                        if(bitmap != null){ //cortando se a recuperacao da imagem ocorreu corretamente

                            // A view that has not been laid out has width and height 0, which fall
                            // back to 480. For example, a 0x0 view gives a 480x480 bitmap.
                            selectedImage = Bitmap.createScaledBitmap(bitmap, userPicture.getWidth() == 0 ? 480 : userPicture.getWidth(), userPicture.getHeight() == 0 ? 480 : userPicture.getHeight(), false);
                            imageBytes = new ByteArrayOutputStream();
                            selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                            userPicture.setImageBitmap(selectedImage); // seta novo bitmap na imagem
                            changedPicture = true;

                        }

                    }

                });

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so the upload reply is delivered only
        // while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
        // With no tags listed (none stored), the event's tags are asked for as the People tab does.
        if(currentEvent != null && ((ViewGroup) rootView.findViewById(R.id.layoutTags)).getChildCount() == 0)
            EventBus.getDefault().post(new EventService.LoadTagsEvent(user, currentEvent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagList(EventService.TagListEvent ev){
        if(ev.response.body() != null) {
            for (Tag tag : ev.response.body())
                tag.saveToBD(mainActivity);
            listTags();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * DEFINE R.string.progress_please_wait na ProgressDialog
     * Ativa ou desativa progress
     * @param on
     */
    private void setProgress(boolean on) {
        try {
            if (on) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new ProgressDialog(getActivity());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.show();
            } else {
                if (!on && dialog != null) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Upload da imagem cortada, se alterada; senão edita o perfil diretamente
     */
    private void uploadPictureAndProceed() {

        setProgress(true);

        // The upload needs both a cropped file and a successful decode. Otherwise the edit goes
        // ahead with an empty image string, which editProfile treats as no new picture.
        if (croppedImageFile != null && changedPicture) {
        	
        	//dispara evento para o HTTP que fara o upload do arquivo
            EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(), croppedImageFile, getActivity()));
        } else {
            editProfile("");
        }
    }

    /**
     * Faz a ligação entre as tags do banco de dados local e USER
     */
    private void setupTags() {

        List<Integer> tagIDs = new ArrayList<Integer>();

        if(userTags.size()!=0 || userTagsNew.size()!=0){
            // remove tags
            for(Tag tag : userTags){
                if(userTagsNew.indexOf(tag)==-1){
                    //remove TAG do banco
                    user.dismissTag(tag, mainActivity);
                }
            }
            //adiciona tags
            for (Tag tag : userTagsNew) {
                tagIDs.add(tag.getId());
                if(userTags.indexOf(tag)==-1){
                    //une TAG no banco
                    user.bindTag(tag, mainActivity);
                }
            }
        }

        // The posted event carries every chosen tag ID: the bind clears the person's tags first.
        // It is posted even when the list is empty.
        EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(user, tagIDs));
        user.setTags(userTagsNew); //seta novo
    }

    /**
     * Called either with the uploaded picture URL or with an empty string.
     */
    private void editProfile(String image) {
        //	ATUALIZA TAGS....
        setupTags();

        // These are parallel lists: the field key at each index matches the new value at the same
        // index.
        List<String> arrBasic = new ArrayList<String>();
        List<String> arrBasicInputs = new ArrayList<>();

        // The comparisons must run before the setters below overwrite user. If they ran after,
        // every field would compare equal and nothing would be reported.
        if (!user.getName().equals(userName.getText().toString())) {
            arrBasic.add("name");
            arrBasicInputs.add(userName.getText().toString());
        }
        if (!user.getRole().equals(userRole.getText().toString())) {
            arrBasic.add("role");
            arrBasicInputs.add(userRole.getText().toString());
        }
        if (!user.getCompany().equals(userCompany.getText().toString())) {
            arrBasic.add("company");
            arrBasicInputs.add(userCompany.getText().toString());
        }
        if (!user.getCity().equals(userCity.getText().toString())) {
            arrBasic.add("city");
            arrBasicInputs.add(userCity.getText().toString());
        }
        if (!user.getTelephone().equals(userPhone.getText().toString())) {
            arrBasic.add("telephone");
            arrBasicInputs.add(userPhone.getText().toString());
        }
        if (!user.getSummary().equals(userSummary.getText().toString())) {
            arrBasic.add("summary");
            arrBasicInputs.add(userSummary.getText().toString());
        }

        user.setName(userName.getText().toString());
        user.setRole(userRole.getText().toString());
        user.setCompany(userCompany.getText().toString());
        user.setSummary(userSummary.getText().toString());
        // The headline joins role and company, so "Engineer" and "Studio" give "Engineer @
        // Studio".
        user.setHeadline(userRole.getText().toString() + " @ "
                + userCompany.getText().toString());
        user.setCity(userCity.getText().toString());
        user.setTelephone(userPhone.getText().toString());

        // The image is sent only when a URL came back and the picture really changed.
        if (!image.equals("") && changedPicture) {
            user.setImage(image);
            arrBasic.add("image");
            arrBasicInputs.add(image);
        } else {
            setProgress(true);
        }

        if(currentEvent != null && privacyManager.loaded){
            // The switch value is inverted when sent, because checked means public; this matches
            // how requestResults set it.
            privacyManager.updatePrivacy(!switchPrivate.isChecked());
        }

        // The user is saved locally and in GlobalContents, and the edit is posted. The activity
        // then closes without waiting for the server.
        user.saveToBD(mainActivity);
        GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(
                user);

        //chama o PersonService
        EventBus.getDefault().post(new PersonService.PersonEventEditEvent(user, currentEvent, arrBasic, arrBasicInputs));

        setProgress(false);
        mainActivity.finish();
    }

    /**
     * Recebe evento de arquivo processado
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileForProfileProcessed(FileService.FileUploadedEvent ev) {
        if (ev.response == null) {
            dialog.dismiss();
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            // The picture URL is read from the "url" member of the response's self object, and
            // editProfile continues on the main thread.
            String picture = ev.response.self.get("url").getAsString();
            editProfile(picture);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared so that only the edit_profile menu is shown.
        if (menu.hasVisibleItems()) {
            menu.clear();
        }
        inflater.inflate(R.menu.edit_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);
                // The result is set before validation, so it is already set even when the checks
                // fail. Cancel does not set it.
                mainActivity.setResult(Codes.FOR_REFRESH_OK);

                // Testar campos
                boolean err = false;
                // Name, role and company need at least 3 characters. Phone is optional, but if
                // filled it also needs 3 characters: an empty phone passes and "12" fails.
                if (userName.getText().toString().equals("") || userName.getText().length() < 3) {
                    userName.setError(getString(R.string.errTextTooShort));
                    err = true;
                }
                if (userRole.getText().toString().equals("") || userRole.getText().length() < 3) {
                    userRole.setError(getString(R.string.errTextTooShort));
                    err = true;
                }
                if (userCompany.getText().toString().equals("") || userCompany.getText().length() < 3) {
                    userCompany.setError(getString(R.string.errTextTooShort));
                    err = true;
                }
                if (userPhone.getText().length() < 3 && !userPhone.getText().toString().equals("")) {
                    userPhone.setError(getString(R.string.errTextTooShort));
                    err = true;
                }
                if (!err) {
                    // salvamento da foto de perfil de usuario
                	//Envia imagem e processa alteração do perfil
                	uploadPictureAndProceed(); 
                }
                break;

            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                mainActivity.finish();
                break;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    // Email Validator
    public static boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }
}
