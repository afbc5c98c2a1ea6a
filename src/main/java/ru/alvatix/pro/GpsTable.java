/*
 * Records GPS points in the Gps table, each with a date, a time, an integer date, a client name
 * and coordinates kept as text. GpxExporter later selects these rows by intDate. The static
 * methods serve DatabaseHelper, and insertPoint opens and closes its own helper.
 */
package ru.alvatix.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GpsTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    GpsTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Gps("
                + "_id integer primary key autoincrement, date"
                + " text not null, time text not null, intDate integer, "
                + "clientName text not null, latitude text not null, "
                + "longitude text not null);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Gps");
        createTable(database);
    }

    private void open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * GpxExporter filters on intDate against the int_date_from and int_date_to preferences, so
     * this value has to use the same encoding as those bounds.
     */
    void insertPoint(String date, String time, int intDate, String clientName, String lat, String lon) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("time", time);
        values.put("intDate", intDate);
        values.put("clientName", clientName);
        values.put("latitude", lat);
        values.put("longitude", lon);
        open();
        database.insert("Gps", null, values);
        close();
    }
}
