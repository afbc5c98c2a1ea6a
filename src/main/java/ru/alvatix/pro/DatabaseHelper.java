/*
 * Opens the app's SQLite database named "sm" at schema version 10 and hands creation of each of
 * the six tables to its table class.
 */
package ru.alvatix.pro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    Context context;

    public DatabaseHelper(Context context) {
        super(context, "sm", null, 10);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ProductsTable.createTable(db);
        ClientsTable.createTable(db);
        DocsTable.createTable(db);
        OrdersTable.createTable(db);
        PricelistsTable.createTable(db);
        GpsTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any version change every table is dropped and recreated empty, so stored rows are
        // discarded rather than migrated.
        ProductsTable.dropTable(db);
        ClientsTable.dropTable(db);
        DocsTable.dropTable(db);
        OrdersTable.dropTable(db);
        PricelistsTable.dropTable(db);
        GpsTable.dropTable(db);
    }
}
