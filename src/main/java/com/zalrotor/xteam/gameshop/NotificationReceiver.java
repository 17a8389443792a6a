/*
 * On each broadcast, starts NotificationService with startWakefulService, which holds a wake lock
 * until completeWakefulIntent is called for that intent.
 */
package com.zalrotor.xteam.gameshop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Woken by LoginActivity's alarm; keeps the device awake while NotificationService checks the
 * server.
 */
public class NotificationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, NotificationService.class));
    }
}
