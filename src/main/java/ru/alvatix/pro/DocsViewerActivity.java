/*
 * Shows the saved order documents in a date range as a list grouped by day, with a grand total,
 * and lets the user create, edit, view, copy or delete a document. The range is kept in the
 * "settings" preferences both as display dates and as yyyyMMdd numbers, and those numbers drive
 * every query on the Docs table. Tapping a row records its position and a long press opens the
 * context menu for that same row. Edit, view and create hand the chosen document to the next
 * screen through preferences rather than intent extras. onResume re-reads the range and swaps in a
 * fresh cursor, so changes made on other screens appear on return.
 */
package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DocsViewerActivity extends ListActivity {

    /**
     * Shared "settings" store, opened in onCreate; every editor below comes from it, so prefs must
     * be set before any other method runs.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Write access to the order lines and document headers, used by the copy and delete actions.
     */
    private OrdersTable orderStore;
    private DocsTable docStore;

    /**
     * The activity's own list view; its context menu and item clicks are wired in onCreate.
     */
    ListView docsList;
    /**
     * The selected* fields hold values read from the row at selectedPosition just before a menu
     * action uses them.
     */
    String selectedDocTime;
    boolean copyDenied;
    int selectedPriceType;
    String selectedUniqueId;
    /**
     * intDate* hold yyyyMMdd strings spliced into SQL; date* hold the dd-MM-yyyy text shown in the
     * two date views.
     */
    String intDateFrom;
    String intDateTo;
    String dateFrom;
    String dateTo;
    ProductsTable productsTable;
    /**
     * Cursor shared with the adapter; getView and updateTotal move it directly, so its position is
     * not stable between calls.
     */
    Cursor docsCursor;
    DocsCursorAdapter docsAdapter;
    TextView dateFromView;
    TextView dateToView;
    String agentId;

    /**
     * Switched to at least two decimals in onCreate, so 12.5 prints as "12.50" and 7 as "7.00".
     */
    DecimalFormat amountFormat = new DecimalFormat("#.##");

    /**
     * Full column set of a Docs row; the adapter, menu actions and totals all read from these
     * columns by name.
     */
    private final String[] docColumns = new String[] { BaseColumns._ID, "idUnique", "time_start", "time_end", "date", "intDate", "clientId", "clientName", "sum", "consig", "with_docs", "comment", "pricelist", "latitude", "longitude" };

    /**
     * Columns of an order line; rows link to their document through idUnique.
     */
    private final String[] orderColumns = new String[] { BaseColumns._ID, "idUnique", "productId", "quantity" };
    Cursor orderCursor;

    /**
     * Counts the documents stored under one day, for the section header; the range with equal
     * bounds matches only that exact intDate.
     */
    private int countDocsForDay(String intDate) {
        Cursor c;
        Integer totalDocs;

        String select;

        // Opens its own helper and database, so the cursor is closed before the database to
        // release both before returning.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        select = "intDate >= " + intDate + " AND intDate <= " + intDate;
        c = db.query("Docs", docColumns, select, null, null, null, null);
        totalDocs = c.getCount();
        c.close();
        db.close();
        return totalDocs;
    }

    /**
     * Returns an open cursor over documents whose intDate lies in the inclusive range; yyyyMMdd
     * numbers sort in calendar order, so 20240105 falls between 20240101 and 20240131.
     */
    private Cursor queryDocsBetween(String dateFrom, String dateTo) {
        Cursor cursor;
        String select;

        // The database is left open here because the returned cursor still reads from it; the
        // caller owns the cursor.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        select = "intDate >= " + dateFrom + " AND intDate <= " + dateTo;
        cursor = db.query("Docs", docColumns, select, null, null, null, null);
        return cursor;
    }

    /**
     * Looks up the order lines of one document; the id goes in as a bound argument, and the cursor
     * is also stored in orderCursor for the copy loop.
     */
    private Cursor queryOrderItems(String uniqueId) {
        Cursor cursor;
        String select;

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        select = "idUnique=?";
        cursor = db.query("Orders", orderColumns, select, new String[] { uniqueId }, null, null, null);
        orderCursor = cursor;
        return cursor;
    }

    /**
     * contextAction is the index of the menu item marked checked the next time the menu opens; it
     * records the last action taken.
     */
    int contextAction = 0;
    int selectedPosition = 0;
    /**
     * itemSelected stays false until the first tap, so long presses before any tap show no menu.
     */
    boolean itemSelected = false;

    /**
     * Runs the chosen context action on the row at selectedPosition, which onDocItemClick set and
     * onCreateContextMenu confirmed.
     */
    @SuppressLint("Range")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String selectedClientId;
        String selectedClientName;
        String selectedDocSum;
        String selectedComment;
        String selectedPriceList;
        String selectedLatitude;
        String selectedLongitude;
        // The two flags are read before the switch because both edit and copy need them; a stored
        // "1" means true and anything else means false.
        docsCursor.moveToPosition(selectedPosition);
        String accept = docsCursor.getString(docsCursor.getColumnIndex("with_docs"));
        boolean acceptFlag = accept.equals("1");
        String pay = docsCursor.getString(docsCursor.getColumnIndex("consig"));
        boolean payFlag = pay.equals("1");
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                contextAction = 0;
                showDeleteDialog();
                return (true);
            }
            case R.id.menu_edit: {
                contextAction = 1;
                docsCursor.moveToPosition(selectedPosition);
                selectedUniqueId = docsCursor.getString(docsCursor.getColumnIndex("idUnique"));
                selectedDocTime = docsCursor.getString(docsCursor.getColumnIndex("time_start"));
                selectedPriceType = docsCursor.getInt(docsCursor.getColumnIndex("pricelist"));
                // Edit passes the whole document, including its flags, creation time and
                // coordinates, through preferences, where EditDocActivity reads it.
                prefsEditor = prefs.edit();
                prefsEditor.putString("current_pricetype", Integer.toString(selectedPriceType));
                prefsEditor.putString("current_doc_time_create", selectedDocTime);
                prefsEditor.putString("current_unique_id", selectedUniqueId);
                prefsEditor.putString("current_client_name", docsCursor.getString(docsCursor.getColumnIndex("clientName")));
                prefsEditor.putString("current_client_id", docsCursor.getString(docsCursor.getColumnIndex("clientId")));
                prefsEditor.putString("total_sum", docsCursor.getString(docsCursor.getColumnIndex("sum")));
                prefsEditor.putString("doc_comment", docsCursor.getString(docsCursor.getColumnIndex("comment")));
                prefsEditor.putString("latitude", docsCursor.getString(docsCursor.getColumnIndex("latitude")));
                prefsEditor.putString("longitude", docsCursor.getString(docsCursor.getColumnIndex("longitude")));
                prefsEditor.putBoolean("doc_with_docs_flag", acceptFlag);
                prefsEditor.putBoolean("doc_payment_type", payFlag);
                prefsEditor.apply();
                Intent intent = new Intent(DocsViewerActivity.this, EditDocActivity.class);
                startActivity(intent);
                return (true);
            }
            case R.id.menu_view: {
                contextAction = 2;
                docsCursor.moveToPosition(selectedPosition);
                selectedUniqueId = docsCursor.getString(docsCursor.getColumnIndex("idUnique"));
                selectedPriceType = docsCursor.getInt(docsCursor.getColumnIndex("pricelist"));
                // View passes a smaller set than edit: no time, coordinates or flags.
                prefsEditor = prefs.edit();
                prefsEditor.putString("current_pricetype", Integer.toString(selectedPriceType));
                prefsEditor.putString("current_unique_id", selectedUniqueId);
                prefsEditor.putString("current_client_name", docsCursor.getString(docsCursor.getColumnIndex("clientName")));
                prefsEditor.putString("current_client_id", docsCursor.getString(docsCursor.getColumnIndex("clientId")));
                prefsEditor.putString("total_sum", docsCursor.getString(docsCursor.getColumnIndex("sum")));
                prefsEditor.putString("doc_comment", docsCursor.getString(docsCursor.getColumnIndex("comment")));
                prefsEditor.apply();
                Intent intent = new Intent(DocsViewerActivity.this, ViewDocActivity.class);
                startActivity(intent);
                return (true);
            }
            case R.id.menu_copy: {
                // The cb_deny_copy setting, read once in onCreate, blocks copying and only shows a
                // toast.
                if (copyDenied) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Действие запрещено!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    contextAction = 3;
                    docsCursor.moveToPosition(selectedPosition);
                    // New id is agent id plus current time in tenths of a second: agent "7" at
                    // 1234567 ms gives "7" + "12345" = "712345".
                    String todayUniqueId = agentId + ((System.currentTimeMillis()) / 100);
                    Calendar todayCal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    String todayDate = sdf.format(todayCal.getTime());
                    sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String nowTime = sdf.format(todayCal.getTime());
                    // yyyyMMdd form of today becomes the copy's intDate, so the copy is dated
                    // today rather than on the source document's day.
                    sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String nowIntDate = sdf.format(todayCal.getTime());
                    selectedClientName = docsCursor.getString(docsCursor.getColumnIndex("clientName"));
                    selectedClientId = docsCursor.getString(docsCursor.getColumnIndex("clientId"));
                    selectedDocSum = docsCursor.getString(docsCursor.getColumnIndex("sum"));
                    selectedComment = docsCursor.getString(docsCursor.getColumnIndex("comment"));
                    selectedPriceList = docsCursor.getString(docsCursor.getColumnIndex("pricelist"));
                    selectedLatitude = docsCursor.getString(docsCursor.getColumnIndex("latitude"));
                    selectedLongitude = docsCursor.getString(docsCursor.getColumnIndex("longitude"));
                    // The copy keeps the source client, sum, payment and documents flags, comment,
                    // price list and coordinates, but takes the new id and today's date and time
                    // for both start and end.
                    docStore.insertDoc(todayUniqueId, nowTime, nowTime, todayDate, Integer.parseInt(nowIntDate),selectedClientId, selectedClientName, selectedDocSum, pay, accept, selectedComment, selectedPriceList, selectedLatitude, selectedLongitude);
                    // The source id is read after the insert; the source row is still read here
                    // because docsCursor has not been requeried yet.
                    selectedUniqueId = docsCursor.getString(docsCursor.getColumnIndex("idUnique"));
                    String productId;
                    int itemQuantity;
                    // Each order line of the source is re-inserted under the new id with the same
                    // product and quantity, so the copy's sum matches its lines.
                    queryOrderItems(selectedUniqueId);
                    orderCursor.moveToFirst();
                    while (!orderCursor.isAfterLast()) {
                        itemQuantity = orderCursor.getInt(orderCursor.getColumnIndex("quantity"));
                        productId = orderCursor.getString(orderCursor.getColumnIndex("productId"));
                        orderStore.insertOrder(todayUniqueId, productId, itemQuantity);
                        orderCursor.moveToNext();
                    }
                    orderCursor.close();
                    // Requery pulls in the new row, which shows only if today lies within the
                    // selected range; the total is then rebuilt.
                    docsCursor.requery();
                    docsAdapter.notifyDataSetChanged();
                    updateTotal();
                }
                return (true);

            }
            case R.id.menu_cancel: {
                // Cancel sets the same index as view, so view is the item checked the next time
                // the menu opens.
                contextAction = 2;
                return (true);
            }
        }
        return (super.onContextItemSelected(item));
    }

    /**
     * Adds a date header above the first row of each day and alternating stripes to the other
     * rows.
     */
    private class DocsCursorAdapter extends SimpleCursorAdapter {

        DocsCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        @SuppressLint("Range")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView moves the shared docsCursor to this position, so the reads below refer
            // to this row.
            View v = super.getView(position, convertView, parent);
            TextView dsHeaderView = v.findViewById(R.id.dateSectionHeaderView);
            String currentDocDate;
            String dateAbove = "";
            String currentDocIntDate;
            currentDocDate = docsCursor.getString(docsCursor.getColumnIndex("date"));
            currentDocIntDate = docsCursor.getString(docsCursor.getColumnIndex("intDate"));
            // Steps back one row to compare dates and then forward again, leaving the cursor on
            // this row; the first row keeps an empty dateAbove and so always gets a header.
            if (!docsCursor.isFirst()) {
                docsCursor.moveToPrevious();
                dateAbove = docsCursor.getString(docsCursor.getColumnIndex("date"));
                docsCursor.moveToNext();
            }
            // Same date as the row above means no header; stripes follow list position, so a
            // non-header row at an even position is grey and one at an odd position is white.
            if ((dateAbove != null) && (dateAbove.equals(currentDocDate))) {
                dsHeaderView.setVisibility(View.GONE);
                if (position % 2 == 0) {
                    v.setBackgroundColor(Color.rgb(238, 233, 233));
                } else {
                    v.setBackgroundColor(Color.rgb(255, 255, 255));
                }
            } else {
                dsHeaderView.setVisibility(View.VISIBLE);
                v.setBackground(null); // a recycled striped row keeps no stripe under the header
                // Header text is the date with dots and a count of that day's documents, from a
                // separate query.
                int docsPerDay = countDocsForDay(currentDocIntDate);
                String sDocsPerDay = Integer.toString(docsPerDay);
                String docsText = " документов";
                // Word form picked by last digit and then corrected for 5 to 20: 21 ends in 1 and
                // keeps the singular, while 12 ends in 2 but 5 < 12 < 21 switches it to the
                // plural.
                if (sDocsPerDay.endsWith("1")) {docsText = " документ";}
                else if (sDocsPerDay.endsWith("2") || sDocsPerDay.endsWith("3") || sDocsPerDay.endsWith("4")) {docsText = " документа";}
                if ((docsPerDay > 4 && docsPerDay < 21 || docsPerDay == 11)) {docsText = " документов";}
                dsHeaderView.setText(currentDocDate.replace("-", ".") + " (" + docsPerDay + docsText + ")");
            }
            return v;
        }
    }

    /**
     * A tap only records the row; actions need a later long press on the same row.
     */
    private void onDocItemClick(AdapterView l, View v, int position, long id) {
        itemSelected = true;
        selectedPosition = position;
    }

    /**
     * Removes the order lines and then the header of the document picked in showDeleteDialog, then
     * refreshes the list and the total.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int whichButton) {
        orderStore.deleteById(selectedUniqueId);
        docStore.deleteById(selectedUniqueId);
        docsCursor.requery();
        docsAdapter.notifyDataSetChanged();
        updateTotal();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int whichButton) {

    }

    /**
     * Reads the target row's id into selectedUniqueId before the dialog appears, since the confirm
     * handler deletes by that field.
     */
    @SuppressLint("Range")
    private void showDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        docsCursor.moveToPosition(selectedPosition);
        selectedUniqueId = docsCursor.getString(docsCursor.getColumnIndex("idUnique"));
        String selectedClientName = docsCursor.getString(docsCursor.getColumnIndex("clientName"));
        String selectedDocSum = docsCursor.getString(docsCursor.getColumnIndex("sum"));
        alert.setTitle("Удалить документ: " + selectedClientName + " (" + selectedDocSum + ") ?");
        alert.setPositiveButton("Да", (dialog, whichButton) -> onDeleteConfirmed(dialog, whichButton));
        alert.setNegativeButton("Нет", (dialog, whichButton) -> onDeleteCancelled(dialog, whichButton));
        alert.show();
    }

    /**
     * Loads the date range into fields and views; with force true it resets all four keys to
     * today, otherwise it only fills keys that are empty and keeps a stored range.
     */
    private void initDateRange(boolean force) {
        Calendar todayCal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String todayDate = sdf.format(todayCal.getTime());
        if (prefs.getString("date_from", "").equals("") || force) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("date_from", todayDate);
            prefsEditor.apply();
        }
        if (prefs.getString("date_to", "").equals("") || force) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("date_to", todayDate);
            prefsEditor.apply();
        }
        // The numeric form is written by the same rules, so on a first run both forms start on the
        // same day.
        sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayIntDate = sdf.format(todayCal.getTime());
        if (prefs.getString("int_date_from", "").equals("") || force) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("int_date_from", todayIntDate);
            prefsEditor.apply();
        }
        if (prefs.getString("int_date_to", "").equals("") || force) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("int_date_to", todayIntDate);
            prefsEditor.apply();
        }
        intDateFrom = prefs.getString("int_date_from", "");
        intDateTo = prefs.getString("int_date_to", "");
        dateFrom = prefs.getString("date_from", "");
        dateTo = prefs.getString("date_to", "");
        dateFromView = findViewById(R.id.tvDateFrom);
        dateToView = findViewById(R.id.tvDateTo);
        dateFromView.setText(dateFrom);
        dateToView.setText(dateTo);
    }

    /**
     * Sums the sum column of every row in docsCursor and shows it; the cursor is left past its
     * last row.
     */
    @SuppressLint("Range")
    private void updateTotal() {
        BigDecimal totalSum = new BigDecimal(0);
        TextView grandTotalView = findViewById(R.id.tvGrandTotal);
        docsCursor.moveToFirst();
        while (!docsCursor.isAfterLast()) {
            // Each float passes through BigDecimal.valueOf, so adding many rows does not pile up
            // float rounding in the running total.
            totalSum = totalSum.add(BigDecimal.valueOf(docsCursor.getFloat(docsCursor.getColumnIndex("sum"))));
            docsCursor.moveToNext();
        }
            grandTotalView.setText(getString(R.string.total, amountFormat.format(totalSum)));
    }

    /**
     * Returns true only when the GPS provider is on and, on Android M and later, fine location
     * permission is held; otherwise it opens the location settings or asks for the permission
     * under request code 101 and returns false.
     */
    private boolean checkGpsPermission() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps_enabled) {
            Toast toast = Toast.makeText(getApplicationContext(), "Необходимо разрешение на использование GPS в настройках Вашего устройства!", Toast.LENGTH_SHORT);
            toast.show();
            final Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
            return false;
        } else {
            boolean permGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION));
            if (!permGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        101);
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a new document: checks GPS when both GPS settings are on, clears the current-document
     * keys, zeroes product quantities and opens TempDocActivity.
     */
    @SuppressLint("SuspiciousIndentation")
    public void createDocButtonClick(View view) {
        if (prefs.getBoolean("use_gps", false) && prefs.getBoolean("use_geotracking", false)) {
            if (!checkGpsPermission()) return;
        }
        prefsEditor = prefs.edit();
        prefsEditor.putString("current_client_id", "0");
        prefsEditor.putString("current_client_name", "");
        prefsEditor.putInt("current_client_discount", 0);
        prefsEditor.putInt("current_client_markup", 0);
        prefsEditor.putString("total_sum", "0.00");
        // The new document id is built like a copy's: agent id plus the time in tenths of a
        // second.
        prefsEditor.putString("current_unique_id", agentId + ((System.currentTimeMillis()) / 100));
        prefsEditor.putString("latitude", "");
        prefsEditor.putString("longitude", "");
        prefsEditor.apply();
        // The products table is opened only to clear quantities and then closed again before the
        // next screen starts.
        productsTable = new ProductsTable(this);
        productsTable.clearQuantities();
        productsTable.close();
        Intent intent = new Intent(DocsViewerActivity.this, TempDocActivity.class);
        startActivity(intent);
    }

    /**
     * Turns off activation and empties the stored key code; callers add a reset_reason on their
     * own editor.
     */
    public void resetActivation() {
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("act_done", false);
        prefsEditor.putString("keycode", "");
        prefsEditor.apply();
    }

    public void imDatePickClick(View view) {
        Intent intent = new Intent(DocsViewerActivity.this, DatePickerActivity.class);
        startActivity(intent);
    }

    /**
     * Checks clock and licence state first, then loads settings, resets the range to today and
     * binds the list, the total and the click handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderStore = new OrdersTable(this);
        docStore = new DocsTable(this);
        setContentView(R.layout.docs_view_layout);
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Stored timestamp is in seconds; a saved value later than now means the clock was set
        // back, which resets activation and finishes the activity.
        long savedTimestamp = prefs.getLong("timestamp", 0);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        prefsEditor = prefs.edit();
        if (savedTimestamp > currentTimestamp) {
            resetActivation();
            prefsEditor.putString("reset_reason", "time_changed");
            prefsEditor.apply();
            Toast toast = Toast.makeText(getApplicationContext(), "В устройстве было изменено системное время! Для продолжения работы перезапустите приложение и пройдите активацию.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        } else {
            prefsEditor.putLong("timestamp", currentTimestamp);
            // commit writes synchronously, so the new timestamp is on disk before the list loads.
            prefsEditor.commit();
        }
        String licenseType = prefs.getString("license_type", "");
        long activationTime = prefs.getLong("activation_time", 0);
        // Days used come from whole-day integer division: 950400 seconds is 11 days, so daysLeft
        // is 10 - 11 = -1 and licence type "1" is reset.
        long timeDiff = currentTimestamp - activationTime;
        long daysUsed = Math.round((double) (timeDiff / 86400));
        long daysLeft = 10 - daysUsed;
        if (licenseType.equals("1") && daysLeft < 0) {
            resetActivation();
            prefsEditor.putString("reset_reason", "license_end");
            prefsEditor.commit();
            Toast toast = Toast.makeText(getApplicationContext(), "Срок действия вашей лицензии истек! Для продолжения работы перезапустите приложение и пройдите активацию.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
        amountFormat.setMinimumFractionDigits(2);
        agentId = prefs.getString("agent_id", "");
        copyDenied = prefs.getBoolean("cb_deny_copy", false);
        // force true sets the range to today each time the activity is created.
        initDateRange(true);
        docsList = getListView();
        registerForContextMenu(docsList);
        String[] sourceFields = new String[] { "clientName", "sum" };
        int[] targetViews = new int[] { R.id.tvDocClientName, R.id.tvDocSum };
        // The first cursor is built before the adapter so getView and updateTotal have rows to
        // read.
        docsCursor = queryDocsBetween(intDateFrom, intDateTo);
        docsAdapter = new DocsCursorAdapter(this, R.layout.docs_list_layout, docsCursor, sourceFields, targetViews, 0);
        setListAdapter(docsAdapter);
        updateTotal();
        docsList.setSelector(R.drawable.listitem_background);
        OnItemClickListener itemClickListener = (l, v, position, id) -> onDocItemClick(l, v, position, id);
        docsList.setOnItemClickListener(itemClickListener);
        docsCursor.close();
    }

    /**
     * Builds the menu only when the long-pressed row is the row last tapped; any other row gets no
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position == selectedPosition && itemSelected) {
            super.onCreateContextMenu(menu, v, menuInfo);
            new MenuInflater(this).inflate(R.menu.tempdoc_context, menu);
            // Marks the item at index contextAction, the last action taken, as checked.
            MenuItem item = menu.getItem(contextAction);
            item.setChecked(true);
            return;
        }
    }

    /**
     * Re-reads the stored range without forcing it and swaps in a fresh cursor; changeCursor
     * closes the previous cursor.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initDateRange(false);
        docsCursor = queryDocsBetween(intDateFrom, intDateTo);
        docsAdapter.changeCursor(docsCursor);
        docsAdapter.notifyDataSetChanged();
        updateTotal();
    }
}
