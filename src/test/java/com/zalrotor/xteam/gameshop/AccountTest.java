/*
 * Drives the account screens end to end against the ShopServer started by ShopTest. It checks the
 * dialog each server reply produces and what a successful login leaves behind. Each test starts
 * with an empty server folder, so a user name is free until the test registers it; duplicate names
 * and wrong credentials are checked against that first registration.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in and the forgotten password, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ShopTest {

    @Test
    public void registeredUserLogsInAndReachesTheCamera() throws Exception {
        // register returns the reply dialog, so its title is the server's returnTitle for a new
        // user.
        assertEquals("Registrazione completata", shadowOf(register("luca", "segreta")).getTitle());
        LoginActivity login = login("luca", "segreta");
        assertEquals(CameraActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        // A successful login stores both credentials in the user_preferences file, which
        // LoginActivity reads back when it starts.
        SharedPreferences pref = login.getSharedPreferences("user_preferences", 0);
        assertEquals("luca", pref.getString("user", null));
        assertEquals("segreta", pref.getString("pass", null));
        // The first registered user gets id "1", and PhotoContainer keeps that id as the user, not
        // the typed name.
        assertEquals("1", PhotoContainer.getInstance().getUser());
    }

    @Test
    public void takenNameWrongPasswordAndUnknownUserAreRefused() throws Exception {
        register("luca", "segreta");
        assertEquals("Nome utente già in uso", shadowOf(register("luca", "altra")).getMessage());
        // A wrong password and an unknown user give different dialogs; the test checks the title
        // of one and the message of the other.
        login("luca", "sbagliata");
        assertEquals("Utente non trovato", shadowOf(awaitDialog()).getTitle());
        login("nessuno", "segreta");
        assertEquals("Utente o password errati", shadowOf(awaitDialog()).getMessage());
    }

    @Test
    public void shortPasswordIsRefusedBeforeRegistering() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.user, "luca");
        type(activity, R.id.password, "abc");
        activity.findViewById(R.id.register_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_password), ((EditText) activity.findViewById(R.id.password)).getError());
        // Runs pending main-thread work, so a reply dialog would be visible if a request had gone
        // out; none is expected, because "abc" fails the length check before send.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forgottenPasswordOfKnownAndUnknownUser() throws Exception {
        register("luca", "segreta");
        PasswordForgotActivity activity = Robolectric.buildActivity(PasswordForgotActivity.class).setup().get();
        type(activity, R.id.user, "luca");
        activity.findViewById(R.id.forgot_password_button).performClick();
        assertEquals("Promemoria inviato", shadowOf(awaitDialog()).getTitle());
        // The same activity is reused with new text; awaitDialog reset the previous dialog, so
        // this waits for the new reply.
        type(activity, R.id.user, "nessuno");
        activity.findViewById(R.id.forgot_password_button).performClick();
        assertEquals("Utente non trovato", shadowOf(awaitDialog()).getTitle());
    }
}
