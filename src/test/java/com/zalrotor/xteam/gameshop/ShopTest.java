/*
 * Base for the tests. Before each test it grants the permissions the activities ask for, writes
 * the server's product and notification files into a new temporary folder and starts ShopServer on
 * it; after each test it stops the server. Its static helpers drive the screens and wait for
 * asynchronous HTTP replies by polling while idling the main looper.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ShopServer;

/** Starts the backend stand-in at server_url's port, with its data files in a fresh folder. */
abstract class ShopTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ShopServer server;

    @Before
    public void startServer() throws Exception {
        // granted, so that no permission request comes before the activities that the tests await
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Three products, A, B and C, and two messages with "Secondo" the newest; ProductsTest and
        // NotificationTest rely on these.
        Files.writeString(new File(folder.getRoot(), "prodotti.txt").toPath(), "A\nB\nC\n");
        Files.writeString(new File(folder.getRoot(), "notifiche.txt").toPath(), "Primo\nSecondo\n");
        server = new ShopServer(8080, folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the HTTP threads answer and the main looper run their callbacks, for 20 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 800 rounds of 25 ms give the 20 s limit. Each round idles the main looper so that
        // callbacks posted by HTTP threads run. The final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the latest dialog makes the next awaitDialog wait for a new one instead of
        // returning this one again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so a second awaitStarted on the same activity
        // waits for a later start.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static AlertDialog register(String user, String password) throws InterruptedException {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.user, user);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.register_button).performClick();
        // Waits for the reply dialog, so the registration has been answered when this returns.
        return awaitDialog();
    }

    /**
     * Returns right after the click without waiting; callers use awaitStarted or awaitDialog to
     * get the outcome.
     */
    static LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.user, user);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }
}
