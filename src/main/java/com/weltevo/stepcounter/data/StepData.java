/*
 * Mirrors one preferences file into public fields. The constructor reads every key with a default,
 * callers change the fields directly, and save writes them all back in one edit. Changes reach the
 * file only when save is called.
 */
package com.weltevo.stepcounter.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps across restarts: the chart mode, the time of the last hourly save, the hour's
 * and the day's counters and the sensitivity. Loaded from SharedPreferences when built.
 */
public class StepData {

    private final SharedPreferences preferences;

    // 2 week, 3 month, anything else day
    public int chartMode;

    /**
     * Epoch milliseconds; the tests set it relative to System.currentTimeMillis.
     */
    public long lastSaveTime;

    /**
     * Not among the saved keys, so every new instance starts it at false.
     */
    public boolean skipNextSave = false;

    public int hourSteps;

    /**
     * Milliseconds of walking, summed from step gaps; showTotals divides the day value by 60000 to
     * show minutes.
     */
    public int hourDuration;

    public int daySteps;

    public int dayDuration;

    public float hourCalories;

    public float hourDistance;

    public float dayCalories;

    public float dayDistance;

    // A percentage from "0" to "100"
    public String sensitivity;

    public StepData(Context context) {
        this.preferences = context.getSharedPreferences("step_data", Context.MODE_PRIVATE);
        // Defaults for a first start: chart mode 1, which means day, sensitivity 50, and all
        // counters zero.
        this.chartMode = this.preferences.getInt("chartMode", 1);
        this.lastSaveTime = this.preferences.getLong("lastSaveTime", 0L);
        this.hourSteps = this.preferences.getInt("hourSteps", 0);
        this.hourDuration = this.preferences.getInt("hourDuration", 0);
        this.daySteps = this.preferences.getInt("daySteps", 0);
        this.dayDuration = this.preferences.getInt("dayDuration", 0);
        this.hourCalories = this.preferences.getFloat("hourCalories", 0.0f);
        this.hourDistance = this.preferences.getFloat("hourDistance", 0.0f);
        this.dayCalories = this.preferences.getFloat("dayCalories", 0.0f);
        this.dayDistance = this.preferences.getFloat("dayDistance", 0.0f);
        this.sensitivity = this.preferences.getString("sensitivity", "50");
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a StepData built right after, as on a restart, already sees these values.
        this.preferences.edit()
                .putInt("chartMode", this.chartMode)
                .putLong("lastSaveTime", this.lastSaveTime)
                .putInt("hourSteps", this.hourSteps)
                .putInt("hourDuration", this.hourDuration)
                .putInt("daySteps", this.daySteps)
                .putInt("dayDuration", this.dayDuration)
                .putFloat("hourCalories", this.hourCalories)
                .putFloat("hourDistance", this.hourDistance)
                .putFloat("dayCalories", this.dayCalories)
                .putFloat("dayDistance", this.dayDistance)
                .putString("sensitivity", this.sensitivity)
                .apply();
    }
}
