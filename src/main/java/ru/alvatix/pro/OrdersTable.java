/*
 * Keeps document line items in the Orders table, each holding the document's idUnique, a product
 * id and an integer quantity. DatabaseHelper uses the static schema methods. The instance methods
 * open a new helper, run one statement and close it.
 */
package ru.alvatix.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class OrdersTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    OrdersTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Orders("
                + "_id integer primary key autoincrement, idUnique"
                + " text not null, productId text not null, quantity integer);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Orders");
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
     * Removes every line of one document, because each line carries that document's idUnique.
     */
    void deleteById(String id) {
        open();
        database.delete("Orders", "idUnique= ?",
                new String[]{id});
        close();
    }

    void deleteAll() {
        open();
        database.delete("Orders", null, null);
        close();
    }

    /**
     * docId is stored as idUnique, which links the line to its Docs row; ViewDocActivity reads the
     * lines back by that key.
     */
    void insertOrder(String docId, String articul, int quantity) {
        ContentValues values = new ContentValues();
        values.put("idUnique", docId);
        values.put("productId", articul);
        values.put("quantity", quantity);
        open();
        database.insert("Orders", null, values);
        close();
    }
}
