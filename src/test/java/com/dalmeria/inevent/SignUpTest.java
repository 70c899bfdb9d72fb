package com.dalmeria.inevent;

import static com.dalmeria.inevent.SessionTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SignUpFormFragment;

import org.junit.Test;

public class SignUpTest extends AppTest {

    /** "sign up" on the sign-in screen makes an account, signs it in and goes home. */
    @Test
    public void signUpOpensTheEvents() throws Exception {
        Activity signIn = signUp("Dora", "dora@example.com", "dora123");
        waitFor("signed-up user", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        Person user = GlobalContents.getGlobalContents(signIn).getAuthenticatedUser();
        assertEquals("dora@example.com", user.getEmail());
        assertEquals("Dora", user.getName());
    }

    /** A username that is taken (406) is refused and offers password recovery. */
    @Test
    public void takenUsernameIsRefused() throws Exception {
        Activity signIn = signUp("Ana", "ana@example.com", "other1");
        waitFor("refusal", () -> shows(signIn, R.string.toastUsernameAlreadyExists));
        assertNull(GlobalContents.getGlobalContents(signIn).getAuthenticatedUser());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    /** From the start to the sign-in screen, its "sign up" button, and the filled form sent. */
    private static Activity signUp(String name, String username, String password) throws Exception {
        Activity main = start(MainActivity.class, new Intent());
        Activity[] signIn = new Activity[1];
        waitFor("sign-in screen", () -> (signIn[0] = SignInTest.nextOf(main)) != null);
        click(signIn[0], R.id.buttonSignUp);
        View form = ((FragmentActivity) signIn[0]).getSupportFragmentManager().findFragmentByTag(SignUpFormFragment.TAG).getView();
        ((TextView) form.findViewById(R.id.editName)).setText(name);
        ((TextView) form.findViewById(R.id.editUsername)).setText(username);
        ((TextView) form.findViewById(R.id.editPassword)).setText(password);
        form.findViewById(R.id.buttonNext).performClick();
        return signIn[0];
    }
}
