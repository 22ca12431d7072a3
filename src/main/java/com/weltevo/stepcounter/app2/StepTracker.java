package com.weltevo.stepcounter.app2;

import android.widget.TextView;

import com.weltevo.stepcounter.MainActivity;
import com.weltevo.stepcounter.R;
import com.weltevo.stepcounter.data.StepData;

/**
 * Adds each counted step to the hour's and the day's counters and shows the day's totals.
 */
public class StepTracker {

    private final MainActivity activity;

    private long lastStepTime = 0L;

    public StepTracker(MainActivity activity) {
        this.activity = activity;
    }

    public void onStep() {
        long currentTimeMillis = System.currentTimeMillis();
        StepData stepData = this.activity.stepData;
        stepData.hourSteps++;
        stepData.daySteps++;
        // Walking time: the gap to the previous step, unless StepSensor's 2 s pause lies between
        long gap = currentTimeMillis - this.lastStepTime;
        if (gap <= 2000) {
            stepData.hourDuration += (int) gap;
            stepData.dayDuration += (int) gap;
        }
        this.lastStepTime = currentTimeMillis;
        stepData.hourDistance += 0.0007f;
        stepData.dayDistance += 0.0007f;
        stepData.hourCalories += 0.04f;
        stepData.dayCalories += 0.04f;
        showTotals();
    }

    public void onDayReset() {
        showTotals();
    }

    public void showTotals() {
        StepData stepData = this.activity.stepData;
        TextView totals = this.activity.findViewById(R.id.totals);
        totals.setText(this.activity.getString(R.string.totals, stepData.daySteps, stepData.dayDistance, stepData.dayCalories, stepData.dayDuration / 60000));
    }
}
