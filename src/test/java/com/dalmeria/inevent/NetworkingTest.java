package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingChatFragment;
import com.dalmeria.inevent.fragment.NetworkingFavoriteFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.dalmeria.view.HeaderListView;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class NetworkingTest extends AppTest {

    /** The People tab lists the event's people; typing in the search finds one of them. */
    @Test
    public void peopleDirectoryAndSearch() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View people = page(a, NetworkingPeopleFragment.class);
        await("people", () -> texts(people, R.id.name).size() == 3);
        assertEquals(List.of("Ana Lima", "Bruno Costa", "Carla Souza"), texts(people, R.id.name));

        SearchView search = (SearchView) a.findViewById(R.id.item_search);
        search.setIconified(false);
        search.setQuery("carla", false);
        ViewGroup results = ((HeaderListView) a.findViewById(R.id.layoutSearch).findViewWithTag("listSearch")).getListView();
        await("search results", () -> foundPeople(results).size() > 0);
        assertEquals(List.of("Carla Souza"), foundPeople(results));
    }

    /** The filter button offers the event's people tags; choosing one keeps the people having it. */
    @Test
    public void tagFilterKeepsPeopleWithTheTag() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View people = page(a, NetworkingPeopleFragment.class);
        await("people", () -> texts(people, R.id.name).size() == 3);
        await("filter button", () -> a.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        click(a, R.id.fab);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup tags = (ViewGroup) dialog.findViewById(R.id.layoutTags);
        assertEquals(2, tags.getChildCount());
        withText(tags, "UX RESEARCH").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("filtered people", () -> texts(people, R.id.name).equals(List.of("Carla Souza")));
    }

    /** Agreeing to contact sync uploads the address book; a match becomes an ally ("1st"). */
    @Test
    public void contactSyncMarksAllies() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID));
        contacts.setResults(new Object[][] {{1L}});
        RoboCursor emails = new RoboCursor();
        emails.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.DATA1));
        emails.setResults(new Object[][] {{"Carla@Example.com"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emails);

        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View people = page(a, NetworkingPeopleFragment.class);
        await("people", () -> texts(people, R.id.name).size() == 3);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String synced = a.getString(R.string.snackbar_text_contact_sync_successful);
        await("sync answer", () -> withText(a.getWindow().getDecorView(), synced) != null);

        pull(a, NetworkingPeopleFragment.class);
        await("allies", () -> texts(people, R.id.allyIndicator).equals(List.of(a.getString(R.string.me), "1st")));
    }

    /** The Chats tab lists the conversations; a row opens the chat with that person. */
    @Test
    public void chatsTabOpensTheConversation() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View chats = page(a, NetworkingChatFragment.class);
        await("chats", () -> texts(chats, R.id.name).size() == 1);
        assertNotNull(withText(chats, "Great, I booked a meeting slot for us."));
        clickText(chats, "Carla Souza");
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("personID", 0));
    }

    /** A person starred on their profile shows on the Favorites tab. */
    @Test
    public void starredPersonIsAFavorite() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ActivityController<NetworkingActivity> c = Robolectric.buildActivity(NetworkingActivity.class, new Intent()).setup();
        NetworkingActivity a = c.get();
        View people = page(a, NetworkingPeopleFragment.class);
        await("people", () -> texts(people, R.id.name).size() == 3);
        assertEquals(List.of(), texts(page(a, NetworkingFavoriteFragment.class), R.id.name));
        await("people saved", () -> saved(a) == 3);

        for (String name : texts(people, R.id.name))
            if (name.equals("Carla Souza"))
                clickText(people, name);
        c.pause().stop();
        PersonActivity person = (PersonActivity) follow(a);
        click(person, R.id.favoriteAction);
        person.finish();
        c.restart().resume();
        await("favorites", () -> texts(page(a, NetworkingFavoriteFragment.class), R.id.name).equals(List.of("Carla Souza")));
    }

    /** Pulling the Favorites tab shows whom the server has starred; the star unstars. */
    @Test
    public void favoritesFromTheServerAndUnstar() throws Exception {
        Person ana = signIn("ana@example.com", "ana123", 1);
        call("person.favorite.bind&eventID=1&personID=2&tokenID=" + ana.getTokenID(), null);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View favorites = page(a, NetworkingFavoriteFragment.class);
        await("people", () -> texts(page(a, NetworkingPeopleFragment.class), R.id.name).size() == 3);
        pull(a, NetworkingFavoriteFragment.class);
        await("favorites", () -> texts(favorites, R.id.name).equals(List.of("Bruno Costa")));

        favorites.findViewById(R.id.favoriteAction).performClick();
        await("unstarred", () -> texts(favorites, R.id.name).isEmpty());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.layoutNoFavorite).getVisibility());
    }

    /** A row of the People tab opens that person's profile, which opens a chat with them. */
    @Test
    public void personProfileFromTheList() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        View people = page(a, NetworkingPeopleFragment.class);
        await("people", () -> texts(people, R.id.name).size() == 3);
        clickText(people, "Carla Souza");
        PersonActivity person = (PersonActivity) follow(a);
        await("profile", () -> person.findViewById(R.id.textName) != null);
        assertEquals("Carla Souza", ((TextView) person.findViewById(R.id.textName)).getText().toString());
        assertEquals("carla@example.com", ((TextView) person.findViewById(R.id.textUserEmail)).getText().toString());
        assertNotNull(withText(person.findViewById(R.id.layoutTags), "UX RESEARCH"));

        click(person, R.id.buttonSendMessage);
        Intent chat = shadowOf(person).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("personID", 0));
    }

    /** A person not kept on the device is asked from the server; one it does not know closes the screen. */
    @Test
    public void personProfileFromTheServer() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        PersonActivity person = startBeforeAnswer(PersonActivity.class, new Intent().putExtra("personID", 2));
        await("profile", () -> person.findViewById(R.id.textName) != null);
        assertEquals("Bruno Costa", ((TextView) person.findViewById(R.id.textName)).getText().toString());

        PersonActivity unknown = startBeforeAnswer(PersonActivity.class, new Intent().putExtra("personID", 99));
        await("closed", unknown::isFinishing);
    }

    /** The selector lists the people kept for the event; a tap makes that person current and returns. */
    @Test
    public void selectorPicksAPerson() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        NetworkingActivity a = start(NetworkingActivity.class, new Intent());
        await("people saved", () -> saved(a) == 3);
        PeopleSelectorActivity selector = start(PeopleSelectorActivity.class, new Intent());
        View list = selector.findViewById(R.id.listPeople);
        assertEquals(List.of("Ana Lima", "Bruno Costa", "Carla Souza"), texts(list, R.id.name));
        clickText(list, "Bruno Costa");
        assertTrue(selector.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals(2, GlobalContents.getGlobalContents(selector).getCurrentPerson().getPersonID());
    }

    /** How many people the app keeps for the event in its database. */
    static long saved(NetworkingActivity a) {
        try {
            return ContentHelper.getDbHelper(a).getPersonEventDao().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    static NetworkingFragment networking(NetworkingActivity a) {
        return (NetworkingFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Pulls the page's list down to refresh it. */
    static void pull(NetworkingActivity a, Class<? extends RecyclerRefreshLayout.OnRefreshListener> page) {
        for (Fragment f : networking(a).getChildFragmentManager().getFragments())
            if (page.isInstance(f))
                ((RecyclerRefreshLayout.OnRefreshListener) f).onRefresh();
    }

    /** The view of the networking pager's page that the given fragment class shows. */
    static View page(NetworkingActivity a, Class<? extends Fragment> page) {
        for (Fragment f : networking(a).getChildFragmentManager().getFragments())
            if (page.isInstance(f))
                return f.getView();
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** The people rows (not the chat rows) of the search list. */
    static List<String> foundPeople(ViewGroup list) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.layoutPeople) != null && row.findViewById(R.id.layoutPeople).getVisibility() == View.VISIBLE)
                out.addAll(texts(row, R.id.name));
        }
        return out;
    }
}
