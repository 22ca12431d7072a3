/*
 * Base for the Robolectric tests. Before each test it registers an accelerometer with the shadow
 * SensorManager. launch starts whatever activity the package's launcher intent names and runs it
 * up to resume. The helpers feed accelerometer readings, read the totals text and the loaded URLs,
 * or fire the page-load callback. Subclasses must call launch before using activity or controller,
 * which stay null until then; after each test, a still-live activity is paused, stopped and
 * destroyed.
 */
package com.weltevo.stepcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the launcher does, on a device with an accelerometer.
 */
public abstract class AppTest {

    /** Keeps every URL the WebView loads, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {

        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            this.urls.add(url);
            // Passing the call on keeps getLastLoadedUrl working.
            super.loadUrl(url);
        }
    }

    protected Application app;

    protected SensorManager sensorManager;

    protected Sensor accelerometer;

    protected ActivityController<? extends Activity> controller;

    protected MainActivity activity;

    @Before
    public void addAccelerometer() {
        this.app = RuntimeEnvironment.getApplication();
        this.sensorManager = (SensorManager) this.app.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(this.sensorManager).addSensor(this.accelerometer);
    }

    @After
    public void finish() {
        if (this.activity != null && !this.activity.isDestroyed()) {
            this.controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    protected MainActivity launch() throws Exception {
        Intent intent = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
        // Resolving the manifest's launcher, rather than naming MainActivity, also checks that
        // MainActivity is what the launcher starts; the cast below fails otherwise.
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        this.controller = Robolectric.buildActivity(start, intent).setup();
        this.activity = (MainActivity) this.controller.get();
        return this.activity;
    }

    /** An acceleration of the given number of g; StepSensor ignores peaks closer than 250 ms. */
    protected void shake(float g) throws InterruptedException {
        // StepTracker times steps with System.currentTimeMillis, so this real sleep puts about 300
        // ms between readings, inside its 2000 ms limit for walking time.
        Thread.sleep(300);
        shadowOf(this.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(this.accelerometer).setValues(new float[]{g * 9.80665f, 0f, 0f}).build());
    }

    protected String totals() {
        return ((TextView) this.activity.findViewById(R.id.totals)).getText().toString();
    }

    protected List<String> loadedUrls() {
        return ((RecordingWebView) Shadow.extract(this.activity.webView)).urls;
    }

    protected void finishPageLoad() {
        // Robolectric does not finish loading the asset page, so the tests call the client's
        // onPageFinished themselves.
        shadowOf(this.activity.webView).getWebViewClient().onPageFinished(this.activity.webView, "file:///android_asset/index.html");
    }
}
