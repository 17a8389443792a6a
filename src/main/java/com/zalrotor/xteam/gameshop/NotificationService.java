/*
 * Polls the server for notification messages and posts the newest unseen one as a system
 * notification. The request is a blocking GET on the service's worker thread, so the response
 * handler finishes before the wakeful intent is released at the end of onHandleIntent. The server
 * replies with a JSON object keyed by index strings "0", "1" and so on. The highest index already
 * shown is kept in private shared preferences. Only the key equal to the object's size minus one
 * is ever displayed, and tapping the notification opens LoginActivity.
 */
package com.zalrotor.xteam.gameshop;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends IntentService {
    /**
     * Fixed id, so each newly posted notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 8891;
    private Context context=this;
    /**
     * Both names are filled from string resources at the start of every onHandleIntent call. They
     * name the preferences file and the key that holds the last shown index.
     */
    public static String PREFERENCES_NAME;
    public static String NOTIFICHE;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PREFERENCES_NAME=getResources().getString(R.string.user_preferences);
        NOTIFICHE=getResources().getString(R.string.notificaions);
        Log.i("NotificationService", "start");
        // SyncHttpClient blocks this worker thread until a callback has run, which is why
        // completeWakefulIntent below comes after the response is handled.
        SyncHttpClient client= new SyncHttpClient();
        client.get(getResources().getString(R.string.server_url)+"notifiche/getNotifications", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("NOTIFICHE: RESPONSE",response.toString());
                int notificationsOnServer= response.length();
                if(notificationsOnServer>0){
                    int lastNotificationPrinted= -1;
                    // Assumes the keys run without gaps from "0", so the newest is size minus one:
                    // a 3-entry response gives key 2.
                    int lastNotificationKey = notificationsOnServer-1;
                    SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    // The stored value replaces -1 only when it is above it. With nothing stored,
                    // both sides are -1 and every entry counts as new.
                    if(pref.getInt(NOTIFICHE, -1)>lastNotificationPrinted){
                        lastNotificationPrinted= pref.getInt(NOTIFICHE, -1);
                    }
                    // Example: with stored 1 and key 2, entry "2" is shown and 2 is stored; with
                    // stored 2, nothing happens. With stored 0 and key 2, entry "1" is skipped and
                    // only "2" is shown.
                    if(lastNotificationPrinted >= lastNotificationKey){
                        Log.i("NOTIFICHE","nessuna nuova notifica");
                    }
                    else {
                        try {
                            // A missing key throws JSONException before the preference is written,
                            // so the stored index stays as it was for the next run.
                            String message= response.getString(Integer.toString(lastNotificationKey));
                            pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor =pref.edit();
                            editor.putInt(NOTIFICHE, lastNotificationKey);
                            editor.apply();
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            // Request code 0 with no flags; the intent only launches
                            // LoginActivity.
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class), 0);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                    .setTicker("Notiifca da GameShop!")
                                    .setSmallIcon(getNotificationIcon())
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icona))
                                    .setContentTitle("GameShop")
                                    .setContentText(message);

                            notificationBuilder.setContentIntent(contentIntent);
                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        }catch(JSONException e){
                            Log.e("NOTIFICHE", "unexpected json exception", e);
                        }
                    }
                }
            }
            private int getNotificationIcon() {
                boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                return useWhiteIcon ? R.mipmap.icona : R.mipmap.icona;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.e("NOTIFICHE", errorResponse.toString());
            }
        });
        // Releases the wake lock held for this intent by the WakefulBroadcastReceiver that started
        // it. This runs after the synchronous request has finished, whether it succeeded or
        // failed.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
