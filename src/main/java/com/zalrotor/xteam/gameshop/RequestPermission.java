/*
 * Static helpers for Android runtime permissions. check reports whether a permission is granted.
 * request asks for the permission only when it is not granted, first showing an explanation dialog
 * when the platform says a rationale is due. The result of a request is delivered to the
 * activity's onRequestPermissionsResult under the given request code.
 */
package com.zalrotor.xteam.gameshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class RequestPermission {

    /**
     * msg and title are string resource ids. When the permission is already granted, nothing
     * happens.
     */
    public static void request(final Activity activity, final String permission, final int request, int msg, int title){
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(title))
                    .setMessage(activity.getResources().getString(msg))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                // The system prompt is raised only after the user taps OK on the
                                // explanation.
                                ActivityCompat.requestPermissions(activity,
                                        new String[] {permission},
                                        request);
                            }
                    }).show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[] {permission},
                        request);
            }
        }
    }

    public static boolean check(final Activity activity, final String permission){
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


}
