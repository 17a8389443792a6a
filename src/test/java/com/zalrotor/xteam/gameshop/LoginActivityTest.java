/*
 * Covers LoginActivity's start-up, its field checks, the rules screen, and the two ways a login
 * fails before any server answer is shown. The tests build the activity through Robolectric and
 * read its views, its AlarmManager and its dialogs. The server from ShopTest is running unless a
 * test stops it.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ShopTest {

    @Test
    public void startShowsVersionSavedCredentialsAndSetsAlarm() {
        // commit writes synchronously, so the preferences are in place before the activity reads
        // them in onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", 0).edit()
                .putString("user", "mario").putString("pass", "segreta").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals("mario", ((EditText) activity.findViewById(R.id.user)).getText().toString());
        assertEquals("segreta", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Only the interval of the next scheduled repeating alarm is checked, and it must be
        // fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, shadowOf(alarms).peekNextScheduledAlarm().interval);
    }

    @Test
    public void emptyUserAndShortPasswordAreRefusedOnTheFields() {
        // login does not wait, but the field checks run synchronously on the click, so the errors
        // are already set when it returns.
        LoginActivity activity = login("", "abc");
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.user)).getError());
        assertEquals(activity.getString(R.string.error_invalid_password), ((EditText) activity.findViewById(R.id.password)).getError());
        // the progress dialog opens only when the server is called
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rulesButtonOpensTheRules() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.rules_button).performClick();
        // RulesActivity is built from the intent that the rules button started, so the screen is
        // checked as it opens from login.
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, awaitStarted(login)).setup().get();
        assertEquals("Regolamento", ((Toolbar) rules.findViewById(R.id.toolbar)).getTitle());
        assertEquals("http://www.rules-site.example/regolamento", shadowOf((WebView) rules.findViewById(R.id.rules_web)).getLastLoadedUrl());
    }

    @Test
    public void noNetworkAndServerDownShowTheirDialogs() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, CheckNetwork reports false, so login shows its no-connection
        // dialog without calling the server. The previous info is kept so it can be restored
        // below.
        shadowOf(cm).setActiveNetworkInfo(null);
        login("mario", "segreta");
        assertEquals("Connessione assente", shadowOf(awaitDialog()).getTitle());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // With the server stopped, the request fails: the progress dialog opens first, then the
        // failure alert appears.
        server.stop();
        LoginActivity activity = login("mario", "segreta");
        assertNotNull(ShadowDialog.getLatestDialog());
        AlertDialog failure = awaitDialog();
        assertEquals(activity.getString(R.string.error_server_failure), shadowOf(failure).getMessage());
    }
}
