/*
 * Runs MyService under Robolectric with settings read from system properties. It stores six timer
 * counts in the "TimeToNotify" preferences, starts the service, and then moves the main looper
 * forward one second at a time. After each second it prints every newly posted notification and
 * the moment the service stops itself. MyServiceTest reuses the static helpers, so the values must
 * be committed before the service is built, since a new service takes its counts from these
 * preferences.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

// The start: does the game's part under Robolectric, as in the README:
// mvn -q test -Dtest=Example -Dtimers=2500,1,3,4,5,6 -Dseconds=10 [-DstopAt=K]
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Order matters: start writes values[i] under KEYS[i], and both the final printout and
     * MyServiceTest's stored() read the counts back in this same order.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

    static SharedPreferences timers() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    }

    // Stores the six timers and starts MyService as Android would.
    static MyService start(int... values) {
        SharedPreferences.Editor editor = timers().edit();
        // values needs at least six entries or this throws ArrayIndexOutOfBoundsException; any
        // extra entries are ignored.
        for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], values[i]);
        // commit writes synchronously, so the counts are in place before the service is created on
        // the next line.
        editor.commit();
        // Calling create() and then startCommand(0, 1) follows the system's onCreate then
        // onStartCommand sequence; get() returns the live service instance.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    // Runs the main looper for the given seconds, as the service's ticks come due.
    static void seconds(int count) {
        // idleFor advances the paused main looper's clock and runs every message due in that span,
        // so each one-second call lets exactly one one-second tick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count));
    }

    static ShadowNotificationManager notifications(MyService service) {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void run() {
        // With no property set, the defaults 2500,1,3,4,5,6 apply; trim lets values have spaces
        // after the commas, and a non-number throws NumberFormatException.
        MyService service = start(Arrays.stream(System.getProperty("timers", "2500,1,3,4,5,6").split(","))
                .mapToInt(value -> Integer.parseInt(value.trim())).toArray());
        // The default 0 never matches, because the loop starts at second 1.
        int stopAt = Integer.getInteger("stopAt", 0);
        ShadowNotificationManager manager = notifications(service);
        // The manager keeps returning the latest notification for an id, so only those added here
        // for the first time get printed.
        Set<Notification> shown = new HashSet<>();
        boolean stopped = false;
        for (int second = 1; second <= Integer.getInteger("seconds", 10); second++) {
            // The flag is set before this second's tick, so that tick already sees it.
            if (second == stopAt) MyService.StopService = true;
            seconds(1);
            for (int id = 1; id <= 6; id++) {
                Notification notification = manager.getNotification(id);
                if (notification == null || !shown.add(notification)) continue;
                System.out.printf("second %d: notification %d \"%s\" \"%s\" icon %s, tap opens %s%n", second, id,
                        notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                        notification.extras.getCharSequence(Notification.EXTRA_TEXT),
                        service.getResources().getResourceEntryName(notification.icon),
                        shadowOf(notification.contentIntent).getSavedIntent().getComponent().flattenToShortString());
            }
            // The assignment inside the condition latches stopped, so the message prints only on
            // the first second the service reports stopSelf.
            if (!stopped && (stopped = shadowOf(service).isStoppedBySelf())) {
                System.out.printf("second %d: service stopped itself%n", second);
            }
        }
        // These are the final counts; once the service has stopped itself they no longer change.
        for (String key : KEYS) System.out.println(key + " = " + timers().getInt(key, 0));
    }
}
