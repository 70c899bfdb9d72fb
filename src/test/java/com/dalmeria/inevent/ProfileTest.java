package com.dalmeria.inevent;

import static com.dalmeria.inevent.PeopleSession.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.Person;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Each test edits its own user: the backend lives as long as the class. */
public class ProfileTest extends AppTest {

    @After
    public void noFacebookRun() {
        SimpleFacebook.setAccessToken(null);
        SimpleFacebook.setProfileId(null);
    }

    /** The own profile shows the user as the server knows them; its menu opens the editor. */
    @Test
    public void ownProfileOpensTheEditor() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ProfileActivity profile = startBeforeAnswer(ProfileActivity.class, new Intent());
        await("profile", () -> text(profile, R.id.textName).equals("Ana Lima"));
        assertEquals("ana@example.com", text(profile, R.id.textUserEmail));
        assertEquals("Backend developer", text(profile, R.id.textUserHeadline));
        assertNotNull(withText(profile.findViewById(R.id.layoutTags), "JAVA DEVELOPERS"));

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /** Linking Facebook stores the Facebook id and token, and the profile then shows it linked. */
    @Test
    public void linkFacebook() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        SimpleFacebook.setAccessToken("fb-token-ana");
        SimpleFacebook.setProfileId("100000000000001");
        ProfileActivity profile = startBeforeAnswer(ProfileActivity.class, new Intent());
        await("profile", () -> text(profile, R.id.textName).equals("Ana Lima"));
        click(profile, R.id.facebookProfile);
        await("linked", () -> profile.getString(R.string.toastAccountLinked).equals(toast()));
        await("shown linked", () -> text(profile, R.id.facebookID).equals(profile.getString(R.string.profileLinked)));
    }

    /** A Facebook account that belongs to someone else is refused. */
    @Test
    public void facebookOfAnotherPersonIsRefused() throws Exception {
        call("facebook.signIn&facebookToken=fb-token-carla", null);
        signIn("staff@example.com", "staff123", 1);
        SimpleFacebook.setAccessToken("fb-token-carla");
        SimpleFacebook.setProfileId("100000000000003");
        ProfileActivity profile = startBeforeAnswer(ProfileActivity.class, new Intent());
        await("profile", () -> text(profile, R.id.textName).equals("Bruno Costa"));
        click(profile, R.id.facebookProfile);
        await("refusal", () -> profile.getString(R.string.toastFacebookAlreadyLinked).equals(toast()));
    }

    /** LinkedIn cannot be reached here, so its link screen gives up and says so. */
    @Test
    public void linkLinkedInGivesUp() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ProfileActivity profile = startBeforeAnswer(ProfileActivity.class, new Intent());
        await("profile", () -> text(profile, R.id.textName).equals("Ana Lima"));
        click(profile, R.id.linkedinProfile);
        Activity link = follow(profile);
        assertEquals(LinkLinkedInActivity.class, link.getClass());
        await("closed", link::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(link).getResultCode());
        assertEquals(profile.getString(R.string.people_linkedin_unavailable), toast());
    }

    /** The editor offers the event's interests (asked for when none are stored) and saves them with the fields. */
    @Test
    public void editProfile() throws Exception {
        Person carla = signIn("carla@example.com", "carla123", 1);
        ProfileEditActivity edit = start(ProfileEditActivity.class, new Intent());
        await("event's tags", () -> withText(edit.findViewById(R.id.layoutTags), "JAVA DEVELOPERS") != null);
        assertEquals("Carla Souza", text(edit, R.id.editTextName));
        type(edit, R.id.editTextUserRole, "Engineer");
        type(edit, R.id.editTextUserCompany, "Initech");
        clickText(edit.findViewById(R.id.layoutTags), "JAVA DEVELOPERS");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        await("saved", () -> saved(carla).contains("\"Java developers\"") && saved(carla).contains("Engineer @ Initech"));

        ProfileActivity profile = startBeforeAnswer(ProfileActivity.class, new Intent());
        await("profile", () -> text(profile, R.id.textUserHeadline).equals("Engineer @ Initech"));
        assertNotNull(withText(profile.findViewById(R.id.layoutTags), "JAVA DEVELOPERS"));
        assertNotNull(withText(profile.findViewById(R.id.layoutTags), "UX RESEARCH"));
    }

    /** Names, roles and companies need three letters; nothing is saved until they have them. */
    @Test
    public void shortNameIsRefused() throws Exception {
        signIn("ana@example.com", "ana123", 1);
        ProfileEditActivity edit = start(ProfileEditActivity.class, new Intent());
        type(edit, R.id.editTextName, "Al");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertFalse(edit.isFinishing());
        assertNotNull(((EditText) edit.findViewById(R.id.editTextName)).getError());
    }

    /** The switch shows a visible profile checked; unchecking it hides the user in the event. */
    @Test
    public void hideProfile() throws Exception {
        signIn("staff@example.com", "staff123", 1);
        ProfileEditActivity edit = start(ProfileEditActivity.class, new Intent());
        SwitchCompat visible = (SwitchCompat) edit.findViewById(R.id.switchPrivate);
        await("privacy", () -> visible.getVisibility() == android.view.View.VISIBLE);
        assertTrue(visible.isChecked());
        visible.setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.action_save);

        ProfileEditActivity again = start(ProfileEditActivity.class, new Intent());
        SwitchCompat visibleAgain = (SwitchCompat) again.findViewById(R.id.switchPrivate);
        await("privacy", () -> visibleAgain.getVisibility() == android.view.View.VISIBLE);
        assertFalse(visibleAgain.isChecked());
    }

    /** What the backend holds for the user in event 1. */
    private static String saved(Person user) {
        try {
            return call("event.person.get&eventID=1&tokenID=" + user.getTokenID(), null).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the app's last toast (ToastHelper shows its own view). */
    private static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    private static String text(Activity a, int id) {
        TextView view = (TextView) a.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
