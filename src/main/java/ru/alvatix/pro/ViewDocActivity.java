/*
 * Shows a saved document read-only as a list of its products, each with a price and a line sum.
 * onCreate reads the price list and client from preferences and copies the document's Orders
 * quantities into Products. It then recomputes prices for the client and lists every product whose
 * quantity is above zero. Leaving through the close button or Back sets all quantities back to
 * zero.
 */
package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class ViewDocActivity extends ListActivity {
    Cursor ordersCursor;
    Cursor productsCursor;
    Cursor clientCursor;
    Cursor pricelistCursor;
    String uniqueId;
    String docCreateTime;
    int mode;
    boolean discountsEnabled;
    /**
     * False means the next click on the sum shows the piece count; onSumTvClick flips it after
     * each switch.
     */
    boolean showingTotal;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    ProductAdapter productAdapter;
    private ProductsTable productsTable;
    ListView listView;
    String priceType;
    String priceListTitle;
    int priceListIndex;
    String agentId;
    TextView priceListView;

    private final String[] orderColumns = new String[]{"_id", "idUnique", "productId",
            "quantity"};

    private final String[] productColumns = new String[]{"_id", "productID", "groupFlag",
            "parentID", "productName", "latinName", "price",
            "defaultPrice", "stock", "quantity", "article"};

    private final String[] clientColumns = new String[]{"_id", "clientID", "groupFlag",
            "parentID", "clientName", "discount",
            "markup", "address", "info"};

    private final String[] pricelistColumns = new String[]{"type", "name", "indx"};

    /**
     * Shows at most two decimals, and the minimum of two set later means 5 is shown as 5.00.
     */
    DecimalFormat priceFormat = new DecimalFormat("#.##");

    /**
     * Stores the cursor in clientCursor and also returns it; the caller moves to the first row and
     * closes the cursor.
     */
    private Cursor queryClient(String id) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        clientCursor = database.query("Clients", clientColumns, "clientID = ?",
                new String[]{id}, null, null, null);
        return clientCursor;
    }

    private Cursor queryOrders(String idUnique) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ordersCursor = database.query("Orders", orderColumns, "idUnique=?",
                new String[]{idUnique}, null, null, null);
        return ordersCursor;
    }

    /**
     * Returns the name from the last row whose type equals id, or an empty string when no row
     * matches. The query already filters by type, so the check in the loop only repeats that
     * filter.
     */
    @SuppressLint("Range")
    private String getPriceListName(String id) {
        String pricelistName = "";
        Cursor c = queryPricelists(id);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (c.getString(c.getColumnIndex("type")).equals(id)) {
                pricelistName = c.getString(c.getColumnIndex("name"));
            }
            c.moveToNext();
        }
        c.close();
        return pricelistName;
    }

    private Cursor queryPricelists(String id) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.query("Pricelists", pricelistColumns, "type = ?",
                new String[]{id}, null, null, null);
    }

    /**
     * Returns only rows with a quantity above zero, which after the restore step in onCreate are
     * the document's lines. The cursor stays open because the adapter and getView read from it.
     */
    private Cursor queryProducts() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        productsCursor = database.query("Products", productColumns, "quantity > 0",
                null, null, null, null);
        return productsCursor;
    }

    private void showDiscountInfo() {
        TextView tvClient = findViewById(R.id.tvClient);
        TextView tvDiscount = findViewById(R.id.tvDiscount);

        tvClient.setText(prefs.getString("current_client_name", ""));

        int discount = prefs.getInt("current_client_discount", 0);
        // A negative discount stands for a markup and is shown as a positive percentage, so -5 is
        // shown as 5%.
        if (discount < 0) {
            tvDiscount.setText("Наценка: " + discount * -1 + "%");
        } else {
            tvDiscount.setText("Скидка: " + discount + "%");
        }
    }

    private void showPieceCount() {
        TextView tvSumDoc = findViewById(R.id.tvSumDoc);
        // Counts pieces by summing Products quantities, so the figure is right only while the
        // document's quantities are loaded.
        tvSumDoc.setText(getString(R.string.pieces, Integer.toString(productsTable.sumQuantity())));
    }

    private void showTotalSum() {
        TextView tvSumDoc = findViewById(R.id.tvSumDoc);
        // Shows the value stored under total_sum; it is not recomputed from the list.
        tvSumDoc.setText(prefs.getString("total_sum", "0.00"));
    }
    // Close button.
    public void close_button_Click(View v) {
        // Zeroes the shared quantities before finishing so products from this document do not stay
        // marked.
        productsTable.clearQuantities();
        productsTable.close();
        finish();
    }

    @SuppressLint("Range")
    public void applyDiscountToPrices() {
        // With cb_discounts off, the prices set by setPriceFromIndex stay as they are.
        if (!discountsEnabled) {
            return;
        }
        int clientDiscount = prefs.getInt("current_client_discount", 0);
        int clientMarkup = prefs.getInt("current_client_markup", 0);
// Add zeroes to keep format decimal (example: 1.20)
        priceFormat.setMinimumFractionDigits(2);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c = database.rawQuery("select * from Products", null);

        // Converts whole percentages into exact fractions, so 10 becomes 0.1.
        BigDecimal decimalDiscount = new BigDecimal(clientDiscount).divide(new BigDecimal(100));
        BigDecimal decimalMarkup = new BigDecimal(clientMarkup).divide(new BigDecimal(100));

        ContentValues cv = new ContentValues();
        database.beginTransaction();

        try {
// Apply discount or markup
            if (clientMarkup == 0) {
                // Without a markup, the price is defaultPrice minus the discount share: 120.00
                // with a discount of 10 gives 120.00 - 12.000 = 108.000, stored as text at that
                // scale. A negative discount raises the price instead.
                while (c.moveToNext()) {
                    String id = Integer.toString(c.getInt(c.getColumnIndex("_id")));
                    BigDecimal defaultPrice = new BigDecimal(c.getString(c.getColumnIndex("defaultPrice")));
                    BigDecimal multipliedPrice = defaultPrice.multiply(decimalDiscount);
                    BigDecimal discountedPrice = defaultPrice.subtract(multipliedPrice);
                    cv.put("price", discountedPrice.toString());
                    database.update("Products", cv, "_id=? ",
                            new String[]{id});
                }
            } else {
                while (c.moveToNext()) {
                    String id = Integer.toString(c.getInt(c.getColumnIndex("_id")));
                    BigDecimal defaultPrice = new BigDecimal(c.getString(c.getColumnIndex("defaultPrice")));
                    // The markup is added first and the discount is then taken from the raised
                    // price. For 100 with a markup of 20 and a discount of 10, the price becomes
                    // 120.0 and then 120.0 - 12.00 = 108.00.
                    BigDecimal increasedPrice = defaultPrice.add(defaultPrice.multiply(decimalMarkup));
                    BigDecimal discountedPrice = increasedPrice.subtract(increasedPrice.multiply(decimalDiscount));
                    cv.put("price", discountedPrice.toString());
                    database.update("Products", cv, "_id=? ",
                            new String[]{id});
                }
            }
            // Reached only if every row was processed. An exception, such as a defaultPrice that
            // BigDecimal cannot parse, skips this line, and endTransaction rolls back all the
            // updates.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            // Because this runs in finally, price_changed is cleared even when the updates were
            // rolled back.
            editor = prefs.edit();
            editor.putBoolean("price_changed", false);
            editor.apply();
        }
        c.close();
        database.close();
    }

    @Override
    public void onBackPressed() {
        // Uses the same teardown as the close button, zeroing quantities before finishing.
        productsTable.clearQuantities();
        productsTable.close();
        finish();
    }

    @Override
    @SuppressLint("Range")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tempdoc_onlyview_layout);
