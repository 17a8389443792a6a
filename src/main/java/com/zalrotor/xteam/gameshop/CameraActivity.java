/*
 * Starts the device's camera app to write a photo into a file named here, then goes on to
 * LocationActivity or back to login, depending on the result. onCreate checks for the camera
 * permission and for an app that handles the capture intent. It builds the target file from the
 * PhotoContainer user and today's date, and records it in the shared PhotoContainer before
 * launching. onActivityResult reads that same file back.
 */
package com.zalrotor.xteam.gameshop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes the photo through the device's camera app, then goes on to LocationActivity.
 */
public class CameraActivity extends AppCompatActivity {
    private PhotoContainer pc;
    /**
     * This is static and read from a resource in onCreate, so it is set before onActivityResult
     * compares request codes.
     */
    private static int CAMERA_RESULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pc = PhotoContainer.getInstance();
        CAMERA_RESULT = getResources().getInteger(R.integer.camera_result);
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A missing permission or no camera app sends the user back to LoginActivity (CLEAR_TOP
        // with SINGLE_TOP reuses the one already in the stack) and stops here, before any file is
        // recorded.
        if (!RequestPermission.check(this, Manifest.permission.CAMERA) || it.resolveActivity(getPackageManager()) == null) {
            startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // Named and placed as LoginActivity.createImageFile does.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date());
        File storageDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else {
            storageDir = getFilesDir();
        }
        // For user "1" this gives "1_<yyyy-MM-dd>_photo-android.png", so a second photo on the
        // same day gets the same path.
        File photoFile = new File(storageDir, pc.getUser() + "_" + timeStamp + "_photo-android.png");
        pc.setPhoto(photoFile);
        pc.setPhotoURL(photoFile.getAbsolutePath());
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(it, CAMERA_RESULT);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_RESULT){
            if (resultCode == Activity.RESULT_OK){
                // The date is taken when the capture returns, not when the file was named.
                pc.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date()));
                startActivity(new Intent(this, LocationActivity.class));
            }
            else if (resultCode == Activity.RESULT_CANCELED){
                // User cancelled the image capture
                if(pc.getPhoto()!=null && pc.getPhoto().exists()) {
                    pc.getPhoto().delete();
                }
                startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Finishes for every result of this request; a code other than OK or CANCELED starts
            // nothing else.
            finish();
        }
    }
}
