/*
 * Sets the counters as if part of an hour had been walked, lets the one-minute save timer fire,
 * and checks what it did. A finished hour is stored as a row and the hour counters are cleared.
 * The day counters are cleared when the last save lay a day back. An hour with zero walking time
 * gets no row, and an error toast appears when the database file cannot be opened.
 */
package com.weltevo.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltevo.stepcounter.data.StepData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HourlySaveTest extends AppTest {

    private static final long HOUR = 3600000L;

    /** Walks some of the hour saved last at the given time, then lets the timer run a minute. */
    private StepData walkAndWait(long lastSaveTime, int duration) throws Exception {
        StepData stepData = launch().stepData;
        // launch already ran the first save; these are the values the run a minute later sees.
        stepData.lastSaveTime = lastSaveTime;
        stepData.hourSteps = 120;
        stepData.hourDuration = duration;
        stepData.hourCalories = 4.8f;
        stepData.hourDistance = 0.084f;
        stepData.daySteps = 500;
        stepData.dayDuration = 400000;
        // Advances the main looper's clock, which runs the saveTask posted at launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        return stepData;
    }

    private List<String[]> rowsOfTheDay(long time) {
        return this.activity.database.queryRecords("day", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(time));
    }

    @Test
    public void theFinishedHourIsStored() throws Exception {
        long lastSaveTime = System.currentTimeMillis() - HOUR;
        StepData stepData = walkAndWait(lastSaveTime, 90000);
        List<String[]> rows = rowsOfTheDay(lastSaveTime);
        assertEquals(1, rows.size());
        // The row is keyed by the last save time to the minute, not by the time of saving.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(lastSaveTime), rows.get(0)[1]);
        assertEquals("120", rows.get(0)[2]);
        assertEquals("90000", rows.get(0)[4]);
        assertEquals(0, stepData.hourSteps);
        assertEquals(0, stepData.hourDuration);
        assertTrue(stepData.lastSaveTime > lastSaveTime);
    }

    @Test
    public void aNewDayClearsTheDayCounters() throws Exception {
        StepData stepData = walkAndWait(System.currentTimeMillis() - 24 * HOUR, 90000);
        assertEquals(0, stepData.daySteps);
        assertEquals(0, stepData.dayDuration);
        // The totals text was redrawn with the cleared counters.
        assertEquals("0 steps, 0.00 km, 0.0 kcal, 0 min", totals());
    }

    @Test
    public void anHourWithoutWalkingTimeStoresNoRow() throws Exception {
        long lastSaveTime = System.currentTimeMillis() - HOUR;
        // 120 steps but zero walking time: no row is stored, yet the hour counter is still
        // cleared.
        StepData stepData = walkAndWait(lastSaveTime, 0);
        assertTrue(rowsOfTheDay(lastSaveTime).isEmpty());
        assertEquals(0, stepData.hourSteps);
    }

    @Test
    public void aDatabaseThatCannotOpenShowsTheError() throws Exception {
        // A directory at the database file's path keeps SQLite from opening it.
        assertTrue(this.app.getDatabasePath("db_pedometer").mkdirs());
        launch();
        finishPageLoad();
        assertEquals(this.app.getString(R.string.db_error), ShadowToast.getTextOfLatestToast());
        assertFalse(this.activity.database.insertRecord("2026-12-16 10:00", 10, 5000, 0.4f, 0.007f));
        assertTrue(this.activity.database.getPeriodKeys("day").isEmpty());
    }
}
