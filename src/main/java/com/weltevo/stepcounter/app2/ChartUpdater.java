/*
 * Turns stored step records into strings for a WebView chart and history table, and rolls the
 * running hourly counters into stored records. loadPeriod maps the activity's chart mode to "day",
 * "week" or "month", fetches that period's keys, resets the index to 0 and draws the chart.
 * previousPeriod and nextPeriod move the index, and updateChart queries the rows for the selected
 * key and hands them to js_chart. updateTable fetches the next page of daily totals for js_table.
 * saveCurrentSteps stores the hour's counters once the clock hour changes, clears them and reloads
 * the chart.
 */
package com.weltevo.stepcounter.app2;

import android.text.TextUtils;

import com.weltevo.stepcounter.MainActivity;
import com.weltevo.stepcounter.data.StepData;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ChartUpdater {

    private final MainActivity activity;

    /**
     * Passed unchanged to the database queries, so it must stay one of the three strings that
     * loadPeriod sets.
     */
    private String period = "day";

    /**
     * Position in dateKeys of the period on screen; previousPeriod and nextPeriod keep it between
     * 0 and the last key.
     */
    private int index = 0;

    /**
     * Rows from queryRecords with six fields: label, date, steps, calories, duration, distance.
     */
    private ArrayList<String[]> rows = new ArrayList<>();

    private ArrayList<String> dateKeys = new ArrayList<>();

    /**
     * Rows from loadDailyPage with four fields: weekday number, date, steps, calories.
     */
    private ArrayList<String[]> tableRows = new ArrayList<>();

    public ChartUpdater(MainActivity activity) {
        this.activity = activity;
    }

    private String currentDate() {
        // Uses the same yyyy-MM-dd form as the day dates in the queries, so updateTable can
        // compare them as plain strings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
    }

    // Turns a "yyyy-ww" key into "dd_MM_yyyy-dd_MM_yyyy" from Monday to Sunday
    private String weekRange(String weekKey) {
        // Keys of five characters or fewer, such as an empty key, give an empty title.
        if (weekKey.length() > 5) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Weeks as SQLite's %W counts them: from the year's first Monday
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setMinimalDaysInFirstWeek(7);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // A key such as "2024-05" gives year 2024 and week 5.
            calendar.set(Calendar.YEAR, Integer.parseInt(weekKey.substring(0, 4)));
            calendar.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(weekKey.substring(5)));
            SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd_MM", Locale.ENGLISH);
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            String startDayMonth = dayMonthFormat.format(calendar.getTime());
            String startYear = yearFormat.format(calendar.getTime());
            // Six days after the Monday is the Sunday; each end formats its own year, so a week
            // across New Year shows two different years.
            calendar.add(Calendar.DAY_OF_WEEK, 6);
            return startDayMonth + "_" + startYear + "-" + dayMonthFormat.format(calendar.getTime()) + "_" + yearFormat.format(calendar.getTime());
        }
        return "";
    }

    public void loadPeriod() {
        this.period = "day";
        // Mode 2 gives week, 3 gives month and any other value gives day.
        int mode = this.activity.stepData.chartMode;
        if (mode == 2) {
            this.period = "week";
        } else if (mode == 3) {
            this.period = "month";
        }
        // The index is reset before the new key list is loaded, so it cannot point past the end of
        // a shorter list.
        this.index = 0;
        this.dateKeys = this.activity.database.getPeriodKeys(this.period);
        updateChart();
    }

    public void refresh() {
        updateTable();
    }

    public String monthNamesJs() {
        // The short month array can hold a blank thirteenth entry; the filter drops blank names so
        // only real months are joined.
        String[] shortMonths = new DateFormatSymbols().getShortMonths();
        ArrayList names = new ArrayList();
        for (String month : shortMonths) {
            if (!month.trim().isEmpty()) {
                names.add(month);
            }
        }
        // Names are joined with "_" and wrapped in single quotes, so the result can be pasted into
        // JavaScript as a string literal.
        return "'" + TextUtils.join("_", names) + "'";
    }

    public void previousPeriod() {
        // At the first key nothing changes and the chart is not redrawn.
        if (this.index > 0) {
            this.index--;
            updateChart();
        }
    }

    public void nextPeriod() {
        // At the last key nothing changes and the chart is not redrawn.
        if (this.index < this.dateKeys.size() - 1) {
            this.index++;
            updateChart();
        }
    }

    public void updateChart() {
        if (this.rows.size() > 0) {
            this.rows.clear();
        }
        // With no keys, or an index past the end, it returns before calling JavaScript, so the
        // page keeps what it showed before.
        if (this.dateKeys.size() == 0 || this.index > this.dateKeys.size() - 1) {
            return;
        }
        this.rows = this.activity.database.queryRecords(this.period, this.dateKeys.get(this.index));
        String title = this.dateKeys.get(this.index);
        if (this.period.equals("week")) {
            title = weekRange(title);
        }
        String data = "";
        if (!this.rows.isEmpty()) {
            for (int i = 0; i < this.rows.size(); i++) {
                // Each row becomes six comma-separated fields ended by "?#", in the order
                // queryRecords builds them.
                data = data + this.rows.get(i)[0] + "," + this.rows.get(i)[1] + "," + this.rows.get(i)[2] + "," + this.rows.get(i)[3] + "," + this.rows.get(i)[4] + "," + this.rows.get(i)[5] + "?#";
            }
        }
        // Passes title, index and key count so the page can show which period is open and whether
        // it can move further.
        this.activity.webView.loadUrl("javascript:js_chart('" + title + "'," + this.index + "," + this.dateKeys.size() + ",'" + data + "')");
    }

    public void updateTable() {
        if (this.tableRows.size() > 0) {
            this.tableRows.clear();
        }
        // loadDailyPage advances its page counter, so each call brings the next 20 days and the
        // page receives only the new ones.
        this.tableRows = this.activity.database.loadDailyPage();
        String data = "";
        String currentDate = currentDate();
        if (!this.tableRows.isEmpty()) {
            for (int i = 0; i < this.tableRows.size(); i++) {
                // Today is still in progress and left out of the history
                if (!currentDate.equals(this.tableRows.get(i)[1])) {
                    data = data + this.tableRows.get(i)[0] + "," + this.tableRows.get(i)[1] + "," + this.tableRows.get(i)[2] + "," + this.tableRows.get(i)[3] + "?#";
                }
            }
        }
        // hasMore is 1 when more days remain after this page, otherwise 0.
        this.activity.webView.loadUrl("javascript:js_table(" + this.activity.database.hasMore + ",'" + data + "')");
    }

    public void saveCurrentSteps() {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        // A record is written only when the clock hour of the last save differs from the current
        // hour.
        String lastHour = hourFormat.format(this.activity.stepData.lastSaveTime);
        String currentHour = hourFormat.format(currentTimeMillis);
        // skipNextSave holds back one save; it is cleared at the end whether or not a save ran.
        if (!this.activity.stepData.skipNextSave && !lastHour.equals(currentHour)) {
            // The record is stamped with the minute of the last save, inside the hour the counters
            // were gathered.
            String recordDate = minuteFormat.format(this.activity.stepData.lastSaveTime);
            StepData stepData = this.activity.stepData;
            // insertRecord also returns true when the duration is zero and no row is stored, so
            // the counters are still reset.
            if (this.activity.database.insertRecord(recordDate, stepData.hourSteps, stepData.hourDuration, stepData.hourCalories, stepData.hourDistance)) {
                StepData savedData = this.activity.stepData;
                savedData.hourSteps = 0;
                savedData.hourCalories = 0.0f;
                savedData.hourDuration = 0;
                savedData.hourDistance = 0.0f;
                // Day totals are cleared, and the step tracker told, only when the last save fell
                // on another calendar day.
                if (!dayFormat.format(savedData.lastSaveTime).equals(dayFormat.format(currentTimeMillis))) {
                    StepData dayData = this.activity.stepData;
                    dayData.daySteps = 0;
                    dayData.dayDuration = 0;
                    dayData.dayCalories = 0.0f;
                    dayData.dayDistance = 0.0f;
                    this.activity.stepTracker.onDayReset();
                }
                // lastSaveTime moves forward only after a successful insert; on failure the hour
                // counters keep growing and the next call tries again.
                this.activity.stepData.lastSaveTime = currentTimeMillis;
                this.activity.stepData.save();
                loadPeriod();
            }
        }
        StepData currentData = this.activity.stepData;
        // A lastSaveTime of zero is replaced by now, so later hour comparisons start from this
        // call.
        if (currentData.lastSaveTime == 0) {
            currentData.lastSaveTime = currentTimeMillis;
            this.activity.stepData.save();
        }
        this.activity.stepData.skipNextSave = false;
    }

    // Short weekday names starting on Monday
    public String weekdayNamesJs() {
        // Index 0 of the short weekday array is blank and index 1 is Sunday, following the
        // Calendar day constants.
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        ArrayList names = new ArrayList();
        ArrayList mondayFirst = new ArrayList();
        for (String weekday : shortWeekdays) {
            if (!weekday.trim().isEmpty()) {
                names.add(weekday);
            }
        }
        // After blanks are removed, position 0 is Sunday; the loop copies the rest and Sunday is
        // added at the end.
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                mondayFirst.add(names.get(i));
            }
        }
        mondayFirst.add(names.get(0));
        return "'" + TextUtils.join("_", mondayFirst) + "'";
    }
}
