/*
 * Defines the Clients table schema and lets callers empty it. DatabaseHelper calls the static
 * createTable and dropTable while it builds or rebuilds the database. An instance instead opens
 * its own helper for each operation, runs one statement and closes the helper again.
 */
package ru.alvatix.pro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ClientsTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    ClientsTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Clients(_id  integer primary key autoincrement, "
                + "clientID text not null, groupFlag integer, parentID text not null, "
                + "clientName text not null, latinName text not null, "
                + "discount integer, markup integer, "
                + "address text not null, "
                + "info text not null, pricelist integer, "
                + "longitude text not null, latitude text not null, "
                + "route text not null, routeOrder integer);");
    }

    /**
     * Drops the table and recreates it at once, so afterwards Clients exists and is empty.
     */
    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Clients");
        createTable(database);
    }

    /**
     * Builds a new helper and writable connection on every call, and close releases them, so the
     * two are always used as a pair around a single statement.
     */
    private void open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    void deleteAll() {
        open();
        database.delete("Clients", null, null);
        close();
    }
}
