/*
 * Counts steps from the accelerometer: each reading is turned into total acceleration in g, and a
 * peak above the threshold, spaced correctly from the last one, is passed to the activity's
 * StepTracker. updateThreshold sets the threshold from the sensitivity percent in stepData.
 * startSensing and stopSensing register and unregister the listener at the fastest rate and track
 * that in registered. When the screen turns off, the receiver re-registers the listener 300 ms
 * later if it was registered. Without an accelerometer, available stays false and the register
 * calls do nothing.
 */
package com.weltevo.stepcounter.app2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.weltevo.stepcounter.MainActivity;

public class StepSensor implements SensorEventListener {

    /**
     * Time in ms of the last peak that was counted or restarted the timing; 0 before the first.
     */
    private long lastStepTime = 0L;

    private final MainActivity activity;

    public boolean available = false;

    /**
     * Replaced in the constructor by updateThreshold, so stepData.sensitivity must hold a number
     * by then.
     */
    private float threshold = 1.5f;

    private final SensorManager sensorManager;

    private Sensor stepSensor;

    private boolean registered = false;

    public StepSensor(MainActivity activity) {
        this.activity = activity;
        updateThreshold();
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
            try {
                this.stepSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                this.available = true;
                // The screen-off receiver is registered only when an accelerometer was found.
                registerScreenReceiver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        private void restartSensing() {
            // Only a listener that is registered is stopped and started again.
            if (StepSensor.this.registered) {
                StepSensor.this.stopSensing();
                StepSensor.this.startSensing();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // The no-argument Handler posts to the looper of the receiving thread.
                new Handler().postDelayed(() -> restartSensing(), 300);
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = sensorEvent.values;
            // Fewer than three values cannot give a magnitude, so the event is ignored.
            if (values.length < 3) {
                return;
            }
            // Dividing by standard gravity makes a device at rest read about 1.
            float x = values[0] / SensorManager.GRAVITY_EARTH;
            float y = values[1] / SensorManager.GRAVITY_EARTH;
            float z = values[2] / SensorManager.GRAVITY_EARTH;
            // Acceleration magnitude in units of g
            if ((float) Math.sqrt(x * x + y * y + z * z) > this.threshold) {
                recordStep();
            }
        }
    }

    private void registerSensor() {
        if (this.available) {
            try {
                this.sensorManager.registerListener(this, this.stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
                this.registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerScreenReceiver() {
        if (this.available) {
            try {
                this.activity.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Peaks closer than 250 ms are ignored; after a pause over 2 s a peak only restarts the timing
    private void recordStep() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastTime = this.lastStepTime;
        // A peak within 250 ms of the last one is ignored and does not move lastStepTime.
        if (lastTime > 0 && currentTimeMillis - lastTime < 250) {
            return;
        }
        // The first peak, with lastTime 0, is counted. A peak 600 ms after the last is counted;
        // one 3000 ms after only sets lastStepTime.
        if (lastTime <= 0 || currentTimeMillis - lastTime <= 2000) {
            // When lastTime is above 0, this only rejects a gap of exactly 250 ms.
            if (currentTimeMillis - lastTime <= 250) {
                return;
            }
            StepTracker stepTracker = this.activity.stepTracker;
            // Without a tracker the peak is dropped and lastStepTime stays unchanged.
            if (stepTracker == null) {
                return;
            }
            stepTracker.onStep();
        }
        this.lastStepTime = currentTimeMillis;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void unregisterSensor() {
        if (this.available) {
            try {
                this.sensorManager.unregisterListener(this);
                this.registered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Maps the sensitivity percentage to a threshold between 1 g and 3 g
    public void updateThreshold() {
        // Sensitivity "50" gives (200 - 100) / 100 + 1 = 2.0 g; "100" gives 1.0 and "0" gives 3.0.
        this.threshold = (200.0f - (Float.parseFloat(this.activity.stepData.sensitivity) / 100.0f * 200.0f)) / 100.0f + 1.0f;
    }

    public void startSensing() {
        if (!this.registered) {
            registerSensor();
        }
    }

    public void stopSensing() {
        if (this.registered) {
            unregisterSensor();
        }
    }

    public void destroy() {
        if (this.available) {
            try {
                // If unregistering the receiver throws, stopSensing is skipped.
                this.activity.unregisterReceiver(this.screenOffReceiver);
                stopSensing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
