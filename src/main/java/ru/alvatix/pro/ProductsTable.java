/*
 * Manages the Products table, which also serves as working state for the document being viewed.
 * Its quantity column holds the line quantities and its price column holds the price currently
 * shown. setPriceFromIndex picks a price out of defaultPrice. setQuantity loads a document's
 * quantities, clearQuantities resets them, and sumQuantity totals them. Each method opens a new
 * helper and closes it when done.
 */
package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ProductsTable {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    ProductsTable(Context c) {
        context = c;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("create table Products("
                + "_id integer primary key autoincrement, productID"
                + " text not null, groupFlag integer, parentID"
                + " text not null, productName text not null, latinName"
                + " text not null, article"
                + " text not null, price text not null, "
                + "defaultPrice text not null, stock"
                + " integer, quantity integer, image"
                + " text not null, box text not null, "
                + "unit text not null);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Products");
        createTable(database);
    }

    private void open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Resets every row to zero, not only the rows of the current document.
     */
    void clearQuantities() {
        open();
        database.execSQL("UPDATE Products SET "
                + "quantity = 0;");
        close();
    }

    public void close() {
        helper.close();
    }

    void deleteAll() {
        open();
        database.delete("Products", null, null);
        close();
    }

    @SuppressLint("Range")
    void setPriceFromIndex(int index) {
        ContentValues cv = new ContentValues();
        open();
        Cursor c = database.rawQuery("SELECT  * FROM Products", null);
        database.beginTransaction();
        try {
            while (c.moveToNext()) {
                String id = Integer.toString(c.getInt(c.getColumnIndex("_id")));
                String price = c.getString(c.getColumnIndex("defaultPrice"));
                // defaultPrice holds several prices joined by "!", and index picks one of them, so
                // "10.50!9.80" with index 1 writes "9.80". A plain "0" is skipped. Any exception,
                // such as an index past the last part, skips setTransactionSuccessful, and
                // endTransaction then rolls back every update made in the loop.
                if(!price.equals("0")) {
                    String newPrice = price.split("!")[index];
                    cv.put("price", newPrice);
                    database.update("Products", cv, "_id=? ", new String[]{id});
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        c.close();
        close();
    }

    /**
     * Adds quantity across all rows, which gives the piece count of the loaded document.
     */
    int sumQuantity() {
        open();
        Cursor c = database.rawQuery("SELECT SUM(quantity) FROM "
                + "Products", null);
        c.moveToFirst();
        int sum = c.getInt(0);
        c.close();
        close();
        return sum;
    }

    /**
     * Matches on productID rather than _id; every row with that id gets the quantity, and none
     * does if the id is unknown.
     */
    void setQuantity(String productId, int quantity) {
        ContentValues cv = new ContentValues();
        cv.put("quantity", quantity);
        open();
        database.update("Products", cv, "productID=? ", new String[]{productId});
        close();
    }
}
