/*
 * Runs MainActivity through Robolectric's shadow services and checks what a user would see: the
 * state right after launch, how readings count against the threshold, the sensitivity slider,
 * pause and resume, counting with the screen off, and day counters surviving a destroy and a fresh
 * launch.
 */
package com.weltevo.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private Notification notification() {
        // Looks up the notification posted under id 1; it is null once cancelled.
        return shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private PowerManager.WakeLock wakeLock() {
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void launchCountsFromTheStart() throws Exception {
        launch();
        assertEquals("0 steps, 0.00 km, 0.0 kcal, 0 min", totals());
        assertEquals("Step Counter", notification().extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification().getChannelId()).getImportance());
        assertTrue(wakeLock().isHeld());
        // Exactly one sensor listener is registered at launch.
        assertEquals(1, shadowOf(this.sensorManager).getListeners().size());
    }

    @Test
    public void peaksAboveTheThresholdCount() throws Exception {
        launch();
        shake(2.5f);
        shake(2.5f);
        // At the default sensitivity of 50, a 1.5 g reading stays below the threshold, so three of
        // the four readings count.
        shake(1.5f);
        shake(2.5f);
        assertEquals(3, this.activity.stepData.daySteps);
        assertEquals(3, this.activity.stepData.hourSteps);
        // The first step's gap from zero exceeds 2000 ms and adds nothing. The second adds about
        // 300 ms and the third about 600, since the uncounted reading's sleep lies between them,
        // so the total is at least 900.
        assertTrue(this.activity.stepData.dayDuration >= 900);
        // Three steps give 0.0021 km, shown as 0.00, and 0.12 kcal, shown as 0.1.
        assertTrue(totals(), totals().startsWith("3 steps, 0.00 km, 0.1 kcal"));
    }

    @Test
    public void sensitivityMovesTheThreshold() throws Exception {
        launch();
        SeekBar sensitivity = this.activity.findViewById(R.id.sensitivity);
        assertEquals(50, sensitivity.getProgress());
        // Sensitivity 0 leaves a 1.5 g reading uncounted while 100 counts it, so higher
        // sensitivity lowers the threshold.
        sensitivity.setProgress(0);
        shake(1.5f);
        assertEquals(0, this.activity.stepData.daySteps);
        sensitivity.setProgress(100);
        shake(1.5f);
        assertEquals(1, this.activity.stepData.daySteps);
        assertEquals("100", this.activity.stepData.sensitivity);
    }

    @Test
    public void pauseStopsCountingAndResumeStartsIt() throws Exception {
        launch();
        Button button = this.activity.findViewById(R.id.pauseButton);
        button.performClick();
        assertEquals("Resume", button.getText().toString());
        shake(2.5f);
        assertEquals(0, this.activity.stepData.daySteps);
        assertNull(notification());
        assertFalse(wakeLock().isHeld());

        button.performClick();
        assertEquals("Pause", button.getText().toString());
        shake(2.5f);
        assertEquals(1, this.activity.stepData.daySteps);
        assertNotNull(notification());
        assertTrue(wakeLock().isHeld());
    }

    @Test
    public void stepsCountAfterTheScreenTurnsOff() throws Exception {
        launch();
        this.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling lets the main looper deliver the broadcast before the readings arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shake(2.5f);
        shake(2.5f);
        assertEquals(2, this.activity.stepData.daySteps);
    }

    @Test
    public void dayCountersSurviveARestart() throws Exception {
        launch();
        shake(2.5f);
        shake(2.5f);
        // Destroying unregisters the sensor listener and saves the counters to preferences.
        this.controller.pause().stop().destroy();
        assertTrue(shadowOf(this.sensorManager).getListeners().isEmpty());

        // A fresh activity builds a new StepData, which reads the two steps back from preferences.
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.activity = (MainActivity) this.controller.get();
        assertEquals(2, this.activity.stepData.daySteps);
        assertTrue(totals(), totals().startsWith("2 steps"));
    }
}