// Restore preferences
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        agentId = prefs.getString("agent_id", "");
        discountsEnabled = prefs.getBoolean("cb_discounts", false);

        long lastTimestamp = prefs.getLong("timestamp", 0);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        editor = prefs.edit();

        // A stored timestamp later than the current time means the clock went backwards. In that
        // case act_done and keycode are cleared, a reset reason is saved and the activity is
        // finished. finish only schedules the close, so the setup below still runs in this call.
        if (lastTimestamp > currentTimestamp) {
            editor.putBoolean("act_done", false);
            editor.putString("keycode", "");
            editor.putString("reset_reason", "time_changed");
            editor.apply();
            finish();
        } else {
            // Otherwise the current time in seconds becomes the reference for the next check.
            editor.putLong("timestamp", currentTimestamp);
            editor.apply();
        }

        priceType = prefs.getString("current_pricetype", "1");
        priceListTitle = getString(R.string.pricelist, getPriceListName(priceType));
        priceListView = findViewById(R.id.priceListInfo);
        priceListView.setText(priceListTitle);

        // A Pricelists row for priceType must exist. Its indx chooses which of the "!"-separated
        // default prices becomes the base price.
        pricelistCursor = queryPricelists(priceType);
        pricelistCursor.moveToFirst();
        priceListIndex = pricelistCursor.getInt(pricelistCursor.getColumnIndex("indx"));
        pricelistCursor.close();
        productsTable = new ProductsTable(this);
        productsTable.setPriceFromIndex(priceListIndex);
        productsTable.close();
