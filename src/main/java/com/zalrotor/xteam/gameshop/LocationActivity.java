/*
 * Gets the device's current position, shows it either as a reverse-geocoded address or as raw
 * coordinates, and hands that text to the PhotoContainer before opening ProductsActivity. onCreate
 * wires the views and asks for coarse and fine location permission. Each onResume clears the
 * stored text, replaces the listener and subscribes it to a provider, and onPause unsubscribes it.
 * The inner listener writes locationFormatted and enables the continue button. continueAction
 * sends that text as it stands at the moment of the click. The refresh menu item reruns onResume
 * to start a new fix.
 */
package com.zalrotor.xteam.gameshop;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends AppCompatActivity {
    /**
     * Reference to this activity, so the anonymous click handler and the helper calls can pass it
     * as the context.
     */
    private LocationActivity activity;
    private GSLocationListener locationListener;
    private LocationManager locationManager;
    private PhotoContainer pc;
    private TextView locationText;
    private Button continueButton;
    private String provider;
    private View progressView;
    /**
     * Built from the progress view and the location view; it gets true while waiting for a fix and
     * false once one arrives.
     */
    private ProgressShow pv;
    private View locationView;
    /**
     * Reset to empty on every onResume and overwritten by the listener on every fix received.
     */
    private String locationFormatted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        activity = this;
        pc = PhotoContainer.getInstance();
        locationText = (TextView) findViewById(R.id.locationText);
        continueButton = (Button) findViewById(R.id.continueButton);
        // Stays disabled until the listener receives a first location, so the click handler has
        // text to send.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                continueAction();
            }
        });
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        progressView = findViewById(R.id.location_progress);
        locationView = findViewById(R.id.location_view);
        pv = new ProgressShow(activity,progressView,locationView);
        RequestPermission.request(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                getResources().getInteger(R.integer.permission_request_gps),
                R.string.permission_message_gps, R.string.permission_title_gps);
        // The fine permission uses the coarse request code plus one, so the two requests report
        // back under different codes.
        RequestPermission.request(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                getResources().getInteger(R.integer.permission_request_gps)+1,
                R.string.permission_message_gps, R.string.permission_title_gps);
    }
    @Override
    protected void onResume() {
        super.onResume();
        locationFormatted="";
        pv.show(true);
        // Removing the previous listener first keeps a refresh from leaving two listeners
        // subscribed. On the first resume the field is still null and nothing is removed.
        if(locationListener!=null)
            locationManager.removeUpdates(locationListener);
        locationListener = new GSLocationListener();
        // With neither permission granted, no updates are requested. The progress stays shown, and
        // on a first visit the button stays disabled.
        if(getBaseContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                getBaseContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_MEDIUM);
            crit.setAltitudeRequired(false);
            crit.setBearingRequired(false);
            crit.setSpeedRequired(false);
            crit.setCostAllowed(true);
            crit.setPowerRequirement(Criteria.POWER_HIGH);
            // Passing true means only a provider that is currently enabled and matches the
            // criteria is returned. The result is null when there is none.
            String prov = locationManager.getBestProvider(crit, true);
            if(prov!=null){
                // A minimum time of 0 and a minimum distance of 0 ask for every update the
                // provider sends. Each update reruns the geocoding in onLocationChanged.
                locationManager.requestLocationUpdates(prov, 0, 0, locationListener);
            }
            else {
                // Fallback when no provider matched: GPS if it is switched on, otherwise the
                // network provider, which is used even if it is disabled.
                if(getGpsStatus()){
                    provider = LocationManager.GPS_PROVIDER;
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while the screen is hidden; onResume subscribes a fresh listener.
        locationManager.removeUpdates(locationListener);
    }
    @Override
    public void onBackPressed() {
        // Back starts LoginActivity instead of simply finishing this screen.
        Intent setIntent = new Intent(activity, LoginActivity.class);
        startActivity(setIntent);
    }
    private void continueAction() {
        if (continueButton.isEnabled()) {
            pc.setPosition(locationFormatted);
            Intent products = new Intent(activity, ProductsActivity.class);
            startActivity(products);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        if (item.getItemId() == R.id.item_menu_refresh) {
            result = true;
            // Reuses onResume to clear the text, show progress and resubscribe for a new fix.
            onResume();
        } else {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    private Boolean getGpsStatus() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    private class GSLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            locationText.setText("");
            // Uses Locale.ITALY, so address lines come back formatted for that locale.
            Geocoder gcd = new Geocoder(LocationActivity.this, Locale.ITALY);
            List<Address> addresses = null;
            try {
                // If no geocoder backend is present, addresses stays null and the coordinate
                // branch below is used. An IOException is only logged and leads to the same
                // branch.
                if( Geocoder.isPresent()) {
                    addresses = gcd.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            pv.show(false);
            if((addresses != null) && ( addresses.size() != 0)){
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                // getMaxAddressLineIndex() is the index of the last line, so it is included
                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    addressFragments.add(address.getAddressLine(i));
                // Joins the address lines with the platform line separator. For example, lines A
                // and B become A, a newline, then B.
                locationFormatted = TextUtils.join(System.getProperty("line.separator"), addressFragments);
                locationText.setText(locationFormatted);
                continueButton.setEnabled(true);
            } else {
                // Fallback text that shows the latitude and longitude labelled in Italian. It
                // still enables the button, so the user can continue without an address.
                locationFormatted = "Latitudine: "+location.getLatitude()+
                        " - Longitudine: "+location.getLongitude();
                locationText.setText(locationFormatted);
                continueButton.setEnabled(true);
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
