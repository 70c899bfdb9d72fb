package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {

    /** The launcher sends a newcomer to sign in; the right password signs in and goes home. */
    @Test
    public void signInWithPasswordOpensTheEvents() throws Exception {
        Activity main = start(MainActivity.class, new Intent());
        Activity[] signIn = new Activity[1];
        waitFor("sign-in screen", () -> (signIn[0] = nextOf(main)) != null);
        assertEquals(SignInActivity.class, signIn[0].getClass());

        type(signIn[0], R.id.editUsername, "ana@example.com");
        type(signIn[0], R.id.editPassword, "ana123");
        click(signIn[0], R.id.buttonNext);

        waitFor("signed-in user", () -> shadowOf(signIn[0]).peekNextStartedActivity() != null);
        Intent home = shadowOf(signIn[0]).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Person user = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser();
        assertNotNull(user);
        assertEquals("ana@example.com", user.getEmail());
    }

    /** A wrong password is refused (401): the field says so, nobody is signed in, nothing opens. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity signIn = start(SignInActivity.class, new Intent());
        type(signIn, R.id.editUsername, "ana@example.com");
        type(signIn, R.id.editPassword, "wrong");
        click(signIn, R.id.buttonNext);

        EditText password = (EditText) signIn.findViewById(R.id.editPassword);
        waitFor("refusal", () -> password.getError() != null);
        assertEquals(signIn.getString(R.string.passwordIncorrect), password.getError().toString());
        assertNull(GlobalContents.getGlobalContents(signIn).getAuthenticatedUser());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    static Activity nextOf(Activity a) {
        try {
            return follow(a);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
