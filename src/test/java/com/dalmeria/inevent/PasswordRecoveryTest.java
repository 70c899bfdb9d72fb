package com.dalmeria.inevent;

import static com.dalmeria.inevent.SignInWaysTest.row;
import static com.dalmeria.inevent.SignInWaysTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.fragment.ForgotPasswordFormFragment;
import com.google.gson.JsonObject;

import org.junit.Test;

/** A forgotten password: the recovery e-mail is asked for, and its link sets a new password. */
public class PasswordRecoveryTest extends AppTest {

    /** A wrong password offers recovery; the e-mailed token sets a new password once. */
    @Test
    public void recoverAfterAWrongPassword() throws Exception {
        Activity signIn = signInScreen();
        type(signIn, R.id.editUsername, "ana@example.com");
        type(signIn, R.id.editPassword, "wrong1");
        click(signIn, R.id.buttonNext);
        waitFor("recovery offer", () -> signIn.findViewById(R.id.snackbar_action) != null);
        click(signIn, R.id.snackbar_action);

        waitFor("recovery form", () -> form(signIn) != null);
        assertEquals("ana@example.com", ((TextView) form(signIn).findViewById(R.id.editEmail)).getText().toString());
        form(signIn).findViewById(R.id.buttonNext).performClick();
        waitFor("recovery sent", () -> signIn.getString(R.string.toastForgotPasswordOk).equals(toast()));
        JsonObject recovery = row("recoveries", "personID", "1");
        assertNotNull(recovery);

        Intent link = new Intent(signIn, RecoveryPasswordFormActivity.class).putExtra("TOKEN_ID_EXTRA", recovery.get("tokenID").getAsString());
        Activity reset = start(RecoveryPasswordFormActivity.class, link);
        type(reset, R.id.editNewPassword, "ana456");
        click(reset, R.id.buttonNext);
        waitFor("password changed", reset::isFinishing);
        assertEquals("ana456", row("people", "personID", "1").get("password").getAsString());

        Activity again = start(RecoveryPasswordFormActivity.class, link);
        type(again, R.id.editNewPassword, "ana789");
        click(again, R.id.buttonNext);
        waitFor("link refused", () -> again.getString(R.string.link_already_used).equals(toast()));
        assertEquals("ana456", row("people", "personID", "1").get("password").getAsString());
    }

    /** The "forgot" link opens an empty form; an unknown address is told so. */
    @Test
    public void forgotLinkWithUnknownAddress() throws Exception {
        Activity signIn = signInScreen();
        View forgot = signIn.findViewById(R.id.buttonForgotPassword);
        long now = SystemClock.uptimeMillis();
        forgot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        View form = form(signIn);
        assertEquals("", ((TextView) form.findViewById(R.id.editEmail)).getText().toString());
        ((TextView) form.findViewById(R.id.editEmail)).setText("nobody@example.com");
        form.findViewById(R.id.buttonNext).performClick();
        waitFor("answer", () -> signIn.getString(R.string.toastEmailNotFound).equals(toast()));
    }

    private static View form(Activity signIn) {
        android.support.v4.app.Fragment f = ((FragmentActivity) signIn).getSupportFragmentManager().findFragmentByTag(ForgotPasswordFormFragment.TAG);
        return f == null ? null : f.getView();
    }

    private static Activity signInScreen() {
        Activity main = start(MainActivity.class, new Intent());
        Activity[] signIn = new Activity[1];
        waitFor("sign-in screen", () -> {
            try {
                return (signIn[0] = follow(main)) != null;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        return signIn[0];
    }
}
