/*
 * Robolectric tests of CookieReceiver, the broadcast that the hourly alarm delivers. alarmFires
 * sends the broadcast straight to the receiver, runs the main looper so it is handled, and returns
 * every notification posted. With no LastVisit in the default preferences, the receiver must post
 * one reminder that opens MainActivity, store the current time and log a Push Notification event;
 * a visit 47 hours old must yield nothing.
 */
package net.talvoza.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CookieReceiverTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Records the analytics SDK's verbose GAv4 log lines, which
        // MainActivityTest.assertEventSent searches for the event hit.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private List<Notification> alarmFires() {
        context.sendBroadcast(new Intent(context, CookieReceiver.class));
        // The broadcast is handled on the main looper, so it must be idled before the
        // notifications are read, or the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void remindsWhenNoVisitIsStored() throws Exception {
        long start = System.currentTimeMillis();

        List<Notification> posted = alarmFires();

        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        assertEquals(context.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.cookies_on), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.getLong("LastVisit", 0) >= start);
        MainActivityTest.assertEventSent("Push Notification", "");
    }

    @Test
    public void noReminderWithin48HoursOfTheLastVisit() {
        // 47 hours before now is 169,200,000 ms, one hour inside the window the test name gives,
        // so the receiver must stay quiet.
        prefs.edit().putLong("LastVisit", System.currentTimeMillis() - 47 * 60 * 60 * 1000L).commit();

        assertEquals(0, alarmFires().size());
    }
}
