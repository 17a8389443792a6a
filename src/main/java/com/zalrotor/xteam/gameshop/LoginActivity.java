/*
 * A login screen that checks the entered credentials against the server over HTTP. On success it
 * saves the credentials, records the returned user id and moves on to the photo step. onCreate
 * collects build and version details into the PhotoContainer, schedules a repeating broadcast to
 * NotificationReceiver, loads the preference keys and camera request code into static fields,
 * prefills saved credentials, and asks for camera and storage permission. On API 21 and above the
 * photo step opens CameraActivity. Below that it launches the system camera with a file from
 * createImageFile, and onActivityResult either continues to ProductsActivity or deletes the file
 * and returns here. The static fields must be set in onCreate before loginAction or
 * onActivityResult read them.
 */
package com.zalrotor.xteam.gameshop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private LoginActivity activity;
    private EditText userEdit, passEdit;
    /**
     * Preference keys and the preferences file name, read from resources in onCreate. They are
     * static, so all instances share them.
     */
    private static String USER,PASS,PREFERENCES_NAME;
    private static int CAMERA_RESULT;
    private SimpleArcDialog mDialog;
    private View loginFormView;
    private View progressView;
    private ImageView logoView;
    public PhotoContainer pc;
    /**
     * Absolute path of the file last built by createImageFile; it is copied to the container
     * before the camera starts.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getResources().getString(R.string.title_activity_login));
        activity = this;
        pc = PhotoContainer.getInstance();
        mDialog = new SimpleArcDialog(activity);
        ArcConfiguration config = new ArcConfiguration(activity);
        config.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        config.setText("Accesso in corso...");
        mDialog.setConfiguration(config);
        // Stays empty if the package lookup fails, so the container then receives an empty string.
        String details= "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionText = (TextView) findViewById(R.id.app_version);
            // The char 'v' joined with the String versionName concatenates as text. For example,
            // versionName 1.2 is shown as v1.2.
            versionText.setText('v'+pInfo.versionName);
            details = "VERSION.RELEASE : "+ android.os.Build.VERSION.RELEASE;
            details += "\nVERSION.INCREMENTAL : "+android.os.Build.VERSION.INCREMENTAL;
            details += "\nVERSION.SDK.NUMBER : "+android.os.Build.VERSION.SDK_INT;
            details += "\nAPP.VERSION.NAME : "+pInfo.versionName;
            details += "\nAPP.VERSION.CODE : "+pInfo.versionCode;
            details += "\nBOARD : "+android.os.Build.BOARD;
            details += "\nBOOTLOADER : "+android.os.Build.BOOTLOADER;
            details +="\nBRAND : "+ android.os.Build.BRAND;
            details += "\nDISPLAY : "+ android.os.Build.DISPLAY;
            details += "\nFINGERPRINT : "+ android.os.Build.FINGERPRINT;
            details += "\nHARDWARE : "+ android.os.Build.HARDWARE;
            details += "\nHOST : "+ android.os.Build.HOST;
            details += "\nID : "+ android.os.Build.ID;
            details += "\nMANUFACTURER : "+ android.os.Build.MANUFACTURER;
            details += "\nMODEL : "+ android.os.Build.MODEL;
            details += "\nPRODUCT : "+ android.os.Build.PRODUCT;
            details += "\nSERIAL : "+android.os.Build.SERIAL;
            details += "\nTAGS : "+ android.os.Build.TAGS;
            details += "\nTIME : "+android.os.Build.TIME;
            details += "\nTYPE : "+android.os.Build.TYPE;
            details += "\nUNKNOWN : unknown";
            details += "\nUSER : "+ android.os.Build.USER;
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("APP VERSION ERROR",e1.getLocalizedMessage());
        }
        pc.setDeviceInfo(details);
        // Runs on every creation of this screen; the alarm logic is explained at scheduleAlarm.
        scheduleAlarm();
        userEdit = (EditText) findViewById(R.id.user);
        userEdit.clearFocus();
        passEdit = (EditText) findViewById(R.id.password);
        passEdit.clearFocus();
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                loginAction();
            }
        });
        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAction(v);
            }
        });
        Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordAction(v);
            }
        });
        Button rulesbutton = (Button) findViewById(R.id.rules_button);
        rulesbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rulesAction(v);
            }
        });
        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        logoView = (ImageView) findViewById(R.id.logo);
        // The logo is set in code as well as in the layout resource.
        logoView.setImageResource(R.mipmap.esponi_e_vinci);
        USER = this.getResources().getString(R.string.user);
        PASS = this.getResources().getString(R.string.pass);
        PREFERENCES_NAME = this.getResources().getString(R.string.user_preferences);
        CAMERA_RESULT = getResources().getInteger(R.integer.camera_result);
        // Both saved values must be present for the fields to be prefilled; one alone is ignored.
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String prefUser = pref.getString(USER,null);
        String prefPass = pref.getString(PASS,null);
        if(prefUser!=null && prefPass!=null){
            userEdit.setText(prefUser);
            passEdit.setText(prefPass);
        }
        RequestPermission.request(activity, Manifest.permission.CAMERA,
                getResources().getInteger(R.integer.permission_request_camera),
                R.string.permission_message_camera, R.string.permission_title_camera);
        // Storage permission is requested only while external storage is mounted. createImageFile
        // makes the same check when it picks the public Pictures directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            RequestPermission.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getResources().getInteger(R.integer.permission_request_storage),
                    R.string.permission_message_storage, R.string.permission_title_storage);
        }
    }
    public void scheduleAlarm() {
        Intent i = new Intent(getApplicationContext(), NotificationReceiver.class);
        // The request code and FLAG_UPDATE_CURRENT mean a repeated call finds the same
        // PendingIntent and updates it instead of making a new one. Setting an alarm for an equal
        // PendingIntent replaces the earlier alarm, so repeated onCreate calls keep a single
        // schedule.
        PendingIntent pInt = PendingIntent.getBroadcast(this, 13579, i, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstMillis = System.currentTimeMillis();
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first broadcast is due immediately, then repeats roughly every fifteen minutes.
        // RTC_WAKEUP lets it wake the device.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, AlarmManager.INTERVAL_FIFTEEN_MINUTES , pInt);
    }
    private void rulesAction(View v) {
        Intent it = new Intent(v.getContext(), RulesActivity.class);
        startActivity(it);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Hides a progress dialog left open when the user came back before a login response
        // arrived.
        if(mDialog.isShowing())
            mDialog.hide();
        userEdit.setError(null);
        passEdit.setError(null);
    }
    @Override
    public void onPause(){
        super.onPause();
        if(mDialog.isShowing())
            mDialog.hide();
    }
    private boolean isUserValid(String cf) {
        return true;
    }
    private boolean isPasswordValid(String password) {
        // The only rule is a minimum length of 4 characters. For example, "abc" fails and "abcd"
        // passes.
        return password.length() >= 4;
    }
    public void loginAction() {
        Boolean fieldsAreOk = true;
        View focusView = null;
        // Reset errors.
        userEdit.setError(null);
        passEdit.setError(null);
        // Get Values
        final String user = userEdit.getText().toString();
        final String password = passEdit.getText().toString();
        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            passEdit.setError(getString(R.string.error_invalid_password));
            focusView = passEdit;
            fieldsAreOk = false;
        }
        // Check for a valid user name.
        if (TextUtils.isEmpty(user) || !isUserValid(user)) {
            userEdit.setError(getString(R.string.error_field_required));
            focusView = userEdit;
            fieldsAreOk = false;
        }
        if (!fieldsAreOk) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            CheckNetwork check = new CheckNetwork(this);
            if(check.isNetworkAvailable()) {
                mDialog.show();
                // Show a progress spinner, and kick off a background task to
                // perform the user login.
                AsyncHttpClient client = new AsyncHttpClient();
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("username", user);
                paramMap.put("password", password);
                RequestParams params = new RequestParams(paramMap);
                // Sends a GET to server_url + "utenti/login" with the username and password as
                // query parameters. The progress dialog stays up until one of the callbacks hides
                // it.
                client.get(getResources().getString(R.string.server_url)+"utenti/login", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                        try {
                            if (statusCode == 200 && responseBody != null) {
                                // "return" holds either one of two known error strings, compared
                                // against resources, or the numeric user id. getString also
                                // returns a number as text, so the id branch is reached once both
                                // comparisons fail.
                                String err = responseBody.getString("return");
                                if (err.compareTo(getResources().getString(R.string.missing_user))==0) {
                                    String msg = responseBody.getString("returnMsg");
                                    if (mDialog.isShowing())
                                        mDialog.hide();
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Utente non trovato")
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                } else if (err.compareTo(getResources().getString(R.string.photo_exist))==0){
                                    String msg = responseBody.getString("returnMsg");
                                    if (mDialog.isShowing())
                                        mDialog.hide();
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Foto già inviata")
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                } else {
                                    // getInt throws JSONException if "return" is neither a number
                                    // nor a numeric string. The catch below then reports it as a
                                    // server failure.
                                    int ID = responseBody.getInt("return");
                                    SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                                    editor.putString(USER, user);
                                    editor.putString(PASS, password);
                                    // apply writes in the background. The values saved here are
                                    // the ones prefilled by onCreate on a later launch.
                                    editor.apply();
                                    pc.setUser(String.valueOf(ID));
                                    if (mDialog.isShowing())
                                        mDialog.hide();
                                    // The dialog is dismissed rather than just hidden, because
                                    // this screen is being left for the photo step.
                                    mDialog.dismiss();
                                    // API 21 and above use CameraActivity; older versions use the
                                    // system camera intent and come back through onActivityResult.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        takePhoto();
                                    } else {
                                        takePhotoOld();
                                    }
                                }
                            } else {
                                // A status other than 200, or an empty body, is shown as an
                                // incorrect-entries error rather than a server failure.
                                if (mDialog.isShowing())
                                    mDialog.hide();
                                new AlertDialog.Builder(activity)
                                        .setTitle("Errore")
                                        .setMessage(getResources().getString(R.string.error_incorrect_entries))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        } catch (JSONException e) {
                            Log.e("JSON PARAMS", e.toString());
                            // A malformed response goes to the failure handler, so the dialog is
                            // hidden and the server-error alert is shown.
                            onFailure(statusCode, headers, e, (JSONObject) null);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable responseThrowable, JSONObject errorResponse) {
                        if (mDialog.isShowing())
                            mDialog.hide();
                        Log.e("ERROR: LOGIN", String.valueOf(statusCode), responseThrowable);
                        new AlertDialog.Builder(activity)
                                .setTitle("Errore")
                                .setMessage(getResources().getString(R.string.error_server_failure))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable responseThrowable) {
                        // A failure with a plain-text response is sent to the JSON failure
                        // handler, so every failure shows the same alert.
                        onFailure(statusCode, headers, responseThrowable, (JSONObject) null);
                    }
                });
            }
            else {
                // With no network the progress dialog was never shown, so only the alert appears.
                new AlertDialog.Builder(activity)
                        .setTitle("Connessione assente")
                        .setMessage(getResources().getString(R.string.error_connection))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }
    @TargetApi(21)
    private void takePhoto(){
        Intent cam = new Intent(this, CameraActivity.class);
        startActivity(cam);
    }
    private void takePhotoOld() {
        // If camera permission is missing or no app can handle the capture intent, nothing happens
        // and the user stays on this screen with no message.
        if (RequestPermission.check(activity, Manifest.permission.CAMERA)) {
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (it.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                }catch(IOException ex){
                    Log.e("createImageFile", ex.getLocalizedMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Path and file are stored in the container before launch. onActivityResult
                    // later deletes that file when the capture is cancelled.
                    pc.setPhotoURL(mCurrentPhotoPath);
                    pc.setPhoto(photoFile);
                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    // Without EXTRA_OUTPUT the image would not be written to photoFile. Handing
                    // the file over this way is what lets the container hold a usable photo after
                    // RESULT_OK.
                    startActivityForResult(it, CAMERA_RESULT);
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        if (requestCode == CAMERA_RESULT){
            if (resultCode == Activity.RESULT_OK){
                // The date is recorded only when the capture succeeds, formatted as
                // year-month-day.
                pc.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date()));
                intent = new Intent(activity, ProductsActivity.class);
                startActivity(intent);
            }
            else if (resultCode == Activity.RESULT_CANCELED){
                // User cancelled the image capture
                if(pc.getPhoto()!=null && pc.getPhoto().exists()) {
                    pc.getPhoto().delete();
                }
                intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings back the existing LoginActivity
                // instance and clears any activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date());
        // The name combines the user id set at login and the day. For example, user 42 gives
        // 42_<yyyy-MM-dd>_photo-android.png, so a second capture by the same user on the same day
        // reuses that path.
        String imageFileName = pc.getUser() + "_" + timeStamp +"_photo-android";
        File storageDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else {
            // When external storage is not mounted, the app's private files directory is used
            // instead.
            storageDir = getFilesDir();
        }
        // Only the File object is built here; the camera app creates the actual file when it saves
        // the capture.
        File image = new File(storageDir,imageFileName + ".png");
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.i("mCurrentPhotoPath",mCurrentPhotoPath);
        return image;
    }
    public void forgotPasswordAction(View v) {
        // Opens the password recovery screen, using the clicked view's context.
        Intent openPasswordForgotActivity = new Intent(v.getContext(), PasswordForgotActivity.class);
        startActivity(openPasswordForgotActivity);
    }

    public void registerAction(View v) {
        // Opens the registration screen, using the clicked view's context.
        Intent openRegistrationActivity = new Intent(v.getContext(), RegisterActivity.class);
        startActivity(openRegistrationActivity);
    }
}
