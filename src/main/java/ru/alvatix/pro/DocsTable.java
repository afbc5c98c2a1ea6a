/*
 * Stores document header rows in the Docs table, keyed by idUnique, with the client, sum, times,
 * price list and position, mostly as text. DatabaseHelper reaches the schema through the static
 * methods. Each instance method opens a new helper, runs one statement and closes it, so no
 * connection stays open between calls. Order lines in OrdersTable carry the same idUnique.
 */
package ru.alvatix.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DocsTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    DocsTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Docs("
                + "_id integer primary key autoincrement, idUnique"
                + " text not null, time_start text not null, time_end"
                + " text not null, date text not null, intDate integer, "
                + "clientId text not null, clientName text not null, "
                + "sum text not null, consig text not null, "
                + "with_docs text not null, "
                + "comment text not null,pricelist text not null, "
                + "latitude text not null, longitude"
                + " text not null);");
    }

    /**
     * Dropping and then calling createTable leaves an empty Docs table with the current columns.
     */
    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Docs");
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
     * Deletes every row whose idUnique matches, however many there are; an unknown id deletes
     * nothing.
     */
    void deleteById(String id) {
        open();
        database.delete("Docs", "idUnique= ?",
                new String[]{id});
        close();
    }

    void deleteAll() {
        open();
        database.delete("Docs", null, null);
        close();
    }

    void insertDoc(String uniqueId, String timeStart, String timeEnd, String date, int intDate,
                   String clientId, String clientName, String sum, String consign, String withDocs,
                   String comment, String priceType, String latitude, String longitude) {
        // The values are gathered before open so the connection is held only for the insert
        // itself; the consign argument is stored under the column key consig.
        ContentValues cValues = new ContentValues();
        cValues.put("idUnique", uniqueId);
        cValues.put("time_start", timeStart);
        cValues.put("time_end", timeEnd);
        cValues.put("date", date);
        cValues.put("intDate", intDate);
        cValues.put("clientId", clientId);
        cValues.put("clientName", clientName);
        cValues.put("sum", sum);
        cValues.put("consig", consign);
        cValues.put("with_docs", withDocs);
        cValues.put("comment", comment);
        cValues.put("pricelist", priceType);
        cValues.put("latitude", latitude);
        cValues.put("longitude", longitude);
        open();
        database.insert("Docs", null, cValues);
        close();
    }
}
