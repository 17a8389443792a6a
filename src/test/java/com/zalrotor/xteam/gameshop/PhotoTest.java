/*
 * Runs the photo flow from login through CameraActivity and LocationActivity to the products
 * screen. The camera app, the media store provider, the location fixes and the geocoder answers
 * are all supplied by the test. takePhoto registers and logs in, lets CameraActivity send its
 * capture intent, writes bytes into the target file and delivers a result. locate then opens
 * LocationActivity and feeds it a fix. Assertions read the shared PhotoContainer singleton, which
 * both activities fill in along the way.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The device's camera app and location fix are played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.AddressGeocoder.class)
public class PhotoTest extends ShopTest {
    /**
     * This is the same singleton instance the activities write to. It is not reset between tests,
     * so each test sets what it later reads.
     */
    private PhotoContainer pc = PhotoContainer.getInstance();

    /** The Geocoder is made inside LocationActivity, so the address it finds is set here. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Static so a test can set it before LocationActivity builds its own Geocoder. cameraApp
         * resets it to empty before each test, so an address shows only when a test asks for one.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so LocationActivity goes on to query it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** The device's media store: the photo file, scanned when it is handed to the camera, gets this address. */
    static final Uri MEDIA_ITEM = Uri.parse("content://media/external/images/media/1");

    /**
     * call always answers with MEDIA_ITEM under EXTRA_STREAM, and every other operation returns
     * null or zero.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MEDIA_ITEM);
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void cameraApp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera activity with an ACTION_IMAGE_CAPTURE filter and the default category lets
        // resolveActivity find an app, so CameraActivity does not fall back to login.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        AddressGeocoder.addresses = Collections.emptyList();
    }

    /** Starts CameraActivity as LoginActivity does, and answers the capture with resultCode. */
    private CameraActivity takePhoto(int resultCode) throws Exception {
        // Each test starts with an empty server folder, so this registration gets user id "1",
        // which then names the photo file.
        register("luca", "segreta");
        Intent cameraIntent = awaitStarted(login("luca", "segreta"));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).peekNextStartedActivityForResult();
        assertEquals(MEDIA_ITEM, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = pc.getPhoto();
        assertEquals("1_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date()) + "_photo-android.png", photo.getName());
        // Writes three bytes into the target file before the result arrives, so the file exists
        // for the OK path and a cancel has something to delete.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Delivers resultCode to CameraActivity.onActivityResult for the same capture request.
        shadowOf(camera).receiveResult(capture.intent, resultCode, null);
        return camera;
    }

    private ActivityController<LocationActivity> locate(CameraActivity camera) throws Exception {
        Intent next = awaitStarted(camera);
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, next).setup();
        // Gives LocationActivity its first fix, at latitude 45.5 and longitude 9.2.
        fix(controller.get(), 45.5);
        return controller;
    }

    private static void fix(LocationActivity activity, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.2);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to every provider, so it reaches LocationActivity whichever provider it
        // listens to; idling the main looper then runs its listener.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).simulateLocation(provider, fix);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void photoThenAddressThenProducts() throws Exception {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Via Roma 1");
        address.setAddressLine(1, "Milano");
        // With one two-line address, LocationActivity joins the lines with the line separator, as
        // asserted below.
        AddressGeocoder.addresses = Collections.singletonList(address);
        LocationActivity location = locate(takePhoto(Activity.RESULT_OK)).get();
        String shown = ((TextView) location.findViewById(R.id.locationText)).getText().toString();
        assertEquals("Via Roma 1" + System.lineSeparator() + "Milano", shown);
        location.findViewById(R.id.continueButton).performClick();
        assertEquals(ProductsActivity.class.getName(), awaitStarted(location).getComponent().getClassName());
        // Continue stores the shown text as the position before opening ProductsActivity.
        assertEquals(shown, pc.getPosition());
        assertTrue(pc.getPhoto().exists());
        assertEquals(pc.getPhoto().getAbsolutePath(), pc.getPhotoURL());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date()), pc.getDate());
    }

    @Test
    public void withoutAddressTheCoordinatesShowAndRefreshPauseAndBackWork() throws Exception {
        ActivityController<LocationActivity> controller = locate(takePhoto(Activity.RESULT_OK));
        LocationActivity location = controller.get();
        TextView text = (TextView) location.findViewById(R.id.locationText);
        // With no address, the text falls back to the coordinates in this format.
        assertEquals("Latitudine: 45.5 - Longitudine: 9.2", text.getText().toString());
        location.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_refresh));
        fix(location, 46.0);
        assertEquals("Latitudine: 46.0 - Longitudine: 9.2", text.getText().toString());
        // a refresh replaces the updates, a pause stops them and the return starts them again
        LocationManager manager = (LocationManager) location.getSystemService(Context.LOCATION_SERVICE);
        // After a refresh exactly one listener remains, so the refresh replaces the update request
        // instead of adding a second one.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        controller.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        fix(location, 47.0);
        assertEquals("Latitudine: 47.0 - Longitudine: 9.2", text.getText().toString());
        // Back goes to login, not to CameraActivity, which has already finished.
        location.onBackPressed();
        assertEquals(LoginActivity.class.getName(), awaitStarted(location).getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionLoginReturns() {
        // ShopTest grants the camera permission before this method runs, so it is withdrawn here.
        // The activity is built without an intent because it leaves in onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPhotoIsDeletedAndLoginReturns() throws Exception {
        CameraActivity camera = takePhoto(Activity.RESULT_CANCELED);
        // The three bytes written in takePhoto were removed by the cancel.
        assertFalse(pc.getPhoto().exists());
        assertEquals(LoginActivity.class.getName(), awaitStarted(camera).getComponent().getClassName());
    }
}