// Add zeroes to keep format decimal (example: 1.20)
        priceFormat.setMinimumFractionDigits(2);

        listView = getListView();
        registerForContextMenu(listView);
        mode = 1;
        productsTable = new ProductsTable(this);

        // current_unique_id picks the document; the Orders rows with that id supply its lines.
        uniqueId = prefs.getString("current_unique_id", "");
        docCreateTime = prefs.getString("current_doc_time_create", "");

        ordersCursor = queryOrders(uniqueId);
        clientCursor = queryClient(prefs.getString("current_client_id", "0"));
        clientCursor.moveToFirst();

        // A client row for current_client_id must exist. Its discount and markup are copied to
        // preferences, where showDiscountInfo and applyDiscountToPrices read them.
        editor = prefs.edit();
        editor.putInt("current_client_discount", clientCursor.getInt(clientCursor.getColumnIndex("discount")));
        editor.putInt("current_client_markup", clientCursor.getInt(clientCursor.getColumnIndex("markup")));
        editor.apply();
        clientCursor.close();

        showDiscountInfo();
// Restore base products quantity
        ordersCursor.moveToFirst();
        // Each order line sets the quantity on the product with the matching productID. Products
        // not in the order keep their current quantity, which the exit handlers reset to zero.
        while (!ordersCursor.isAfterLast()) {
            int quantity = ordersCursor.getInt(ordersCursor.getColumnIndex("quantity"));
            String productId = ordersCursor.getString(ordersCursor.getColumnIndex("productId"));
            productsTable.setQuantity(productId, quantity);
            ordersCursor.moveToNext();
        }
        ordersCursor.close();

        // Runs after the price list step, so any discount replaces those prices, and before
        // queryProducts, so the list reads the final prices.
        applyDiscountToPrices();

        String[] from = new String[]{"productName", "quantity", "price"};
        int[] to = new int[]{R.id.tvProductName, R.id.tvQuantity, R.id.tvTempDocPrice};
        productsCursor = queryProducts();
        productAdapter = new ProductAdapter(this, R.layout.tempdoc_list_layout, productsCursor, from, to, 0);
        setListAdapter(productAdapter);
        showTotalSum();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSumTvClick(View v) {
        // The first click shows the piece count, the next one brings the total back, and so on.
        if (!showingTotal) {
            showPieceCount();
        } else {
            showTotalSum();
        }
        showingTotal = !showingTotal;
    }

    private class ProductAdapter extends SimpleCursorAdapter {
        ProductAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @SuppressLint("Range")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView moves the adapter's cursor to this position, and productsCursor is
            // that same cursor, so the reads below come from this row.
            View rowView = super.getView(position, convertView, parent);
            TextView tvTempDocPrice = rowView.findViewById(R.id.tvTempDocPrice);
            TextView tvNumber = rowView.findViewById(R.id.tvNumber);
            // Row numbers shown to the user start at 1.
            tvNumber.setText(String.valueOf(position + 1));

// Setting zebra color
            if (position % 2 == 0) {
                // Even positions, including the first row, are light grey and odd positions are
                // white.
                rowView.setBackgroundColor(Color.rgb(238, 233, 233));
            } else {
                rowView.setBackgroundColor(Color.rgb(255, 255, 255));
            }
            int quantity = productsCursor.getInt(productsCursor.getColumnIndex("quantity"));
            // Commas are replaced with dots because BigDecimal accepts only a dot as the decimal
            // separator.
            BigDecimal price = new BigDecimal(productsCursor.getString(productsCursor.getColumnIndex("price")).replace(",", "."));
            BigDecimal sum = price.multiply(new BigDecimal(quantity));

            TextView tvTempDocSum = rowView.findViewById(R.id.tvTempDocSum);
            // The line sum is price times quantity, so 108.000 x 3 = 324.000 is shown as 324.00.
            tvTempDocSum.setText(priceFormat.format(sum));
            tvTempDocPrice.setText(priceFormat.format(price));
            return rowView;
        }
    }
}
