package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.stubserver.Store;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.SimpleFacebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The other ways in: one-time join, Facebook, LinkedIn, a QR code, and the device's push key. */
public class SignInWaysTest extends AppTest {

    private JsonObject company;

    @Before
    public void keepCompany() throws Exception {
        company = row("companies", "companyID", "1002").deepCopy();
    }

    @After
    public void restore() throws Exception {
        JsonObject now = row("companies", "companyID", "1002");
        for (String key : company.keySet())
            now.add(key, company.get(key));
        SimpleFacebook.setAccessToken(null);
        GoogleCloudMessaging.setRegistrationId(null);
    }

    /** A company with one-time login asks only for an e-mail, makes the account and goes home. */
    @Test
    public void oneTimeJoin() throws Exception {
        companyOffers("oneTimeLogin");
        Activity signIn = signInScreen();
        type(signIn, R.id.editName, "dora@example.com");
        click(signIn, R.id.buttonJoin);

        assertHome(signIn);
        Person user = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser();
        assertEquals("dora@example.com", user.getName());
        assertNotNull(row("people", "name", "dora@example.com"));
    }

    /** In e-mail mode, a name that is no address is refused before anything is sent. */
    @Test
    public void oneTimeJoinNeedsAnAddress() throws Exception {
        companyOffers("oneTimeLogin");
        Activity signIn = signInScreen();
        type(signIn, R.id.editName, "dora-at-example");
        click(signIn, R.id.buttonJoin);

        assertEquals("Please, use a valid email address!", toast());
        assertNull(row("people", "name", "dora-at-example"));
    }

    /** The Facebook button signs in with the token that Facebook hands the app. */
    @Test
    public void facebookSignIn() throws Exception {
        companyOffers("facebookLogin");
        SimpleFacebook.setAccessToken("fb-token-carla");
        Activity signIn = signInScreen();
        click(signIn, R.id.buttonFacebook);

        assertHome(signIn);
        assertEquals("carla@example.com", GlobalContents.getGlobalContents(signIn).getAuthenticatedUser().getEmail());
    }

    /** A token that the server does not know leaves the user on the sign-in screen. */
    @Test
    public void facebookTokenRejected() throws Exception {
        companyOffers("facebookLogin");
        SimpleFacebook.setAccessToken("fb-token-unknown");
        Activity signIn = signInScreen();
        click(signIn, R.id.buttonFacebook);

        waitFor("the answer", () -> signIn.getString(R.string.toastNetworkError).equals(toast()));
        assertFalse(signIn.isFinishing());
        assertNull(GlobalContents.getGlobalContents(signIn).getAuthenticatedUser());
    }

    /** LinkedIn cannot be reached; the user is told so and the sign-in screen closes. */
    @Test
    public void linkedInUnavailable() throws Exception {
        companyOffers("linkedInLogin");
        Activity signIn = signInScreen();
        click(signIn, R.id.buttonLinkedIn);

        Intent linkedIn = shadowOf(signIn).getNextStartedActivity();
        assertEquals(SignInWithLinkedInActivity.class.getName(), linkedIn.getComponent().getClassName());
        Activity oauth = start(SignInWithLinkedInActivity.class, linkedIn);
        waitFor("LinkedIn's answer", oauth::isFinishing);
        assertEquals(signIn.getString(R.string.signin_linkedin_unavailable), toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
    }

    /** A scanned sign-in code signs the person in and enters its event. */
    @Test
    public void qrCodeSignIn() throws Exception {
        Activity scanner = scanSignInCode("https://inevent.us/signin?ln=3&tk=" + token("carla@example.com") + "&eid=1");

        waitFor("enrolment", () -> shadowOf(scanner).peekNextStartedActivity() != null);
        Activity enrollment = follow(scanner);
        assertEquals(EventEnrollmentActivity.class, enrollment.getClass());
        assertEquals("carla@example.com", GlobalContents.getGlobalContents(scanner).getAuthenticatedUser().getEmail());
        Activity main = follow(enrollment);
        waitFor("the event", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(EventActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, GlobalContents.getGlobalContents(main).getCurrentEvent().getEventID());
    }

    /** A code with a token the server does not know goes back to sign in. */
    @Test
    public void qrCodeWithUnknownToken() throws Exception {
        Activity scanner = scanSignInCode("https://inevent.us/signin?ln=3&tk=forged&eid=1");

        waitFor("sign-in again", scanner::isFinishing);
        boolean signInAgain = false;
        for (Intent i; (i = shadowOf(scanner).getNextStartedActivity()) != null; )
            signInAgain |= i.getComponent().getClassName().equals(SignInActivity.class.getName());
        assertTrue(signInAgain);
        assertEquals(scanner.getString(R.string.invalid_qr_code), toast());
    }

    /** After a QR sign-in, a person who has not filled the event's form gets it first. */
    @Test
    public void enrollmentFormBeforeTheEvent() throws Exception {
        for (JsonObject ep : rows("eventPeople", "personID", "1"))
            ep.addProperty("filled", "0");
        Activity scanner = scanSignInCode("https://inevent.us/signin?ln=1&tk=" + token("ana@example.com") + "&eid=1");
        waitFor("enrolment", () -> shadowOf(scanner).peekNextStartedActivity() != null);
        Activity enrollment = follow(scanner);

        Intent form = shadowOf(enrollment).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("enrollment", false));
        shadowOf(enrollment).receiveResult(form, Activity.RESULT_OK, null);
        Intent main = shadowOf(enrollment).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("eventID", 0));
    }

