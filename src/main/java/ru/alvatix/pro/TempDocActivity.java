/*
 * Keeps a draft order document whose lines are the Products rows with quantity > 0, shown through
 * TempDocAdapter with a running row number and line sum. Most state is exchanged with the client
 * picker, product viewer and extras screens through the "settings" SharedPreferences, so prefs
 * keys act as shared fields. onCreate resets the document keys and opens client selection;
 * onResume then reapplies the price list and client discounts, requeries the rows and recomputes
 * the total. Back or close goes through confirmSave, which writes order rows, a document header
 * and optionally a GPS point, then zeroes all quantities. A location fix is saved to prefs as it
 * arrives and read back only when the document is saved.
 */
package ru.alvatix.pro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements QuantityListener so the QuantityDialog opened from the edit context item hands the
 * typed quantity back to onQuantityEntered.
 */
public class TempDocActivity extends ListActivity 
	implements QuantityDialog.QuantityListener {
	/**
	 * Used for every quantity and price change on Products: setQuantity, sumQuantity,
	 * setPriceFromIndex and clearQuantities.
	 */
	private ProductsTable productsTable;
    /**
     * The "settings" store shared with the client and product screens; reads after apply() see the
     * new values at once.
     */
    SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	
	 ListView listView;
	 TextView priceListView;
	 /**
	  * Best fix kept by onLocationChanged; it starts null, so the first fix is always accepted.
	  */
	 Location lastLocation;
	 
     boolean discountsEnabled;
     LocationManager locationManager;
     String latitude;
     String longitude;	 	 	 	 	 
     /**
      * HH:mm captured when the activity is created; stored in both the document header and the GPS
      * point.
      */
     String startTime;
     String clientId;
     String paymentCode;
     String withDocsCode;
     /**
      * Price list type used while no client is chosen; both this and priceType default to "1".
      */
     String mainPriceList;
     String priceType;
     /**
      * productID of the row picked in the context menu; onQuantityEntered writes the new quantity
      * to this product.
      */
     String selectedProductId;
     String totalSum;
     String priceListName;

     /**
      * Value of the "indx" column of the chosen Pricelists row, passed to
      * productsTable.setPriceFromIndex.
      */
     int priceListIndex;

     /**
      * Flipped by sum_tv_Click to pick between the money total and the item count.
      */
     boolean showingSum;
     boolean withDocs;
     /**
      * Read from prefs in saveDocument and turned into the "1"/"0" codes stored in the header.
      */
     boolean paymentType;

 	/**
 	 * Shared projection for all three Products queries; the adapter, calculateTotal and
 	 * saveDocument read quantity, price and productID from it.
 	 */
 	private final String[] productColumns = {
			"_id", "productID", "groupFlag", "parentID", "productName", "latinName",
         	"price", "defaultPrice", "stock", "quantity", "article"};
 	
 	private final String[] priceListColumns = {
 	  	    "type", "name", "indx"};
    	    	
	/**
	 * Document lines (quantity > 0); backs the adapter, is requeried after every change, walked by
	 * calculateTotal and saveDocument, and closed in onDestroy.
	 */
	Cursor docCursor;
	/**
	 * Single-row cursors; each is closed before being replaced in onContextItemSelected.
	 */
	Cursor editCursor;
	Cursor contextCursor;
	
	/**
	 * Together with setMinimumFractionDigits(2) in onCreate this gives exactly two decimals, e.g.
	 * 12.5 shows as "12.50" and 3 as "3.00".
	 */
	DecimalFormat moneyFormat = new DecimalFormat("#.##");
	/**
	 * Index into the inflated context menu that is shown checked next time; set to 0, 1 or 2 by
	 * the delete, edit and cancel choices.
	 */
	int menuAction = 0;

	/**
	 * Last row tapped; the context menu is built only for this row and only after a tap.
	 */
	int selectedPosition = 0;
	boolean positionSelected = false;
	
    String comment;
    private LocationRequest locationRequest;
    DialogFragment editDialog;
    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;

	
	/**
	 * Binds name, quantity and price, then adds a 1-based row number, alternating background and
	 * the line sum price × quantity.
	 */
	private class TempDocAdapter extends SimpleCursorAdapter {
	    TempDocAdapter(Context context, int layout, Cursor c, 
	                   String[] from, int[] to, int flag) {
	      super(context, layout, c, from, to, flag);
	    }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	// CursorAdapter.getView moves the adapter's cursor, which is docCursor, to this
	    	// position, so the reads from docCursor below refer to this row.
	    	View rowView = super.getView(position, convertView, parent);
	    	TextView price = rowView.findViewById(R.id.tvTempDocPrice);
	    	TextView codeView = rowView.findViewById(R.id.tvNumber);
	    	codeView.setText(String.valueOf(position + 1));
	    	int color = Color.rgb(255, 255, 255);
        	// Even positions get grey, odd ones white.
        	if(position%2 == 0){
        		color = Color.rgb(238,233,233);
        	}
        	rowView.setBackgroundColor(color);
        	int qnt = docCursor.getInt(docCursor.getColumnIndexOrThrow("quantity"));
    	    // Prices are stored as text and parsed exactly; price "12.5" with quantity 3 gives
    	    // 37.5, shown as "37.50".
    	    BigDecimal prc = new BigDecimal(docCursor.getString(docCursor.getColumnIndexOrThrow("price")));
     	    BigDecimal ttl = prc.multiply(new BigDecimal(qnt));
     	    TextView sum = rowView.findViewById(R.id.tvTempDocSum);
           	sum.setText(moneyFormat.format(ttl));
           	// Overwrites the raw price text that super.getView bound into the same view with the
           	// two-decimal form.
           	price.setText(moneyFormat.format(prc));
			return rowView;
		}
	}
	TempDocAdapter adapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tempdoc_view_layout);

	    showingSum = false;
	    prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
	    discountsEnabled = prefs.getBoolean("cb_discounts", false);

	    // Timestamps are in seconds; if the stored value is later than now (e.g. stored 1000, now
	    // 900) the clock went back, so activation is cleared with a reason and the screen closes.
	    // finish() only schedules closing, so the rest of onCreate still runs.
	    long prev_time = prefs.getLong("timestamp", 0);
      	long curr_time = System.currentTimeMillis()/1000L;
      	editor = prefs.edit();
	    if(prev_time > curr_time) {
	    	editor.putBoolean("act_done", false);
	    	editor.putString("keycode", "");
	        editor.putString("reset_reason", "time_changed");
	        editor.apply();
	        finish();
	    } else {
	        editor.putLong("timestamp", curr_time);
	        editor.apply();
	    }
			    
	    Calendar calendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        startTime = df.format(calendar.getTime());
        latitude = "";
        longitude = "";
          	    	    
	    // The request exists only when both GPS options are on; otherwise it stays null and
	    // requestLocationUpdates does nothing. It asks for a fix every 5 seconds at high accuracy.
	    if(prefs.getBoolean("use_gps", false) && prefs.getBoolean("use_geotracking", false))
	    	locationRequest = new LocationRequest().setInterval(5000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);	    	
        
	    // Resets the per-document extras so a new document starts from defaults; saveDocument
	    // reads these same keys.
	    editor = prefs.edit();
	    editor.putBoolean("doc_payment_type", false);
	    editor.putBoolean("doc_with_docs_flag", false);
	    editor.putString("doc_comment", "");
	    editor.putString("edit_value", "");
	    editor.apply();

	    moneyFormat.setMinimumFractionDigits(2);
	    mainPriceList = prefs.getString("main_pricelist", "1");
	    priceType = prefs.getString("current_pricetype", "1");
	    
	    priceListView = findViewById(R.id.priceListInfo);
	    productsTable = new ProductsTable(this);
	    
		listView = getListView();
	    registerForContextMenu(listView);
	    
	 	// Resetting the client to "0" here means the check below always succeeds, so client
	 	// selection opens every time a document is started.
	 	editor = prefs.edit();
		editor.putString("current_client_id", "0");
		editor.apply();
		
	    // Shows the stored total_sum; onResume recomputes it from the current rows.
	    showTotalSum();

	    final String[] sqlFrom = {"productName", "quantity", "price"};
	    final int[] to = {R.id.tvProductName, R.id.tvQuantity, R.id.tvTempDocPrice};
	    docCursor = queryInStockProducts();
	    adapter = new TempDocAdapter(this, R.layout.tempdoc_list_layout, docCursor, sqlFrom, to, 0);
	    setListAdapter(adapter);
	    listView.setSelector (R.drawable.listitem_background);

	    // A tap only records the position; onCreateContextMenu uses it to decide whether to build
	    // the menu.
	    AdapterView.OnItemClickListener onItemClickListener = (adapterView, itemView, i, l) -> {
            positionSelected = true;
            selectedPosition = i;
        };

        listView.setOnItemClickListener(onItemClickListener);
	    	    
	    clientId = prefs.getString("current_client_id", "0");
	    if(clientId.equals("0")){
	    	proceedWithClient();
		}
	    
	    locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Saves each non-null fix delivered by the request; saveLocation then removes the updates,
        // so tracking ends after the first saved fix.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
              
              for (Location location : locationResult.getLocations()) {
                  if (location != null) {
                      saveLocation(location);
                  }
              }
            };
        }; 
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // 101 is the request code used in onStart; on grant the last known location is fetched, on
	    // denial only a toast is shown.
	    if (requestCode == 101) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location Permission Denied", Toast.LENGTH_LONG).show();
                return;
            }
            startLocationUpdates();
        }
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Runs each time the activity becomes visible; when permission is missing the answer
	    // arrives in onRequestPermissionsResult.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
	            PackageManager.PERMISSION_GRANTED) {
	        startLocationUpdates();
	    } else {
	        ActivityCompat.requestPermissions(
	        		this,
	                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                101);
	    }

        // Checks the device location settings against locationRequest; success starts periodic
        // updates, failure goes to onLocationSettingsFailed.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> result =
        		LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        result.addOnSuccessListener(this, (locationSettingsResponse) -> onLocationSettingsOk(locationSettingsResponse));
        result.addOnFailureListener(this, (ex) -> onLocationSettingsFailed(ex));
	}

	private void onLocationSettingsOk(LocationSettingsResponse locationSettingsResponse) {
		requestLocationUpdates();
	}
	
	/**
	 * Assumes the failure is an ApiException. RESOLUTION_REQUIRED shows the system settings dialog
	 * with request code 102; SETTINGS_CHANGE_UNAVAILABLE still requests updates with the current
	 * settings; any other code is ignored.
	 */
	private void onLocationSettingsFailed(Exception ex) {
		int statusCode = ((ApiException) ex).getStatusCode();
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    ResolvableApiException rae = (ResolvableApiException) ex;
                    rae.startResolutionForResult(TempDocActivity.this, 102);
                } catch (IntentSender.SendIntentException sie) {
                    Log.e("myLog", "Location Settings resolution failed.", sie);
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                requestLocationUpdates();
                break;
        }
	}

	private void requestLocationUpdates() {
	    // Updates are requested only while fine location is granted and the GPS settings built a
	    // request.
	    if (locationRequest != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
	            PackageManager.PERMISSION_GRANTED) {
	        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Clears multimode so the product viewer opened later starts in its default mode.
	    editor = prefs.edit();
	    editor.putBoolean("multimode", false);
	    editor.apply();

	    updateClientInfo();

	    String priceField;
	    int discountField, markupField;
	    // client_selected means a client was just picked, so its price type is adopted;
	    // switchPriceList clears the flag, so later resumes take the else branch and keep
	    // priceType.
	    if(prefs.getBoolean("client_selected", false)){
	    	priceField = prefs.getString("current_pricetype", "1");
	    	priceType = priceField;
	    }
	    else if(prefs.getString("current_client_id", "0").equals("0")){
	    	priceField = mainPriceList;
	    }
	    else{
	    	// The chosen client's price list stays for the rest of the document.
	    	priceField = priceType;
	    }
	    switchPriceList(priceField);
	    discountField = prefs.getInt("current_client_discount", 0);
	    markupField = prefs.getInt("current_client_markup", 0);
	    // Runs after switchPriceList so discount and markup apply to the prices just set from the
	    // list index; applyClientDiscounts itself returns early unless discounts are enabled.
	    if(prefs.getBoolean("price_changed", false) || discountField != 0 || markupField != 0){
	    	applyClientDiscounts();
	    }
	    // The rows are refreshed before calculateTotal so the total matches what the list shows.
	    docCursor.requery();
	    adapter.notifyDataSetChanged();
	    totalSum = calculateTotal();
	    showTotalSum();
	}

	
	/**
	 * Called only with the result of getLastLocation; a null result passes the first check while
	 * lastLocation is null, and saveLocation skips it.
	 */
	private void onLocationChanged(Location location) {
	    if (isBetterLocation(location, lastLocation)) {
	        saveLocation(location);
	        lastLocation = location;
	    }
	}	
		
	/**
	 * Shows the value cached in prefs, not a fresh sum; calculateTotal keeps it current.
	 */
	private void showTotalSum(){
		TextView resultView = findViewById(R.id.tvSumDoc);
	    resultView.setText(prefs.getString("total_sum", "0"));
	}
	  
	private void showItemCount(){
		TextView resultView = findViewById(R.id.tvSumDoc);
	    // Sums quantity across Products and formats it through the pieces string resource.
	    resultView.setText(getString(R.string.pieces, Integer.toString(productsTable.sumQuantity())));
	}
	  	  	

	@Override
	protected void onStop() {
	    super.onStop();
	    // Updates stop whenever the activity is hidden; onStart requests them again.
	    stopLocationUpdates();
	}
		
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    stopLocationUpdates();
	    docCursor.close();
	}

	private void stopLocationUpdates() {
		// Same condition that built locationRequest, so removal is tried only when updates could
		// have been requested.
		if(prefs.getBoolean("use_gps", false) && prefs.getBoolean("use_geotracking", false)) {
        	if(locationClient != null) {
            	locationClient.removeLocationUpdates(locationCallback);
        	}
		}
	}
	
	/**
	 * Fetches only the last known location once; periodic updates come from
	 * requestLocationUpdates.
	 */
	private void startLocationUpdates() {
		locationClient = LocationServices.getFusedLocationProviderClient(this);
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
	            PackageManager.PERMISSION_GRANTED) {
          
	        locationClient.getLastLocation().addOnSuccessListener(this, this::onLocationChanged);
        	
	    }
	}
	    
	/**
	 * Coordinates go to prefs because saveDocument reads them from there, not from the fields; one
	 * saved fix is enough, so updates are stopped.
	 */
	private void saveLocation(Location location){
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
 	        longitude = String.valueOf(location.getLongitude());
 	        editor = prefs.edit();
            editor.putString("latitude", latitude);
            editor.putString("longitude", longitude);
            editor.apply();
            stopLocationUpdates();
        }		
 	}

	/**
	 * Sums price × quantity over all rows, e.g. rows (10.00, 2) and (3.5, 1) give 23.5, stored as
	 * "23.50" in total_sum for showTotalSum and saveDocument. It leaves docCursor after the last
	 * row; other readers move to the first row themselves.
	 */
	private String calculateTotal() {
		BigDecimal totalSum = new BigDecimal(0);
		docCursor.moveToFirst();
		while(!docCursor.isAfterLast()){
			int qnt = docCursor.getInt(docCursor.getColumnIndexOrThrow("quantity"));
			BigDecimal prc = new BigDecimal(docCursor.getString(docCursor.getColumnIndexOrThrow("price")));
			totalSum = totalSum.add(prc.multiply(new BigDecimal(qnt)));
			docCursor.moveToNext();
		}
		
		String totalSumAsString = moneyFormat.format(totalSum);
		editor = prefs.edit();
		editor.putString("total_sum", totalSumAsString);
		editor.apply();
		return totalSumAsString;
	}

	/**
	 * 120000 ms is two minutes: a much newer fix wins, a much older one loses. Otherwise a more
	 * accurate fix wins, a newer one not less accurate wins, and a newer one up to 200 m less
	 * accurate wins only from the same provider. E.g. 30 s newer at 50 m against 20 m gives
	 * accuracyDelta 30 and is accepted only if the providers match. The int cast drops fractions
	 * of a metre.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        return true;
	    }

	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > 120000L;
	    boolean isSignificantlyOlder = timeDelta < -120000L;
	    boolean isNewer = timeDelta > 0;

	    if (isSignificantlyNewer) {
	        return true;
	    } else if (isSignificantlyOlder) {
	        return false;
	    }

	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    boolean isFromSameProvider = equalsNullable(location.getProvider(),
	            currentBestLocation.getProvider());

	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else return (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	}

	/**
	 * Treats two nulls as equal, so fixes with no provider name count as the same provider.
	 */
	private boolean equalsNullable(String thisString, String otherString) {
		if(thisString==null){
			return otherString==null;
		} else {
			return thisString.equals(otherString);
		}
	}
	
		
	/**
	 * With no client yet this opens client selection; otherwise it resets the product-browsing
	 * keys and opens ProductViewerActivity.
	 */
	public void select_button_Click(View view) {
		clientId = prefs.getString("current_client_id", "0");
		if(clientId.equals("0")){
			proceedWithClient();
		}
		else
		{		
			editor = prefs.edit();
			editor.putBoolean("multimode", false);
			editor.putString("current_product_id", "0");
			editor.putBoolean("close_product_activities", false);
			editor.apply();
		    startActivity(new Intent(this, ProductViewerActivity.class));	    
	    }
	}
	
	private void updateClientInfo(){
		TextView tvClient = findViewById(R.id.tvClient);
		TextView tvDiscount = findViewById(R.id.tvDiscount);
		tvClient.setText(prefs.getString("current_client_name", ""));
		// The label shows the client's whole-number discount followed by "%".
		tvDiscount.setText("Скидка: " + prefs.getInt("current_client_discount", 0)+"%");
	}
		
	/**
	 * Returns the document lines, i.e. every product whose quantity is above zero.
	 */
	private Cursor queryInStockProducts(){
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();
		return database.query("Products",      
	            productColumns, "quantity > 0", null, null, null, null);
	}
	
	/**
	 * id is the row _id from the adapter, a number, so it is put straight into the selection.
	 */
	private Cursor queryContextProduct(long id){
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();
		return database.query("Products",      
	            productColumns, "_id = " + id, null, null, null, null);
	}
	
	private Cursor queryEditProduct(int id){
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();
		return database.query("Products",      
	            productColumns, "_id = " + id, null, null, null, null);
	}

	/**
	 * The type is bound as an argument; switchPriceList reads "indx" from the first row returned.
	 */
	private Cursor queryPriceList(String type){
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();	  
		return database.query("Pricelists",      
	            priceListColumns, "type = ?", new String[]{type}, null, null, null);
	}

	/**
	 * If several rows match, the last one's name wins; with no match the result is an empty
	 * string.
	 */
	private String getPriceListName(String type){
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    SQLiteDatabase database = databaseHelper.getReadableDatabase();
	    
		Cursor cursor = database.query("Pricelists",      
	            priceListColumns, "type = ?", new String[]{type}, null, null, null);
		
		String priceListName = "";
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String priceListType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			
			if(priceListType.equals(type)) {
				priceListName = cursor.getString(cursor.getColumnIndexOrThrow("name"));				
			}			
			cursor.moveToNext();
		}		
		cursor.close();		
	    return priceListName;	    		
	}
		
	/**
	 * Each click switches the sum label between the money total and the piece count.
	 */
	public void sum_tv_Click(View view) {
		if (showingSum){
			showItemCount();
		} else {
			showTotalSum();
		}
		showingSum = !showingSum;
	}
	
	/**
	 * An empty type leaves everything unchanged. Otherwise it shows the list name, clears
	 * client_selected, reprices products from the list's index and refreshes the rows.
	 */
	private void switchPriceList(String pType){
		Log.d("log", "pType: "+ pType);
		if(!pType.isEmpty()){
        	editor = prefs.edit();
        	priceListName = getString(R.string.pricelist, getPriceListName(pType));
        	priceListView.setText(priceListName);
        	editor.putBoolean("client_selected", false);
        	editor.apply();
        
        	Cursor cursor = queryPriceList(pType);
        	cursor.moveToFirst();
        	priceListIndex = cursor.getInt(cursor.getColumnIndexOrThrow("indx"));            
            cursor.close();
            Log.d("log", String.valueOf(priceListIndex));
            productsTable.setPriceFromIndex(priceListIndex);
            productsTable.close();       
            docCursor.requery();
            adapter.notifyDataSetChanged();
        }	
	}		
	
	/**
	 * The menu gets items only for the row last tapped, so a long press on any other row adds
	 * nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		AdapterView.AdapterContextMenuInfo acMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int pos = acMenuInfo.position;		
		if(pos == selectedPosition && positionSelected){
		    super.onCreateContextMenu(menu, v, menuInfo);
		    
	    	MenuInflater inflater = new MenuInflater(this);
			inflater.inflate(R.menu.tempdoc_context, menu);
			// Marks the action chosen last time as checked.
			menu.getItem(menuAction).setChecked(true);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo acMenuInfo =
	    		  (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    // For a CursorAdapter the menu info id is the row's _id, used to reload that product.
	    int id = (int)acMenuInfo.id;
	    if (contextCursor != null) contextCursor.close(); // the previous row's cursor
	    contextCursor = queryContextProduct(id);
	    contextCursor.moveToFirst();
	    selectedProductId = contextCursor.getString(contextCursor.getColumnIndexOrThrow("productID"));
	     
	    int itemId = item.getItemId();
	    if (itemId == R.id.menu_delete) {
	    	menuAction = 0;
	        showDeleteDialog();
	        return true;
	    }
	    // Row fields are copied into prefs before QuantityDialog is shown; the typed value comes
	    // back through onQuantityEntered.
	    if (itemId == R.id.menu_edit) {
	    	menuAction = 1;
	      	if (editCursor != null) editCursor.close();
	      	editCursor = queryEditProduct(id);
	      	editCursor.moveToFirst();
	      	editor = prefs.edit();
	    	editor.putString("edit_value", editCursor.getString(editCursor.getColumnIndexOrThrow("quantity")));
            editor.putString("current_product_name", editCursor.getString(editCursor.getColumnIndexOrThrow("productName")));
            editor.putString("current_product_price", editCursor.getString(editCursor.getColumnIndexOrThrow("price")));
            editor.putString("current_product_stock", editCursor.getString(editCursor.getColumnIndexOrThrow("stock")));
	    	editor.apply();
	    	
	    	editDialog = new QuantityDialog();
	        editDialog.show(getFragmentManager(), "dlg");
	    	        
	        return true;
	    }
	    // Cancel only remembers the choice for the next menu's check mark.
	    if (itemId == R.id.menu_cancel) {
	    	menuAction = 2;
	        return true;
	    }
	    return super.onContextItemSelected(item);
	}
		
	/**
	 * Reads the row that onContextItemSelected left in contextCursor; the title shows its name and
	 * quantity, and only the positive button changes data.
	 */
	private void showDeleteDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		
		final String prodId = contextCursor.getString(contextCursor.getColumnIndexOrThrow("productID"));
		final String prodName = contextCursor.getString(contextCursor.getColumnIndexOrThrow("productName"));
		final String prodQnt = contextCursor.getString(contextCursor.getColumnIndexOrThrow("quantity"));
		builder.setTitle("Удалить позицию: " + prodName + " (" + prodQnt + " шт.) ?");

		builder.setPositiveButton("Да", (dialog, whichButton) ->
                deleteProduct(prodId, dialog, whichButton)
        );			
		
		builder.setNegativeButton("Нет", TempDocActivity::doNothing);			
		builder.show();
	}
	
	private void deleteProduct(String prodId, DialogInterface dialog, int whichButton){
		// Quantity 0 takes the product out of docCursor, whose query keeps only quantity > 0.
		productsTable.setQuantity(prodId, 0);
		docCursor.requery();
		adapter.notifyDataSetChanged();
		TextView resultView = findViewById(R.id.tvSumDoc);
		totalSum = calculateTotal();
		resultView.setText(totalSum);
	}

	/**
	 * Handler for the negative button; closing the dialog is all that is needed.
	 */
	private static void doNothing(DialogInterface dialog, int whichButton) {}
	
	  /**
	   * Rewrites the price of every product: markup is added first, then the discount taken off.
	   * Price 100 with markup 10 and discount 5 gives 110, then 104.5; with markup 0 it gives 95.
	   * Each call starts from the price currently stored, so two calls apply the percentages
	   * twice.
	   */
	  public void applyClientDiscounts() {
		if(!discountsEnabled)
			return;  
		  
		int iDiscount = prefs.getInt("current_client_discount", 0);
		int iMarkup = prefs.getInt("current_client_markup", 0);

		moneyFormat.setMinimumFractionDigits(2);

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from Products", null);
		BigDecimal prc;
		// Dividing by 100 always gives a terminating decimal, so divide without a scale cannot
		// throw here.
		BigDecimal discount = new BigDecimal(iDiscount).divide(new BigDecimal(100));
		BigDecimal markup = new BigDecimal(iMarkup).divide(new BigDecimal(100));
		String productId;
		ContentValues updatedValues = new ContentValues();
		// All updates share one transaction: an exception skips setTransactionSuccessful, so
		// endTransaction rolls every change back. price_changed is cleared either way.
		database.beginTransaction();
		try {
			if (iMarkup == 0) {
				while (cursor.moveToNext()) {
					productId = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					prc = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("price")));
					// The one ContentValues is reused; put replaces "price" on each pass.
					updatedValues.put("price", (prc.subtract(prc.multiply(discount))).toString());
					database.update("Products", updatedValues, "_id=? ", new String[]{productId});
				}
			} else {
				while (cursor.moveToNext()) {
					productId = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					prc = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("price")));
					prc = prc.add(prc.multiply(markup));
					updatedValues.put("price", (prc.subtract(prc.multiply(discount))).toString());
					database.update("Products", updatedValues, "_id=? ", new String[]{productId});
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			editor = prefs.edit();
			editor.putBoolean("price_changed", false);
			editor.apply();
		}
	cursor.close();
	database.close();
  	}

	@Override
	public void onBackPressed(){
		// Back never closes directly; it goes through the save prompt or client selection.
		confirmSave();
	}
	  
	/**
	 * Saving needs a client; with one, "yes" saves and exits, "no" discards and exits.
	 */
	private void confirmSave()  {

		clientId = prefs.getString("current_client_id", "0");

		// если клиент не выбран, то отправляем его выбирать
		if(clientId.equals("0") || clientId.isEmpty()) {
			proceedWithClient();
			return;
		}

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Сохранить документ?");
	    builder.setPositiveButton("Да", (dialog, whichButton) -> onSaveConfirmed(dialog, whichButton));			
	    builder.setNegativeButton("Нет", (dialog, which) -> discardAndExit(dialog, which));
		builder.show();     
	}

	private void onSaveConfirmed(DialogInterface dialog, int whichButton) {
			// An empty document is not saved, only warned about; in both cases quantities are
			// zeroed and the screen closes.
			if (docCursor.getCount() == 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"ВНИМАНИЕ! Документ не будет сохранен, т.к. он не содержит данных!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				saveDocument();
			}
			productsTable.clearQuantities();
			productsTable.close();
			stopLocationUpdates();
			finish();
			return;
	}

	private void discardAndExit(DialogInterface dialog, int whichButton){
		// Zeroes every quantity so the next document starts empty; location updates stop in
		// onStop.
		productsTable.clearQuantities();
		productsTable.close();		
		finish();
	}
	
	/**
	 * One uniqueId links the order rows to the document header. The yyyyMMdd form is parsed to an
	 * int so later days sort as larger numbers.
	 */
	private void saveDocument(){

		String uniqueId = prefs.getString("current_unique_id", "");
		String clientName = prefs.getString("current_client_name", "");
		String clientId = prefs.getString("current_client_id", "0");
		String total = prefs.getString("total_sum", "0");
		latitude = prefs.getString("latitude", "");
 	    longitude = prefs.getString("longitude", "");
		
		OrdersTable ordersTable = new OrdersTable(this);
		DocsTable docsTable = new DocsTable(this);

		Calendar calendar = Calendar.getInstance();
        DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String endDate = dFormat.format(calendar.getTime());

        dFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String endTime = dFormat.format(calendar.getTime());

        dFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String sortDate = dFormat.format(calendar.getTime());

        // One order row per document line, with its productID and quantity.
        docCursor.moveToFirst();
		while(!docCursor.isAfterLast()){
			String productId = docCursor.getString(docCursor.getColumnIndexOrThrow("productID"));
			int quantity = docCursor.getInt(docCursor.getColumnIndexOrThrow("quantity"));
			ordersTable.insertOrder(uniqueId, productId, quantity);
			docCursor.moveToNext();
		}

		comment = prefs.getString("doc_comment", "");
        // onCreate stores false, so the true default applies only if the key is missing.
        paymentType = prefs.getBoolean("doc_payment_type", true);
        withDocs = prefs.getBoolean("doc_with_docs_flag", false);
        
        if(paymentType) {
       		paymentCode = "1";
       	}
        else {
       		paymentCode = "0";
       	} 
        if(withDocs) {
        	withDocsCode = "1";
		}
        else {
        	withDocsCode = "0";
		}
		
        if (latitude == null) latitude = "";
        if (longitude == null) longitude = "";
        docsTable.insertDoc(uniqueId, startTime, endTime, endDate, Integer.parseInt(sortDate),
        		clientId, clientName, total, paymentCode, withDocsCode, comment, priceType, latitude, longitude );

        ordersTable.close();
        docsTable.close();

        // The GPS point is written only when both coordinates are known; its label joins the
        // client name and order total.
        if(!latitude.isEmpty() && !longitude.isEmpty()){
			GpsTable gpsTable = new GpsTable(this);
			gpsTable.insertPoint(endDate, startTime, Integer.parseInt(sortDate), 
					clientName + " (заказ на сумму " + total + ")", latitude, longitude);
			gpsTable.close();
		}
	}
	
	@Override
	public void onQuantityEntered(String val){
		editor = prefs.edit();
    	editor.putString("edit_value", "");
    	editor.apply();
		// A value that is not a whole number throws here; 0 removes the line from the list after
		// the requery.
		int quantity = Integer.parseInt(val);
		productsTable.setQuantity(selectedProductId, quantity);	  		
		docCursor.requery();
		adapter.notifyDataSetChanged();
		TextView resultView = findViewById(R.id.tvSumDoc);	      
		totalSum = calculateTotal();
		resultView.setText(totalSum);	
   }
	
    public void close_button_Click(View view) {
    	// An empty document closes without a prompt; otherwise the save prompt decides.
    	if(docCursor.getCount() == 0){
		    productsTable.clearQuantities();
		    productsTable.close();		
			finish();
		} else {		
			confirmSave();
		}
    }

    public void tvClient_Click(View view) {
		openClientsViewer();
	}
	  
	/**
	 * Opens the extras screen for this document.
	 */
	public void extra_button_Click(View view) {
		startActivity(new Intent(this, ExtraDocActivity.class));
	}
	  
	/**
	 * Picks up the current price type, reapplies discounts if prices were flagged as changed, then
	 * opens client selection.
	 */
	private void proceedWithClient() {
		priceType = prefs.getString("current_pricetype", "1");
		boolean clientPriceChange = prefs.getBoolean("price_changed", false);
		if(clientPriceChange){
			applyClientDiscounts();
		}
	    openClientsViewer();
	}

	private void openClientsViewer() {
		editor = prefs.edit();
		// Resets the client screen's group to "0" and its close flag before starting it.
		editor.putBoolean("close_client_activities", false);
		editor.putString("current_client_group", "0");
		editor.apply();
		startActivity(new Intent(this, ClientsViewerActivity.class));
	}
}
