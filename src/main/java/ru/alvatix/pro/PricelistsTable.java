/*
 * Holds the price list catalogue, where each row pairs a type code with a display name and an
 * indx. ViewDocActivity looks up a row by type and passes its indx to
 * ProductsTable.setPriceFromIndex to choose a price. Only schema setup and a full clear are
 * offered here.
 */
package ru.alvatix.pro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PricelistsTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    PricelistsTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Pricelists("
                + "_id integer primary key autoincrement, "
                + "type text not null, name text not null, "
                + "indx integer);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Pricelists");
        createTable(database);
    }

    private void open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    void deleteAll() {
        open();
        database.delete("Pricelists", null, null);
        close();
    }
}
