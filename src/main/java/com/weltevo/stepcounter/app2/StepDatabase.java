/*
 * Keeps step records in one SQLite table, one row per saved hour with a date_ text, and answers
 * the chart and history queries by grouping that text with strftime by day, SQLite week (%W) or
 * month. Each query method opens the database first when opened is false. When the open or the SQL
 * fails, it returns an empty or partly filled list, or false, instead of throwing. loadDailyPage
 * keeps state between calls: pageIndex advances after each non-empty page and hasMore is set for
 * the caller to read afterwards.
 */
package com.weltevo.stepcounter.app2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.weltevo.stepcounter.MainActivity;
import com.weltevo.stepcounter.R;
import com.weltevo.stepcounter.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;

public class StepDatabase {

    private final DatabaseHelper dbHelper;

    private final MainActivity activity;

    private final String errorMessage;

    private SQLiteDatabase database;

    /**
     * Set by open and cleared by close; query methods check it before and after calling open.
     */
    public boolean opened = false;

    // Number of 20-row pages of the daily history already loaded
    private int pageIndex = 0;

    /**
     * 1 when another page of days remains after the last loadDailyPage call, otherwise 0;
     * ChartUpdater passes it to the page.
     */
    public int hasMore = 0;

    public StepDatabase(Context context) {
        // The context must be a MainActivity, or the cast throws.
        this.activity = (MainActivity) context;
        this.errorMessage = this.activity.getString(R.string.db_error);
        this.dbHelper = new DatabaseHelper(
                context,
                "db_pedometer",
                "tb_pedometer",
                "CREATE TABLE tb_pedometer(_id integer primary key autoincrement not null, date_ text not null, steps_ int not null, duration_ int not null, calories_ real not null, distance_ real not null)"
        );
    }

