/*
 * Checks MyService only through what it leaves behind: the stored counts and the shadow
 * notification manager. The tests cover the per-second countdown, one notification per timer when
 * its count reaches zero, self-stopping, the static StopService flag, and resuming from stored
 * counts. Every test seeds values with Example.start and advances time only with Example.seconds,
 * so time moves in whole one-second ticks.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melviren.fuelPushManager.Example.notifications;
import static com.melviren.fuelPushManager.Example.seconds;

import android.app.Notification;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Reads the counts back in KEYS order, with 0 for a key that is absent.
     */
    private static int[] stored() {
        return Arrays.stream(Example.KEYS).mapToInt(key -> Example.timers().getInt(key, 0)).toArray();
    }

    @Test
    public void countdownWritesEveryTimerBackEachSecond() {
        Example.start(10000, 10, 20, 30, 40, 50);
        seconds(1);
        // After one tick TimeInMilis drops by 1000 (10000 to 9000) while the other five drop by 1
        // (10 to 9, 20 to 19).
        assertArrayEquals(new int[] {9000, 9, 19, 29, 39, 49}, stored());
        seconds(1);
        assertArrayEquals(new int[] {8000, 8, 18, 28, 38, 48}, stored());
    }

    @Test
    public void eachNotificationComesOnTheTickItsWindowIsReached() {
        // Energy reaches 0 exactly at second 3 and fires once; a stored 0 (unset) never fires.
        MyService service = Example.start(3000, 1, 2, 4, 5, 0);
        ShadowNotificationManager manager = notifications(service);
        // A due second is the count for the five minute-style timers and 3000/1000 = 3 for energy;
        // index i is notification id i+1.
        int[] due = {3, 1, 2, 4, 5};
        Notification[] first = new Notification[due.length];
        for (int second = 1; second <= 8; second++) {
            seconds(1);
            for (int i = 0; i < due.length; i++) {
                Notification notification = manager.getNotification(i + 1);
                // Before its due second an id must have no notification.
                if (second < due[i]) assertNull("id " + (i + 1) + " at " + second, notification);
                if (second == due[i]) first[i] = notification;
                // Before the due second this compares null with null; from the due second on, the
                // same object must stay posted through second 8, which shows it is never posted
                // again or replaced.
                assertSame("id " + (i + 1) + " at " + second, first[i], notification);
            }
            // Id 6 belongs to MonthlyLeaderBoardTimer, which is seeded with 0 and must never post.
            assertNull(manager.getNotification(6));
        }
        // Rows follow ids 1 to 5, and each title and text must match the service's strings
        // character for character.
        String[][] texts = {
            {"Energy is Full", "Your Energy is full. Time to eliminate zombies from your farms."},
            {"Come Back!", "Come on. Zombies are increasing, its time to eleminate them."},
            {"Your purchase is complete", "Your purchase is complete"},
            {"Your upgrade is complete", "Your upgrade is complete"},
            {"Weekly competition has ended", "Click to Claim Your Rewards"}};
        // getIdentifier returns 0 when no drawable named app_icon exists in the package named by
        // the service's PackageName field, which the final check rules out.
        int icon = service.getResources().getIdentifier("app_icon", "drawable", service.PackageName);
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i][0], first[i].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(texts[i][1], first[i].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(icon, first[i].icon);
            assertEquals("com.zatg.neighbourhood.escapeadventure/.MainActivity",
                    shadowOf(first[i].contentIntent).getSavedIntent().getComponent().flattenToShortString());
        }
        assertTrue(icon != 0);
    }

    @Test
    public void stopsItselfOnceEveryTimerIsPastItsWindow() {
        // Worked case: after ticks 1 and 2 the counts are 0 and then -1000 for energy, and -1 and
        // then -2 for the others, with no stop yet; the stop comes on tick 3.
        MyService service = Example.start(1000, 0, 0, 0, 0, 0);
        seconds(2);
        assertFalse(shadowOf(service).isStoppedBySelf());
        seconds(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        seconds(3);
        // Three ticks ran, giving 1000 - 3×1000 = -2000 and 0 - 3 = -3; three more seconds change
        // nothing, so no further tick runs after the stop.
        assertArrayEquals(new int[] {-2000, -3, -3, -3, -3, -3}, stored());
    }

    @Test
    public void stopServiceZeroesTheTimersAndStopsWithoutNotifying() {
        MyService service = Example.start(5000, 2, 5, 5, 5, 5);
        seconds(1);
        MyService.StopService = true;
        seconds(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // One tick after the flag is set, every count is 0 and the service has stopped itself.
        assertArrayEquals(new int[6], stored());
        seconds(3);
        assertArrayEquals(new int[6], stored());
        // ReminderCallDuration would have reached 0 at second 2 and posted id 2, so an empty
        // manager shows the flag blocks notifications.
        assertEquals(0, notifications(service).size());
    }

    @Test
    public void serviceCreatedAgainResumesFromTheStoredCounts() {
        // Stopping the first instance's timer keeps its tick from also decrementing the counts
        // seeded below.
        Example.start(10000, 10, 20, 30, 40, 50).stopTimer();
        Example.timers().edit().putInt("TimeInMilis", 4000).putInt("healthTimer", 7).commit();
        // Only create() is called here, with no startCommand, so creating the service alone is
        // enough to start ticking from stored values.
        Robolectric.buildService(MyService.class).create();
        seconds(1);
        // 4000 becomes 3000 and 7 becomes 6; the untouched counts drop by one from their original
        // values, which no tick had changed before.
        assertArrayEquals(new int[] {3000, 9, 6, 29, 39, 49}, stored());
    }

    @Test
    public void stopTimerRemovesThePendingTick() {
        Example.start(10000, 10, 20, 30, 40, 50).stopTimer();
        seconds(3);
        // Three seconds pass with every count unchanged, so stopTimer removed the tick that was
        // already scheduled.
        assertArrayEquals(new int[] {10000, 10, 20, 30, 40, 50}, stored());
    }
}