    /** The device registers for push on the sign-in screen, and signing in binds its key. */
    @Test
    public void deviceBoundForPush() throws Exception {
        GoogleCloudMessaging.setRegistrationId("device-key-ana");
        Activity signIn = signInScreen();
        waitFor("push registration", () -> !ConfigureGcm.getInstance().getRegistrationId(signIn).isEmpty());
        type(signIn, R.id.editUsername, "ana@example.com");
        type(signIn, R.id.editPassword, "ana123");
        click(signIn, R.id.buttonNext);

        waitFor("device bound", () -> {
            try {
                return row("people", "personID", "1").toString().contains("device-key-ana");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private Activity signInScreen() {
        Activity main = start(MainActivity.class, new Intent());
        Activity[] signIn = new Activity[1];
        waitFor("sign-in screen", () -> (signIn[0] = next(main)) != null);
        assertEquals(SignInActivity.class, signIn[0].getClass());
        return signIn[0];
    }

    private static void assertHome(Activity signIn) {
        waitFor("home", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    private static void companyOffers(String signIn) throws Exception {
        row("companies", "companyID", "1002").addProperty(signIn, "1");
    }

    /** The QR button of the sign-in screen opens the scanner, which reads the code. */
    private Activity scanSignInCode(String code) throws Exception {
        companyOffers("qrCodeLogin");
        Activity signIn = signInScreen();
        click(signIn, R.id.buttonQrCode);
        assertTrue(signIn.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = follow(signIn);
        assertEquals(ScannerActivity.class, scanner.getClass());
        assertTrue(((ZBarScannerView) scanner.findViewById(R.id.zBarScannerView)).scan(code));
        return scanner;
    }

    private static Activity next(Activity a) {
        try {
            return follow(a);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /** A session token as the server hands it to whoever signs in with the password. */
    static String token(String username) throws Exception {
        Method signedIn = Class.forName("com.dalmeria.inevent.stubserver.PersonActions")
                .getDeclaredMethod("signedIn", Store.class, JsonObject.class);
        signedIn.setAccessible(true);
        return ((JsonObject) signedIn.invoke(null, server.store, row("people", "username", username))).get("tokenID").getAsString();
    }

    static JsonObject row(String table, String key, Object value) throws Exception {
        Method find = Store.class.getDeclaredMethod("find", String.class, String.class, Object.class);
        find.setAccessible(true);
        return (JsonObject) find.invoke(server.store, table, key, value);
    }

    @SuppressWarnings("unchecked")
    static List<JsonObject> rows(String table, String key, Object value) throws Exception {
        Method where = Store.class.getDeclaredMethod("where", String.class, String.class, Object.class);
        where.setAccessible(true);
        return (List<JsonObject>) where.invoke(server.store, table, key, value);
    }
}