    private void showToast(String message) {
        // A failed toast is only printed, so the query that called it still returns its list.
        try {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // Does nothing when the database was never opened or is already closed.
        if (this.database == null || !this.opened) {
            return;
        }
        try {
            this.database.close();
            // If close throws, opened stays true.
            this.opened = false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean insertRecord(String date, int steps, int duration, float calories, float distance) {
        try {
            if (!this.opened) {
                open();
            }
            if (this.opened) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("date_", date);
                contentValues.put("steps_", steps);
                contentValues.put("duration_", duration);
                contentValues.put("calories_", calories);
                contentValues.put("distance_", distance);
                // A period without duration counts as saved without storing a row
                return duration == 0 || this.database.insert("tb_pedometer", null, contentValues) > 0;
            }
            // Reached when open failed, so the caller keeps its counters and tries again later.
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void open() {
        try {
            // When the writable open throws, a readable one is tried; opened becomes true after
            // either succeeds.
            this.database = this.dbHelper.getWritableDatabase();
            this.opened = true;
        } catch (SQLException e) {
            try {
                this.database = this.dbHelper.getReadableDatabase();
                this.opened = true;
            } catch (SQLException readError) {
                this.opened = false;
                readError.printStackTrace();
            }
        }
    }

    @SuppressLint("Range")
    public ArrayList queryRecords(String period, String key) {
        String label;
        if (!this.opened) {
            open();
        }
        ArrayList list = new ArrayList();
        try {
            if (this.opened) {
                // For a day, the raw hourly rows of one yyyy-MM-dd date are returned without
                // summing.
                String query = "SELECT * FROM tb_pedometer WHERE strftime('%Y-%m-%d', date_) = ?";
                if (period.equals("week")) {
                    // 'weekday 0' moves the date to the Sunday on or after it and '-6 days' back
                    // to that week's Monday, so %W numbers the week the way weekRange reads it;
                    // rows are summed per day and %w gives 0 for Sunday.
                    query = "SELECT strftime('%w', date_) AS day_num, strftime('%Y-%m-%d', date_) AS date_, SUM(steps_) AS steps_, SUM(calories_) AS calories_, SUM(duration_) AS duration_, SUM(distance_) AS distance_, + strftime('%Y-%m-%d', date_) AS d_ FROM tb_pedometer WHERE strftime('%Y-%W', date_,'weekday 0','-6 days') = ? GROUP BY d_";
                } else if (period.equals("month")) {
                    // Rows are summed per day of the month, and %d gives the two-digit day as
                    // day_num.
                    query = "SELECT strftime('%d', date_) AS day_num, strftime('%Y-%m-%d', date_) AS date_, SUM(steps_) AS steps_, SUM(calories_) AS calories_, SUM(duration_) AS duration_, SUM(distance_) AS distance_, + strftime('%Y-%m-%d', date_) AS d_ FROM tb_pedometer WHERE strftime('%Y-%m', date_) = ? GROUP BY d_";
                }
                // The key is bound as a parameter rather than pasted into the SQL.
                Cursor cursor = this.database.rawQuery(query, new String[]{key});
                if (cursor.moveToFirst()) {
                    do {
                        String date = cursor.getString(cursor.getColumnIndex("date_"));
                        String steps = cursor.getString(cursor.getColumnIndex("steps_"));
                        String calories = cursor.getString(cursor.getColumnIndex("calories_"));
                        String duration = cursor.getString(cursor.getColumnIndex("duration_"));
                        String distance = cursor.getString(cursor.getColumnIndex("distance_"));
                        int periodIndex = -1;
                        // Any other period string gets -1 and an empty label.
                        switch (period) {
                            case "day":
                                periodIndex = 0;
                                break;
                            case "week":
                                periodIndex = 1;
                                break;
                            case "month":
                                periodIndex = 2;
                                break;
                        }
                        // Label: hour for a day, weekday (Sunday as 7) for a week, day of month for a month
                        if (periodIndex == 0) {
                            // For a day, date_ is the stored text "yyyy-MM-dd HH:mm" that
                            // saveCurrentSteps writes, so characters 11 to 13 are the hour, for
                            // example "14".
                            label = date.substring(11, 13);
                        } else if (periodIndex == 1) {
                            label = cursor.getString(cursor.getColumnIndex("day_num"));
                            if (label.equals("0")) {
                                label = "7";
                            }
                        } else if (periodIndex != 2) {
                            label = "";
                        } else {
                            label = cursor.getString(cursor.getColumnIndex("day_num"));
                        }
                        // The field order here is the order updateChart writes out.
                        list.add(new String[]{label, date, steps, calories, duration, distance});
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return list;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // On an error the rows read so far are returned.
            return list;
        }
    }

    public ArrayList loadDailyPage() {
        if (!this.opened) {
            open();
        }
        ArrayList list = new ArrayList();
        try {
            if (this.opened) {
                // Each page holds 20 days, so page 2 starts at offset 40.
                int offset = this.pageIndex * 20;
                // The count is the number of distinct days, the same grouping the page query uses.
                Cursor countCursor = this.database.rawQuery("SELECT date_ FROM tb_pedometer GROUP BY strftime('%Y-%m-%d',date_)", null);
                int count = countCursor.getCount();
                // Cleared first so a failed or empty page leaves hasMore at 0.
                this.hasMore = 0;
                countCursor.close();
                // "LIMIT offset, 20" skips offset day groups and takes the next 20, newest day
                // first.
                Cursor cursor = this.database.rawQuery("SELECT *, strftime('%Y-%m-%d', date_) AS date_, strftime('%w', date_) AS day_num, SUM(steps_) AS steps_, SUM(calories_) AS calories_ FROM tb_pedometer GROUP BY strftime('%Y-%m-%d',date_) ORDER BY date_ DESC LIMIT " + offset + ", 20", null);
                if (cursor.moveToFirst()) {
                    do {
                        String date = cursor.getString(cursor.getColumnIndex("date_"));
                        String steps = cursor.getString(cursor.getColumnIndex("steps_"));
                        String calories = cursor.getString(cursor.getColumnIndex("calories_"));
                        String dayNumber = cursor.getString(cursor.getColumnIndex("day_num"));
                        // Sunday, which %w gives as 0, becomes 7 so weekdays run from 1 for Monday
                        // to 7 for Sunday.
                        if (dayNumber.equals("0")) {
                            dayNumber = "7";
                        }
                        list.add(new String[]{dayNumber, date, steps, calories});
                    } while (cursor.moveToNext());
                }
                // With 45 days: offset 0 and 20 each set hasMore, because 20 and 40 are below 45;
                // offset 40 does not, because 60 is not; an empty page leaves pageIndex where it
                // is.
                if (list.size() > 0) {
                    this.pageIndex++;
                    if (offset + 20 < count) {
                        this.hasMore = 1;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public ArrayList<String> getPeriodKeys(String period) {
        if (!this.opened) {
            open();
        }
        ArrayList<String> list = new ArrayList<>();
        try {
            if (this.opened) {
                // The day and month queries use DISTINCT; the week query does not, so duplicate
                // week keys are dropped in the loop below.
                String key, keysQuery = "SELECT DISTINCT strftime('%Y-%m-%d',date_) AS d_ FROM tb_pedometer";
                String currentQuery = "SELECT strftime('%Y-%m-%d','now','localtime') AS d_";
                if (period.equals("week")) {
                    keysQuery = "SELECT strftime('%Y-%W',date_,'weekday 0','-6 days') AS d_ FROM tb_pedometer";
                    currentQuery = "SELECT strftime('%Y-%W','now','localtime','weekday 0','-6 days') AS d_";
                } else if (period.equals("month")) {
                    keysQuery = "SELECT DISTINCT strftime('%Y-%m',date_) AS d_ FROM tb_pedometer";
                    currentQuery = "SELECT strftime('%Y-%m','now','localtime') AS d_";
                }

                Cursor cursor = this.database.rawQuery(keysQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        // Null keys and keys containing "1970" are skipped, and a repeated key
                        // keeps only its first place.
                        if ((key = cursor.getString(cursor.getColumnIndex("d_"))) != null && !key.contains("1970") && !list.contains(key)) {
                            list.add(key);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The current period is offered even when it has no records yet
                cursor = this.database.rawQuery(currentQuery, null);
                if (cursor.moveToFirst()) {
                    key = cursor.getString(cursor.getColumnIndex("d_"));
                    if (key != null && !key.contains("1970") && !list.contains(key)) {
                        list.add(key);
                    }
                }
                cursor.close();
                // The current key was appended last, so unless it was already in the list it comes
                // first after the reversal, at index 0.
                Collections.reverse(list);
            } else {
                // When the database could not be opened, the user sees the error toast and gets an
                // empty list.
                showToast(this.errorMessage);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return list;
    }
}
