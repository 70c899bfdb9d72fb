/*
 * Builds and drives the event screen's side navigation drawer for a host that is both an
 * EventActivity and a ToolbarActivity. onCreate reads the saved selection and the learned-drawer
 * flag and takes the host's DrawerLayout. onCreateView builds a list with an event header (title,
 * date range, cover, organizer tag) and fills its rows in setupItems. onViewCreated wires the
 * ActionBarDrawerToggle in setUp and reports the starting selection to the host through
 * NavigationDrawerCallbacks. A row tap closes the drawer and, after a short delay, clears that
 * tab's badge on the EventActivity and rebuilds the rows.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class EventActivityDrawerFragment extends Fragment {

    /**
     * Bundle key: onSaveInstanceState stores mCurrentSelectedPosition under it and onCreate reads
     * it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Key in the default SharedPreferences, set to true the first time the drawer is opened; while
     * it is false, setUp opens the drawer on a fresh start.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Menu identifiers: setupItems tags its rows with 0 through 5, and the click handler switches
     * on them to pick which badge to clear.
     */
    public static final int FRAGMENT_EVENT_INFO = 0;
    public static final int FRAGMENT_SCHEDULE = 1;
    public static final int FRAGMENT_PEOPLE = 2;
    public static final int FRAGMENT_NOTIFICATIONS = 3;
    public static final int FRAGMENT_SPEAKERS = 4;
    public static final int FRAGMENT_SETTINGS = 5;
    public static final int FRAGMENT_NEWS = 6;
    public static final int FRAGMENT_PROFILE_EDIT = 7;
    public static final int FRAGMENT_EVENT_EDIT = 8;
    public static final int FRAGMENT_SIGN_IN = 9;
    public static final int FRAGMENT_PROFILE = 10;

    /**
     * Filled by setupItems; its setSelectedPosition index counts rows without the list header.
     */
    public MenuEventAdapter adapter;
    private GlobalContents globalContents;
    private Person user;
    /**
     * Uma interface de retorno que todas as atividades devem implementar para que este fragmento
     * pode notificar a atividade de hospedagem quando o usuário seleciona um item.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Checked position in the ListView, saved across recreation and reset to FRAGMENT_EVENT_INFO
     * by refreshDrawer and invalidateDrawer.
     */
    private int mCurrentSelectedPosition = 0;
    private EventActivity mainActivity = null;

    /**
     * True when onCreate received saved state; setUp then skips the automatic open, so a recreated
     * screen does not pop the drawer open again.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;


    /**
     * ListView position of the last handled tap, where the header is position 0; a repeat tap on
     * it while a fragment is shown only closes the drawer.
     */
    public int currentTab = 0;
    /**
     * Bound to the thread that constructs the fragment; used to run the badge clearing 250 ms
     * after a tap.
     */
    private Handler handler = new Handler();

    public EventActivityDrawerFragment() {
    }

    /**
     * Runs before onCreateView, so the cast below needs the host ToolbarActivity to have assigned
     * mDrawerLayout already; if it is still null here, onViewCreated reads it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leia a preferência do usuário: se ele já abriu a gaveta alguma vez.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        
        mDrawerLayout = ((ToolbarActivity)getActivity()).mDrawerLayout;

    }

    /**
     * Turning the options menu on makes the framework call onCreateOptionsMenu below for this
     * fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indica que esse fragmento irá ter seu próprio menu de ação itens.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cast fails unless the host is an EventActivity; every later step reads currentEvent,
        // badges and eventTool from it.
        mainActivity = (EventActivity) getActivity();
        mFragmentContainerView = inflater.inflate(R.layout.fragment_drawer_attendee, container, false);

        // Cabeçalho da gaveta com os dados do evento
        View header = inflater.inflate(R.layout.header_drawer, null);

        TextView eventTitle = (TextView) header.findViewById(R.id.textEventName);
        TextView eventDuration = (TextView) header.findViewById(R.id.textEventDuration);
        ImageView eventCover = (ImageView)header.findViewById(R.id.imageEventCover);

        mDrawerListView = (ListView) mFragmentContainerView.findViewById(R.id.listView);

        // Added before setAdapter on the next lines; older platform versions throw if a header is
        // added after the adapter is set.
        mDrawerListView.addHeaderView(header);

        // Inicializando o adaptador
        adapter = new MenuEventAdapter(getActivity());
        mDrawerListView.setAdapter(adapter);

        // Inicializando texto
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();

        // The organizer tag shows only for a signed-in staff user; a null user hides it.
        if (user != null && user.isStaff(mainActivity)) {
            header.findViewById(R.id.textOrganizerTag).setVisibility(View.VISIBLE);
        } else {
            header.findViewById(R.id.textOrganizerTag).setVisibility(View.GONE);
        }

        // Precisa restaurar o conteúdo (eg: id do evento atual) se consistir em memória zero.
        if (mainActivity.currentEvent == null) {
            // The shared current event fills in so the header below has data to show.
            mainActivity.currentEvent = globalContents.getCurrentEvent();
        }

        // The bundled drawable is shown first; a remote cover is requested into the same view only
        // when the event's cover path differs from the fixed default path, so default covers need
        // no download.
        eventCover.setImageResource(R.drawable.event_cover);

        if (!mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png")) {
            globalContents.getImageLoader(mainActivity.currentEvent.getCover(), eventCover);
        }

        eventTitle.setText(mainActivity.currentEvent.getName());

        // Dates are held as strings of Unix seconds, multiplied by 1000 for Calendar milliseconds;
        // for example "60" becomes 60000 ms. The text takes the shape "MMM dd - MMM dd, yyyy" with
        // the year from the end date.
        String duration = "";
        try {
            Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            dateBegin.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
            Calendar dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            dateEnd.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);

            SimpleDateFormat formater = new SimpleDateFormat("MMM dd");

            duration = formater.format(dateBegin.getTime());
            duration += " - ";
            duration += formater.format(dateEnd.getTime());

            SimpleDateFormat formater1 = new SimpleDateFormat("yyyy");
            duration += ", ";
            duration += formater1.format(dateEnd.getTime());
        } catch (Exception e) {
            // Datas inválidas: mantém a duração como está
        }

        // Because duration is only assigned after both dates parse, a bad or null date leaves it
        // empty and the header shows no duration.
        eventDuration.setText(duration.toUpperCase());

        // setupItems needs the adapter and mDrawerListView created above.
        setupItems();
        // Selecione a posição atual.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        // Adapter index 0 is the first menu row under the header.
        adapter.setSelectedPosition(0);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            MenuEventAdapter.MenuIdentification identification;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions count the header as 0, so the first menu row is position 1.
                if ((mainActivity.currentFragment != null) &&
                        (position == currentTab)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    currentTab = position;
                    // The adapter indexes rows without the header, hence position - 1.
                    adapter.setSelectedPosition(position - 1);

                    // A tap on the header has no ViewHolder tag, so holder is null and reading
                    // identification throws; the catch turns that into null, which just closes the
                    // drawer.
                    try {
                        MenuEventAdapter.ViewHolder holder = (MenuEventAdapter.ViewHolder) view.getTag();
                        identification = holder.identification;
                    } catch (NullPointerException e) {
                        identification = null;
                    }

                    if (identification == null) {
                        mDrawerLayout.closeDrawers();
                        return;
                    }

                    // Final copy so the delayed Runnable can read the tapped row's identification.
                    final MenuEventAdapter.MenuIdentification selected = identification;

                    // Limpa o contador da aba escolhida após um pequeno atraso, enquanto a gaveta fecha
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each case clears a badge only when its count is positive, so
                            // refreshDrawer rebuilds rows only when a count actually changed;
                            // FRAGMENT_NOTIFICATIONS and FRAGMENT_NEWS both clear badgeFlow, and
                            // FRAGMENT_SPEAKERS and FRAGMENT_SETTINGS clear nothing.
                            boolean clear = false;
                            switch (selected.id) {
                                case FRAGMENT_EVENT_INFO:
                                    if (mainActivity.badgeEvent.getCount() > 0) {
                                        mainActivity.badgeEvent.clear(user, mainActivity);
                                        clear = true;
                                    }
                                    break;
                                case FRAGMENT_SCHEDULE:
                                    if (mainActivity.badgeSchedule.getCount() > 0) {
                                        mainActivity.badgeSchedule.clear(user, mainActivity);
                                        clear = true;
                                    }
                                    break;
                                case FRAGMENT_PEOPLE:
                                    if (mainActivity.badgeNetworking.getCount() > 0) {
                                        mainActivity.badgeNetworking.clear(user, mainActivity);
                                        clear = true;
                                    }
                                    break;
                                case FRAGMENT_NOTIFICATIONS:
                                    if (mainActivity.badgeFlow.getCount() > 0) {
                                        mainActivity.badgeFlow.clear(user, mainActivity);
                                        clear = true;
                                    }
                                    break;
                                case FRAGMENT_NEWS:
                                    if (mainActivity.badgeFlow.getCount() > 0) {
                                        mainActivity.badgeFlow.clear(user, mainActivity);
                                        clear = true;
                                    }
                                    break;
                            }
                            if (clear) {
                                refreshDrawer();
                            }
                        }
                    }, 250);
                    // Closing starts right after posting, so the 250 ms delay overlaps the close
                    // animation.
                    mDrawerLayout.closeDrawers();
                }
            }
        });
        return mFragmentContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replaces the inflated view with the host's navigation drawer container; openDrawer,
        // closeDrawer and isDrawerOpen all pass this view, so it must be the child the
        // DrawerLayout treats as its drawer.
        mFragmentContainerView = ((ToolbarActivity)getActivity()).mNavigationDrawerLayout;

        if (mDrawerLayout == null) {
            mDrawerLayout = ((ToolbarActivity)getActivity()).mDrawerLayout;
        }

        // setUp runs first so the toggle exists; selectItem then checks the restored or default
        // row, closes the drawer and tells the host which position to show.
        setUp();

        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Rebuilds the row list in a fixed order: event info or feed, schedule or calendar, people
     * when networking is on, flow, presenters when enabled, then settings, giving four to six
     * rows.
     */
    private void setupItems() {
        CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
        List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();

        // Feed and event info both carry FRAGMENT_EVENT_INFO and badgeEvent, so tapping either
        // clears the same badge.
        MenuEventAdapter.Data data = new MenuEventAdapter.Data();
        if (companyTool.isFeed()) {
            data.title = mainActivity.getString(R.string.feedTitle);
            data.subtitle = "";
            data.icon = mainActivity.getString(R.string.md_speaker_notes);
            data.tag = FRAGMENT_EVENT_INFO;

            // A badge object that is not yet created counts as 0.
            data.badge = mainActivity.badgeEvent == null ? 0 : mainActivity.badgeEvent.getCount();
        } else {
            data.title = mainActivity.getString(R.string.eventTitle);
            data.subtitle = "";
            data.icon = mainActivity.getString(R.string.md_info_outline);
            data.tag = FRAGMENT_EVENT_INFO;

            data.badge = mainActivity.badgeEvent == null ? 0 : mainActivity.badgeEvent.getCount();
        }
        dataList.add(data);

        data = new MenuEventAdapter.Data();
        // Events whose duration is a year get the calendar title; all others get the schedule
        // title.
        if (mainActivity.eventTool.getDuration() == EventTool.Duration.year) {
            data.title = mainActivity.getString(R.string.calendarTitle);
        } else {
            data.title = mainActivity.getString(R.string.scheduleTitle);
        }
        data.subtitle = "";
        data.icon = mainActivity.getString(R.string.md_event_note);
        data.tag = FRAGMENT_SCHEDULE;

        data.badge = mainActivity.badgeSchedule == null ? 0 : mainActivity.badgeSchedule.getCount();
        dataList.add(data);

        // Rows for optional features are appended only when the company settings enable them,
        // which shifts the positions of all later rows.
        if (companyTool.isNetworking()) {
            data = new MenuEventAdapter.Data();
            data.title = mainActivity.getString(R.string.peopleTitle);
            data.subtitle = "";
            data.icon = mainActivity.getString(R.string.md_people);
            data.tag = FRAGMENT_PEOPLE;

            data.badge = mainActivity.badgeNetworking == null ? 0 : mainActivity.badgeNetworking.getCount();
            dataList.add(data);
        }

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.flowTitle);
        data.subtitle = "";
        data.icon = mainActivity.getString(R.string.md_public);
        data.tag = FRAGMENT_NOTIFICATIONS;

        data.badge = mainActivity.badgeFlow == null ? 0 : mainActivity.badgeFlow.getCount();
        dataList.add(data);

        if (companyTool.isSpeaker()) {
            data = new MenuEventAdapter.Data();
            // The presenters value picks the title; any value other than the three listed falls
            // back to the speaker title.
            switch (companyTool.getPresenters()) {
                case "SPEAKER":
                    data.title = mainActivity.getString(R.string.speakerTitle);
                    data.subtitle = "";
                    break;
                case "MENTOR":
                    data.title = mainActivity.getString(R.string.mentorTitle);
                    data.subtitle = "";
                    break;
                case "HISTORIES":
                    data.title = mainActivity.getString(R.string.historiesTitle);
                    data.subtitle = "";
                    break;
                default:
                    data.title = mainActivity.getString(R.string.speakerTitle);
                    data.subtitle = "";
                    break;
            }
            data.icon = mainActivity.getString(R.string.md_contacts);
            data.tag = FRAGMENT_SPEAKERS;
            // Presenters and settings rows never show a badge.
            data.badge = 0;
            dataList.add(data);
        }

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.profileTitle);
        data.subtitle = "";
        data.icon = mainActivity.getString(R.string.md_settings);
        data.tag = FRAGMENT_SETTINGS;
        data.badge = 0;
        dataList.add(data);

        // Replaces the adapter's whole list, so badge counts shown always come from the latest
        // rebuild.
        adapter.setDataList(dataList);

        // Selecione a posição atual.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    /**
     * Rebuilds rows with a fresh user and resets the selection to the first row, and unlike
     * refreshDrawer also closes the drawer; globalContents is set in onCreateView, so this must
     * run after that.
     */
    public void invalidateDrawer() {
        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = FRAGMENT_EVENT_INFO;
        currentTab = mCurrentSelectedPosition;

        // Selecione a posicao atual
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        // fechar a barra, e atualizar os contadores diretamente
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        setupItems();
    }

    /**
     * Called by the badge Runnable after a count is cleared; resets the selection to the first row
     * and rebuilds rows, leaving the drawer open or closed as it is.
     */
    public void refreshDrawer() {

        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = FRAGMENT_EVENT_INFO;
        currentTab = mCurrentSelectedPosition;

        // Selecione a posicão atual.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        setupItems();
    }

    public boolean isDrawerOpen() {
        // False before the DrawerLayout is known.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Configura a gaveta de navegação e a liga ao ícone Up da action bar.
     */
    public void setUp() {

        // With no DrawerLayout nothing is configured here and mDrawerToggle stays unset.
        if (mDrawerLayout != null) {
            // Configurar gaveta de navegação
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // Configurar uma ActionBar
            ActionBar actionBar = getActionBar();
            // Home-as-up shows the toggle's indicator and routes its taps to
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Cria ActionBarDrawerToggle que vincula o drawer
            mDrawerToggle = new ActionBarDrawerToggle(
                    getActivity(),                    // host Activity
                    mDrawerLayout,                    // DrawerLayout object
                    R.string.navigation_drawer_open,  // "open drawer" description for accessibility
                    R.string.navigation_drawer_close  // "close drawer" description for accessibility
            ) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Drawer events can arrive after the fragment is detached, when getActivity()
                    // returns null; the early return avoids touching it.
                    if (!isAdded()) {
                        return;
                    }

                    // Re-running onCreateOptionsMenu swaps the global menu in or out to match the
                    // drawer state.
                    getActivity().supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded()) {
                        return;
                    }

                    if (!mUserLearnedDrawer) {
                        // O usuário abriu a gaveta para a primeira vez, para que saiba que
                        // você tem uma gaveta de navegação.
                        mUserLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(getActivity());
                        // apply writes in the background; the in-memory flag set above already
                        // stops repeat writes while this fragment lives.
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }

                    getActivity().supportInvalidateOptionsMenu();
                }
            };

            // Abre a gaveta enquanto o usuário ainda não a conhece, exceto ao restaurar o estado.
            if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }

            // Sincroniza o indicador da gaveta depois que o layout for montado.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            // Registering the toggle is what makes the onDrawerOpened and onDrawerClosed overrides
            // above fire and the indicator animate.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    private void selectItem(int position) {
        // Records the position, checks that row, closes the drawer and notifies the host; each
        // step is skipped when its target is null.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any host that does not implement the interface fails here at attach time with a
            // clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later selectItem does not call into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also marks the fragment as restored.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle must see configuration changes so its indicator matches the new layout.
        super.onConfigurationChanged(newConfig);
        // Encaminhar a alteracao de configuracao para o ActionBarDrawerToggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Se a gaveta está aberta, mostrar o "global app" para este fragmento
        if (mDrawerLayout != null && isDrawerOpen()) {
            // The global menu is inflated only while the drawer is open; the open and close
            // callbacks invalidate the menu so this is re-evaluated.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items go to the
        // default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Interface que a atividade hospedeira deve implementar.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Chamado quando um item na gaveta de navegação é selecionada.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Mostra o título global do app na action bar enquanto a gaveta está aberta.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        // Standard navigation mode drops any tab or list navigation while the drawer is open.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        // Needs an AppCompatActivity host; the support action bar can be null if the activity has
        // none.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
