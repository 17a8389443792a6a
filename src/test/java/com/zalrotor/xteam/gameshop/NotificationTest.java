/*
 * Follows one alarm from LoginActivity through the service it starts to the notification that
 * service posts. It checks that a message is posted only when it is newer than the last one
 * posted. The service is built and its onHandleIntent is called directly with the started intent,
 * so each call acts as one alarm firing.
 */
package com.zalrotor.xteam.gameshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends ShopTest {

    @Test
    public void alarmPostsEachNewestMessageOnce() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) login.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent delivers its broadcast; idling the looper lets the
        // receiver run and start the service.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(login.getApplication()).getNextStartedService();
        NotificationService service = Robolectric.buildIntentService(NotificationService.class, started).create().get();
        service.onHandleIntent(started);
        NotificationManager manager = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID);
        // notifiche.txt holds "Primo" and "Secondo", and only the last line is posted.
        assertEquals("Secondo", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the posted notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        service.onHandleIntent(started);
        // After cancelAll, the same newest line is not posted again, so the manager stays empty.
        assertEquals(0, shadowOf(manager).size());

        // Adding a third line makes "Terzo" the newest, so the next run posts it under the same
        // id.
        Files.writeString(new File(folder.getRoot(), "notifiche.txt").toPath(), "Primo\nSecondo\nTerzo\n");
        service.onHandleIntent(started);
        assertEquals("Terzo", shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
