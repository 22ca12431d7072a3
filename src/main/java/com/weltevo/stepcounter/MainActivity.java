/*
 * Wires the counter together in onCreate: each helper gets this activity and reaches the others
 * through its public fields. Sensing, the notification and the saved day totals start first, then
 * the pause button, the sensitivity slider and the chart page. The page calls back through
 * ChartBridge, and once it has loaded it is sent the month and weekday names, the current period
 * and the history. A task that reposts itself saves once a minute on the main thread until
 * onDestroy removes it, saves the counters and closes the database.
 */
package com.weltevo.stepcounter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;

import com.weltevo.stepcounter.app2.ChartUpdater;
import com.weltevo.stepcounter.app2.StepDatabase;
import com.weltevo.stepcounter.app2.StepNotification;
import com.weltevo.stepcounter.app2.StepSensor;
import com.weltevo.stepcounter.app2.StepTracker;
import com.weltevo.stepcounter.app2.WakeLockHolder;
import com.weltevo.stepcounter.data.StepData;

/**
 * The start: counts steps from onCreate on, shows the day's totals and the chart page, saves the
 * finished hour once a minute.
 */
public class MainActivity extends Activity {

    /**
     * Public so that helpers handed this activity can read it; StepTracker reads stepData, and the
     * tests read stepData, database and webView.
     */
    public StepData stepData;

    public StepDatabase database;

    public StepTracker stepTracker;

    public WebView webView;

    private ChartUpdater chartUpdater;

    private StepSensor stepSensor;

    private StepNotification stepNotification;

    private WakeLockHolder wakeLockHolder;

    private boolean paused = false;

    /**
     * Bound to the main looper, so saveTask runs on the UI thread, and Robolectric's idleFor on
     * that looper drives it in tests.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            chartUpdater.saveCurrentSteps();
            // Reposting after each save keeps the one-minute cycle going.
            handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    /**
     * The chart page's calls, added to the WebView as "Android".
     */
    public class ChartBridge {

        /**
         * JavascriptInterface methods arrive on a WebView thread, so each one hands its work to
         * the UI thread before touching stepData or chartUpdater.
         */
        @JavascriptInterface
        public void mode(int chartMode) {
            runOnUiThread(() -> {
                stepData.chartMode = chartMode;
                // Saved so that a later launch reads the mode back; loadPeriod then redraws the
                // chart in that mode.
                stepData.save();
                chartUpdater.loadPeriod();
            });
        }

        @JavascriptInterface
        public void previous() {
            runOnUiThread(() -> chartUpdater.previousPeriod());
        }

        @JavascriptInterface
        public void next() {
            runOnUiThread(() -> chartUpdater.nextPeriod());
        }

        @JavascriptInterface
        public void more() {
            runOnUiThread(() -> chartUpdater.refresh());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.webView);
        this.stepData = new StepData(this);
        this.database = new StepDatabase(this);
        this.stepTracker = new StepTracker(this);
        this.chartUpdater = new ChartUpdater(this);
        this.stepSensor = new StepSensor(this);
        this.stepNotification = new StepNotification(this);
        this.wakeLockHolder = new WakeLockHolder(this, "stepcounter:steps");
        this.stepSensor.startSensing();
        this.stepNotification.showNotification();
        // stepData must be assigned before this call, since StepTracker reads it; after a restart
        // it shows the counts loaded from preferences.
        this.stepTracker.showTotals();

        Button pauseButton = findViewById(R.id.pauseButton);
        pauseButton.setOnClickListener(view -> {
            this.paused = !this.paused;
            if (this.paused) {
                this.stepSensor.stopSensing();
                this.stepNotification.cancelNotification();
                this.wakeLockHolder.release();
            } else {
                this.stepSensor.startSensing();
                this.stepNotification.showNotification();
                this.wakeLockHolder.acquire();
            }
            pauseButton.setText(this.paused ? R.string.resume : R.string.pause);
        });

        SeekBar sensitivityBar = findViewById(R.id.sensitivity);
        // Set before the listener is attached, so it triggers no save; if the stored text is not
        // an integer, parseInt throws.
        sensitivityBar.setProgress(Integer.parseInt(this.stepData.sensitivity));
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for setProgress from code, so every change is stored and the threshold
                // moves at once.
                stepData.sensitivity = String.valueOf(progress);
                stepData.save();
                stepSensor.updateThreshold();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new ChartBridge(), "Android");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The names go first, so the page has them before the chart and table calls that
                // loadPeriod and refresh produce.
                view.loadUrl("javascript:js_names(" + chartUpdater.monthNamesJs() + "," + chartUpdater.weekdayNamesJs() + ")");
                chartUpdater.loadPeriod();
                chartUpdater.refresh();
            }
        });
        // Called directly so the first save happens at launch and the next one is scheduled a
        // minute later.
        this.saveTask.run();
        this.webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        // Removed first so that no save runs after the database below is closed.
        this.handler.removeCallbacks(this.saveTask);
        this.stepSensor.destroy();
        this.stepNotification.cancelNotification();
        this.wakeLockHolder.release();
        this.stepData.save();
        this.database.close();
        super.onDestroy();
    }
}
