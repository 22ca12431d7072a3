/*
 * Drives the chart page hand-off and the ChartBridge calls from Java, and reads each result from
 * the URL the WebView loaded last. It checks that the page asset defines the three JavaScript
 * functions and that a finished load sends names, chart and table in that order. It also checks
 * that next and previous step the chart through days, weeks and months holding records, and that
 * the history pages twenty days at a time without today.
 */
package com.weltevo.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weltevo.stepcounter.app2.StepDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public class ChartPageTest extends AppTest {

    private static final long DAY = 86400000L;

    private MainActivity.ChartBridge bridge() {
        // The object onCreate registered as Android; runOnUiThread runs at once on the test's main
        // thread, so each call's URL is loaded by the time it returns.
        return (MainActivity.ChartBridge) shadowOf(this.activity.webView).getJavascriptInterface("Android");
    }

    private String lastUrl() {
        return shadowOf(this.activity.webView).getLastLoadedUrl();
    }

    /** The rows of a js_chart or js_table call: its last argument split at "?#". */
    private static String[] rows(String url) {
        // In a URL ending ",'a?#b?#')", lastIndexOf(",'") finds where the last argument starts, +2
        // skips the comma and quote, and length minus 2 drops the closing quote and parenthesis;
        // split then drops the empty piece after the final ?#.
        String data = url.substring(url.lastIndexOf(",'") + 2, url.length() - 2);
        // Empty data gives no rows, where split would return one empty string.
        return data.isEmpty() ? new String[0] : data.split("\\?#");
    }

    @Test
    public void pageLoadHandsOverNamesChartAndHistory() throws Exception {
        launch();
        assertEquals("file:///android_asset/index.html", lastUrl());
        try (InputStream page = this.app.getAssets().open("index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("function js_names(") && html.contains("function js_chart(") && html.contains("function js_table("));
        }
        finishPageLoad();
        List<String> urls = loadedUrls();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
        // Only the last three are compared, since the index.html load comes before them.
        assertEquals(List.of(
                "javascript:js_names('Jan_Feb_Mar_Apr_May_Jun_Jul_Aug_Sep_Oct_Nov_Dec','Mon_Tue_Wed_Thu_Fri_Sat_Sun')",
                "javascript:js_chart('" + today + "',0,1,'')",
                "javascript:js_table(0,'')"), urls.subList(urls.size() - 3, urls.size()));
    }

    @Test
    public void chartShowsDaysWeeksAndMonths() throws Exception {
        StepDatabase database = launch().database;
        // Two rows fall on the same day, so week mode sums them to 150 steps, 6 kcal and 90000 ms,
        // as asserted below.
        database.insertRecord("2025-11-20 08:00", 300, 200000, 12f, 0.21f);
        database.insertRecord("2025-12-29 09:00", 100, 60000, 4f, 0.07f);
        database.insertRecord("2025-12-29 17:00", 50, 30000, 2f, 0.035f);
        database.insertRecord("2026-01-01 10:00", 200, 120000, 8f, 0.14f);
        finishPageLoad();
        MainActivity.ChartBridge bridge = bridge();

        bridge.mode(1);
        assertTrue(lastUrl(), lastUrl().endsWith(",0,4,'')"));
        // From the empty current day, next moves to the newest earlier day with records; the row's
        // first field is its hour, 10.
        bridge.next();
        assertEquals("javascript:js_chart('2026-01-01',1,4,'10,2026-01-01 10:00,200,8,120000,0.14?#')", lastUrl());

        bridge.mode(2);
        assertEquals(2, this.activity.stepData.chartMode);
        assertTrue(lastUrl(), lastUrl().endsWith(",0,3,'')"));
        bridge.next();
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:js_chart('29_12_2025-04_01_2026',1,3,'"));
        String[] week = rows(lastUrl());
        assertEquals(2, week.length);
        // In week mode the first field is the weekday, counting Monday as 1.
        assertTrue(week[0], week[0].startsWith("1,2025-12-29,150,6,90000,"));
        assertTrue(week[1], week[1].startsWith("4,2026-01-01,200,8,120000,"));
        bridge.previous();
        assertTrue(lastUrl(), lastUrl().endsWith(",0,3,'')"));

        bridge.mode(3);
        bridge.next();
        bridge.next();
        bridge.next();
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:js_chart('2025-11',3,4,'20,2025-11-20,300,12,200000,"));
        // With no older month left, a fourth next stays on the oldest one.
        bridge.next();
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:js_chart('2025-11',3,4,"));
    }

    @Test
    public void historyPagesByTwentyDaysWithoutToday() throws Exception {
        StepDatabase database = launch().database;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // One record per day, from 25 days ago to today, with 1000 plus the age in days as steps,
        // so each row's count names its day.
        for (int day = 25; day >= 0; day--) {
            database.insertRecord(format.format(now - day * DAY), 1000 + day, 600000, 40f, 0.7f);
        }
        finishPageLoad();
        String today = format.format(now).substring(0, 10);
        // The newest twenty days hold today, which is left out
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:js_table(1,'"));
        String[] first = rows(lastUrl());
        // The first page therefore holds 19 rows, starting with yesterday at 1001.
        assertEquals(19, first.length);
        assertTrue(first[0], first[0].contains(format.format(now - DAY).substring(0, 10) + ",1001,"));
        assertFalse(lastUrl().contains(today));

        bridge().more();
        // The leading 1 became 0 on this last page, which holds the six days aged 20 to 25.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:js_table(0,'"));
        String[] rest = rows(lastUrl());
        assertEquals(6, rest.length);
        assertTrue(rest[5], rest[5].contains(format.format(now - 25 * DAY).substring(0, 10) + ",1025,"));
    }
}
