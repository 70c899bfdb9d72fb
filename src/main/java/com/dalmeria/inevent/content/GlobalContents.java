/*
 * Holds app-wide session state in static fields shared by every instance: the authenticated user,
 * the current event, lecture, quiz and company tool, and the ad waiting to be shown. Each instance
 * only carries a Context and its own ad list. Getters for the authenticated user and current event
 * fall back to local storage through ContentHelper when the static field is null. Image loading
 * goes through one lazily built Picasso singleton backed by OkHttp. signOut wipes the database,
 * stored session, sync data and preferences. Splash ads are fetched for the current event,
 * filtered and sorted, then shown one at a time through AdActivity.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalmeria.inevent.AdActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.RoundedTransformation;
import com.j256.ormlite.dao.Dao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class GlobalContents {

    private static File croppedImageFile;
    /**
     * These are static, so they outlive the short-lived instances that getGlobalContents creates
     * on each call.
     */
    protected static Person authenticatedUser = null;
    protected static Person currentUser = null;
    protected static Event currentEvent = null;
    protected static Lecture currentLecture = null;
    protected static Quiz currentQuiz = null;
    protected static boolean isMainActivityAlive = false;
    protected static CompanyTool companyTool = null;

    public static File getCroppedImageFile() {
        return croppedImageFile;
    }

    public static void setCroppedImageFile(File croppedImageFile) {
        GlobalContents.croppedImageFile=croppedImageFile;
    }

    public interface OnChatReceived {
        void onReceive();
    }

    public static int chatWithPersonID = -1;

    public static OnChatReceived onChatReceivedListener = null;

    /**
     * Both are set by displayAdvertisement before AdActivity is started. The bitmap is only stored
     * when the main activity flag is set.
     */
    public static Bitmap adToShow = null;
    public static Ad    adToShowModel = null;

    /**
     * Changes the JVM-wide default time zone, which affects every date formatting in the process
     * until restoreTimeZone is called.
     */
    public static void setTimeZone(TimeZone tz) {
        TimeZone.setDefault(tz);
    }

    /**
     * Captured once when the class is initialised, so restoreTimeZone returns to the zone in
     * effect at that moment.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();

    public static void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    public static void setCompanyTool(CompanyTool companyTool) {
        GlobalContents.companyTool = companyTool;
    }

    /**
     * The database is only consulted while the cache is empty. If the row with id 1002 is missing
     * or the query throws, a new CompanyTool(true) is cached instead. Because that fallback is
     * cached too, a row saved later is not picked up until setCompanyTool replaces it.
     */
    public static CompanyTool getCompanyTool(Context context) {

        if(companyTool == null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            CompanyTool companyToolNew = null;
            try {
                Dao<CompanyTool, Integer> companyToolDao = dbHelper.getCompanyToolDao();
                companyToolNew = companyToolDao.queryForId(1002);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if(companyToolNew == null) {
                GlobalContents.companyTool = new CompanyTool(true);
    }
            else {
                companyTool = companyToolNew;
    }
        }

        return GlobalContents.companyTool;
    }

    /**
     * Splash ads for this instance. Null means they have not been fetched yet. An empty list means
     * a fetch found none; in that case later calls go straight to displayAdvertisement, which then
     * shows nothing.
     */
    protected List<Ad> eventAds = null;

    protected Context context = null;
    private Random randomGenerator = null;

    public boolean fromLogin = false;

    /**
     * True on API levels below ICE_CREAM_SANDWICH (14).
     */
    public static boolean oldAsShit() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * True on API levels below HONEYCOMB (11).
     */
    public static boolean oldAsFuckingShit() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /***
     * Retorna uma nova instancia dos dados globais para o contexto dado
     *
     * @return retorna objeto
     */
    public static GlobalContents getGlobalContents(Context currentContext) {
        // Always a new instance. Per-instance data such as eventAds is not kept between calls;
        // only the static fields carry over.
        return new GlobalContents(currentContext);
    }

    /***
     * Construtor dessa classe
     */
    private GlobalContents(Context currentContext) {
        this.context = currentContext;
        this.randomGenerator = new Random();
    }

    /**
     * Volatile, so a thread that sees a non-null value also sees the fully built Picasso under
     * double-checked locking.
     */
    private static volatile Picasso picassoSingleton = null;

    /**
     * Only the first caller's context is used to build the singleton; later contexts are ignored
     * once it exists.
     */
    private static Picasso with(Context context) {
        if (picassoSingleton == null) {
            synchronized (Picasso.class) {
                if (picassoSingleton == null) {
                    OkHttpClient okHttp = NetworkHelper.getOkHttp(context);
                    picassoSingleton = new Picasso.Builder(context)
                            .downloader(new OkHttp3Downloader(okHttp))
                            .build();
                }
            }
        }

        return picassoSingleton;
    }

    /***
     * Pega o carregador de imagens padrao do sistema (Picasso)
     *
     * @return retorna objeto
     */
    public RequestCreator getImageLoader(String uri) {
        // An empty uri is turned into null because Picasso rejects an empty path but treats null
        // as no image, showing only the placeholder. A null uri throws NullPointerException at
        // isEmpty. RGB_565 uses half the memory of ARGB_8888 but drops transparency.
        return with(this.context)
                .load(uri.isEmpty() ? null : uri)
                .config(Bitmap.Config.RGB_565);
    }

    public void getImageLoader(String url, ImageView target) {
        getImageLoader(url).into(target);
    }

    public void getImageLoader(String uri, ImageView target, @DrawableRes int placeHolderDrawable) {
        getImageLoader(uri)
                .placeholder(placeHolderDrawable)
                .into(target);
    }

    public void getImageLoader(String uri, ImageView target, String initials) {
        // The same initials drawable is used as placeholder and error image, so initials show
        // while loading, on failure and for an empty uri.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, initials));
        getImageLoader(uri)
                .placeholder(drawable)
                .error(drawable)
                .into(target);
    }

    public void getImageLoader(String uri, ImageView target, Callback callback) {
        getImageLoader(uri)
                .into(target, callback);
    }

    public void getImageLoader(String uri, ImageView target, float roundedRadius) {
        // The radius is given in dp and converted with dipToPixels before the transformation is
        // built.
        getImageLoader(uri)
                .transform(new RoundedTransformation(dipToPixels(roundedRadius), 0))
                .into(target);
    }

    public void getImageLoader(String uri, ImageView target, float roundedRadius, String initials) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), InitialsDrawer.draw(context, initials));
        getImageLoader(uri)
                .placeholder(drawable)
                .error(drawable)
                .transform(new RoundedTransformation(dipToPixels(roundedRadius), 0))
                .into(target);
    }


    /***
     * Converte um valor em DIP para pixels absolutos
     *
     * @param dipValue valor inicial em DIP
     * @return retorna valor em pixels absolutos
     */
    public int dipToPixels(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates rather than rounds. For example, 8 dp at density 2.0 gives 16 px, but
        // 3 dp at density 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /***
     * Esconde o teclado da activity
     *
     * @param currentActivity activity atual
     */
    public static void dismissKeyboard(Activity currentActivity) {
        // Any failure is swallowed, including the NullPointerException thrown when no view has
        // focus.
        try {
            //Esconde o teclado
            InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    /***
     * Set se a MainActivity ta rodando ou nao
     *
     */
    public static void setMainActivityAlive(){
        // Only ever sets the flag to true; displayAdvertisement checks it before launching
        // AdActivity.
        GlobalContents.isMainActivityAlive = true;
    }

    /***
     * Retorna se a MainActivity ta rodando ou nao
     * @return retorna boolean MainActivity rodando
     */
    public static boolean isMainActivityAlive(){
        return GlobalContents.isMainActivityAlive;
    }


    /***
     * Carrega o usuario autenticado salvo localmente
     */
    private void loadAuthenticatedUser() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        authenticatedUser = ch.getAuthenticatedUser(context);
    }

    /***
     * Disponibiliza o usuario salvo na sessao atual
     *
     * @return retorna objeto
     */
    public Person getAuthenticatedUser() {
        // If storage has no user, the field stays null, and the next call tries storage again.
        if (authenticatedUser == null) {
            loadAuthenticatedUser();
        }
        return authenticatedUser;
    }

    /***
     * Armazena localmente o usuario autenticado na sessao atual
     *
     * @param user usuario atual
     */
    public void setAuthenticatedUser(Person user) {
        // The static field is updated before the user is persisted, so it is already visible even
        // if storing fails later.
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        authenticatedUser = user;
        ch.insertAuthenticatedUser(user, this.context);
    }

    /***
     * Exclui o usuario autenticado na sessao atual
     *
     */
    public GlobalContents destroyAuthenticatedUser() {
        // Removes only the stored copy; the static authenticatedUser keeps its value. Returns this
        // so the calls can be chained, as signOut does.
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyAuthenticatedUser(this.context);
        return this;
    }

    /***
     * Disponibliza o evento salvo na sessao atual
     *
     * @return retorna o obejto do evento escolhido na sessao atual
     */
    public Event getCurrentEvent() {
        // Lazily restores the event saved by storeCurrentEventForSession when nothing is held in
        // memory.
        if(currentEvent == null) loadCurrentEventForSession();
        return currentEvent;
    }

    /***
     * Armazena o evento que o usuario escolheu na sessao atual
     *
     * @param ce evento que o usuario escolheu
     */
    public void setCurrentEvent(Event ce) {
        currentEvent = ce;
        // Dropping this instance's ad list makes the next loadAdvertisement fetch ads for the new
        // event.
        this.eventAds = null;
    }

    /***
     * Disponibliza o usuario salvo na sessao atual
     *
     * @return retorna o objeto do usuario escolhido na sessao atual
     */
    public Person getCurrentPerson() {
        // Unlike the authenticated user and event, the current person is neither persisted nor
        // loaded from storage.
        return currentUser;
    }

    /***
     * Armazena o usuario atual na sessao atual
     *
     * @param cp perfil usuario atual
     */
    public void setCurrentPerson(Person cp) {
        currentUser = cp;
    }

    /***
     * Disponibliza a palestra salva na sessao atual
     * de acordo com a intent do usuario na listagem
     * de palestras
     *
     * @return retorna o objeto da palestra escolhido na sessao atual
     */
    public Lecture getCurrentLecture() {
        return currentLecture;
    }

    /***
     * Armazena a palestra qual a intent abriu na lista de palestras
     * do evento
     *
     * @param cl palestra
     */
    public void setCurrentLecture(Lecture cl) {
        currentLecture = cl;
    }

    /***
     * Disponibliza a pesquisa selecionada pelo usuário salva na sessao atual
     *
     * @return retorna o objeto da pesquisa escolhido na sessao atual
     */
    public Quiz getCurrentQuiz() {
        return currentQuiz;
    }

    /***
     * Armazena a pesquisa que o usuário selecionou para votar
     *
     * @param currentQuiz pesquisa selecionada
     */
    public void setCurrentQuiz(Quiz currentQuiz) {
        GlobalContents.currentQuiz = currentQuiz;
    }

    /***
     * Armazena localmente o evento escolhido na sessao atual
     */
    public void storeCurrentEventForSession() {
        // Persists whatever the static currentEvent holds, so setCurrentEvent must be called
        // first.
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.insertCurrentEvent(currentEvent, this.context);
    }

    /***
     * Carrega o evento salvo localmente para a sessao atual
     */
    private void loadCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        currentEvent = ch.getCurrentEvent(this.context);
    }

    /***
     * Exclui o evento escolhido na sessao atual
     */
    public GlobalContents destroyCurrentEventForSession() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyCurrentEvent(this.context);
        return this;
    }

    /***
     * Exclui os dados para a sincronizacao
     */
    public GlobalContents destroySynchronizerData() {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        ch.destroyAllObjectToSynchronize(this.context);
        return this;
    }

    /***
     * Retorna se o usuário deu a senha correta para esse evento
     *
     * @param event evento
     * @return se o usuario deu a senha correta ou nao
     */
    public boolean hasGivenCorrectPassword(Event event) {
        ContentHelper ch = ContentHelper.getContentHelper(this.context);
        return ch.hasGivenCorrectPassword(this.context, event);
    }

    /***
     * Cria uma nova instancia para o contexto dado
     *
     * @return retorna o novo objeto
     */
    public GlobalContents resetGlobalContents(Context currentContext) {
        // Returns a fresh instance without touching any static field.
        return new GlobalContents(currentContext);
    }

    /***
     * Deslogando o usuário atual
     *
     * @param context current context
     */
    public static void signOut(Context context) {
        // The device is dismissed with a delegate whose callbacks do nothing, so the server's
        // answer is ignored and local cleanup runs regardless of it.
        Person person = GlobalContents.getGlobalContents(context).getAuthenticatedUser();

        if (person != null) {
            person.dismissThisDevice(context, new DefAPI(new Delegate() {

                @Override
                public void requestResults(boolean hasDataConnection, Response<String> response, JSONObject result, String action) {

                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int id, int resource) {

                }
            }));
        }

        // Clears the database, stored user, stored event, sync data, check-in controller and
        // preferences, then nulls the static authenticatedUser. Other static fields such as
        // currentEvent and currentUser keep their values.
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        dbHelper.clearDatabase();
        GlobalContents.getGlobalContents(context)
                .destroyAuthenticatedUser()
                .destroyCurrentEventForSession()
                .destroySynchronizerData()
                .resetGlobalContents(context);
        ContentHelper.destroyCheckInController(context);

        // The preference file is named after ContentHelper's package name.
        String preferenceName = ContentHelper.class.getPackage().getName();
        SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // commit writes synchronously, so the preferences are already empty when this method
        // returns.
        sp.edit().clear().commit();

        authenticatedUser = null;
    }

    /**
     * Same cleanup as signOut(Context), with two differences: it also clears the preference file
     * named after Ally's package, and it does not call destroyCheckInController.
     */
    public static void signOut(Activity currentActivity, boolean noFinishNoFragmentNoReplaceNoAnimationNoThing) {
        Person person = GlobalContents.getGlobalContents(currentActivity).getAuthenticatedUser();

        if (person != null) {
            person.dismissThisDevice(currentActivity, new DefAPI(new Delegate() {

                @Override
                public void requestResults(boolean hasDataConnection, Response<String> response, JSONObject result, String action) {

                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int id, int resource) {

                }
            }));
        }

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(currentActivity);
        dbHelper.clearDatabase();
        GlobalContents.getGlobalContents(currentActivity)
                .destroyAuthenticatedUser()
                .destroyCurrentEventForSession()
                .destroySynchronizerData()
                .resetGlobalContents(currentActivity);

        String preferenceName = ContentHelper.class.getPackage().getName();
        SharedPreferences sp = currentActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        sp.edit().clear().commit();

        preferenceName = Ally.class.getPackage().getName();
        sp = currentActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        sp.edit().clear().commit();

        authenticatedUser = null;
    }

    /**
     * Returns true if the package manager can resolve the package name, and false when it throws
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loadAdvertisement(final Context context) {
        // All the work starts in the constructor. When no ads are cached, it asks the current
        // event for its ads with this delegate as receiver; otherwise it shows the next cached ad
        // at once.
        class LoadAd extends Delegate {
            public LoadAd() {
                if(GlobalContents.this.eventAds == null) {
                    DefAPI defaultAPI = new DefAPI(this);
                    GlobalContents.this.getCurrentEvent().getAds(defaultAPI);
                } else {
                    displayAdvertisement(context);
                }
            }

            @Override
            public void requestResults(boolean hasDataConnection, Response<String> response, JSONObject result, String action) {
                // Nothing happens without a connection or a result. Only splash ads are kept,
                // sorted by Ad's natural order, and the first one is shown only if at least one
                // remains.
                if (hasDataConnection) {
                    if (result != null) {
                        try {
                            JSONArray data = result.getJSONArray("data");
                            GlobalContents.this.eventAds = new ArrayList<>();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject ad = data.getJSONObject(i);
                                Ad adm = new Ad(ad);

                                if(adm.isSplash())
                                    GlobalContents.this.eventAds.add(adm);
                            }

                            if(GlobalContents.this.eventAds.size() > 0) {
                                Collections.sort(eventAds);
                                displayAdvertisement(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Resetting to null after a parse error makes the next call fetch the
                            // ads again.
                            GlobalContents.this.eventAds = null;
                        }
                    }
                }
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void bitmapDelegate(Bitmap bitmap, int id, int resource) {

            }
        }

        // The instance is not kept; its constructor has already sent the request or shown the ad.
        new LoadAd();
    }

    /** Picasso holds its targets weakly; this keeps the ad's until it loads. */
    private Target adTarget;

    /**
     * Requires eventAds to be non-null; both callers ensure this. Nothing is shown unless
     * UpdateManager.shouldUpdate allows "ad/view".
     */
    private void displayAdvertisement(final Context context) {
        boolean should = UpdateManager.shouldUpdate("ad/view", context);

        if(should && this.eventAds.size() != 0) {
            // The last ad in the sorted list is shown, and its weight acts as a remaining show
            // count. An ad with weight 3 is shown and drops to 2; an ad with weight 1 is shown and
            // removed. When the list empties it becomes null, so the next load fetches again.
            final Ad ad = this.eventAds.get(this.eventAds.size() - 1);

            if (ad.getWeight() > 1) {
                ad.setWeight(ad.getWeight() - 1);
            } else {
                this.eventAds.remove(this.eventAds.size() - 1);

                if (this.eventAds.size() == 0)
                    this.eventAds = null;
            }

            final Tracking tracking = Tracking.getInstance(context);

            // The view is tracked only when there is a current event to attach it to.
            if(this.getCurrentEvent() != null) {
                tracking.track(new Tracking.Data(GlobalContents.this.getCurrentEvent().getEventID(), "passive/ad/splash", ad.getId(), new Date().getTime()));
                tracking.dispatch();
            }

            // Set before the image loads, so it may refer to an ad whose image later fails.
            adToShowModel = ad;

            // Uses Picasso's default instance, not the OkHttp-backed singleton above. Assigning
            // adTarget keeps only the latest target strongly referenced.
            Picasso.with(context).load(ad.getImage()).into(adTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.e("A", "COMPLETE");

                    // The activity is started only when the main activity flag is set; otherwise
                    // the loaded bitmap is discarded.
                    if (isMainActivityAlive()) {
                        adToShow = bitmap;

                        Intent intent = new Intent(context, AdActivity.class);
                        context.startActivity(intent);
                        Log.e("A", "SHOULD H STARTED");
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.e("A", "FAIL");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.e("A", "STARTED");
                }
            });
        }
    }

    /**
     * Apply the initial transitions of the slide effect
     * @param activity caller activity
     */
    public static void slideTransitionBegin(Activity activity) {
        activity.overridePendingTransition(R.anim.intent_target, R.anim.intent_agent);
    }

    /**
     * Apply the finishing transitions of the slide effect
     * @param activity caller activity
     */
    public static void slideTransitionFinish(Activity activity) {
        activity.overridePendingTransition(R.anim.finish_target, R.anim.finish_agent);
    }

    /**
     * Set the swipe to refresh colors on the given layout
     * @param swipeRefreshLayout the layout to be colored
     */
    public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipeRefreshColor1, R.color.swipeRefreshColor2, R.color.swipeRefreshColor3);
    }

    public static void setStatusBarColor(Activity activity) {
        // setStatusBarColor exists from Lollipop on and only takes effect when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = ContextCompat.getColor(activity, R.color.actionBarBackground);
            // The status bar gets a darker shade, computed by ColorUtil from the action bar
            // colour.
            window.setStatusBarColor(ColorUtil.calculatePrimaryDark(color));
        }
    }

    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
