package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class ProductViewerActivity extends ListActivity implements QuantityDialog.QuantityListener
{
	/**
	 * CursorAdapter needs the "_id" column to be present.
	 */
	private final String[] productColumns = { "_id", "productID", "groupFlag", "parentID", "productName", "price", "defaultPrice", "stock", "quantity", "article" };
	BigDecimal price;
	boolean showArticle;
	boolean showDiscounts;
	boolean searchEverywhere;
	Cursor productCursor;
	EditText searchField;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	String groupId;
	String[] fromColumns;
	int[] toViewIds;
	String sqlWhere;
	String searchText;
	String quantity;
	TextView totalSumView;
	private ProductsTable productsTable;
	ToggleButton searchToggle;
	DialogFragment quantityDialog;
	DialogFragment multiModeDialog;
	Cursor totalCursor;
	ProductListAdapter productAdapter;
	ImageView multiModeIcon;
	DecimalFormat moneyFormat;
	String totalSum = "0";
	int multiModeQuantity;
	//------------------------------------------------------------------------------
	/** Search for products by transliterated name, in the current group or in the whole base */
	private Cursor searchProducts(String directoryId, String query)
	{
		String lowercaseQuery = query.toLowerCase();
		// The name is matched against latinName, so the lowercase query is transliterated first.
		String transliteratedQuery = Transliterator.transliterate(lowercaseQuery);

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String[] selectionArgs;
		// A global search drops the parentID filter and matches the name across all groups.
		if (searchEverywhere)
		{
			sqlWhere = "latinName like ?";
			selectionArgs = new String[] { "%" + transliteratedQuery + "%" };
		}
		else
		{
			sqlWhere = "latinName like ? AND parentID = ?";
			selectionArgs = new String[] { "%" + transliteratedQuery + "%", directoryId };
		}

		return db.query("Products", productColumns, sqlWhere, selectionArgs, null, null, null);
	}
	//------------------------------------------------------------------------------
	/** Get all products with quantity > 0 (in cart) from database, including items from other groups */
	private Cursor queryAvailableProducts()
	{
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query("Products", productColumns, "quantity > 0", null, null, null, null);
	}
	//------------------------------------------------------------------------------
	/** Get all products from current category (groupId)*/
	private Cursor queryProductsByParent(String parentId)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Groups have groupFlag 1, so sorting in descending order lists groups before products.
		return db.query("Products", productColumns, "parentID = ?", new String[] { parentId }, null, null, "groupFlag DESC");
	}
	//------------------------------------------------------------------------------
	/** When product (or category) is tapped in list - check if it is a Product or Group, set quantity for product or open another Products Viewer Activity with specified groupId - for Group*/
	private void onProductClick(AdapterView parent, View v, int position, long id)
	{
		// Point the cursor at the tapped row
		productCursor.moveToPosition(position);
		editor = prefs.edit();
		// This key holds both the tapped product id and the group id for the next screen. A child
		// ProductViewerActivity reads it as groupId in onCreate, so it must be written before
		// startActivity.
		editor.putString("current_product_id", productCursor.getString(productCursor.getColumnIndex("productID")));
		editor.apply();
		int flag = productCursor.getInt(productCursor.getColumnIndex("groupFlag"));

		// If clicked on a group
		if(flag == 1)
		{
			// Open next products view activity, the group id is taken from prefs
			Intent intent = new Intent(ProductViewerActivity.this, ProductViewerActivity.class);
			startActivity(intent);
		}

		// If clicked on a product
		else
		{
			// In multi-input mode a tap applies the quantity entered earlier to the product
			// without opening a dialog. Until a value is entered, that quantity is 0.
			if(prefs.getBoolean("multimode", false))
			{
				productsTable.setQuantity(prefs.getString("current_product_id", ""), multiModeQuantity);

				refreshList(productAdapter, totalSumView);
			}
			else
			{
				// Open number enter dialog when product is tapped
				editor = prefs.edit();
				editor.putString("current_product_name", productCursor.getString(productCursor.getColumnIndex("productName")));

				String priceValue = productCursor.getString(productCursor.getColumnIndex("price"));
				// Prices may be stored with a comma decimal separator. For example, "12,50"
				// becomes "12.50" so BigDecimal can parse it.
				price = new BigDecimal(priceValue.replace(",", "."));

				// moneyFormat always prints two decimals. For example, 12.5 becomes "12.50" and
				// 1234.567 becomes "1234.57". The separator follows the default locale.
				editor.putString("current_product_price", moneyFormat.format(price));
				String stockValue = productCursor.getString(productCursor.getColumnIndex("stock"));
				editor.putString("current_product_stock", stockValue);

				quantity = productCursor.getString(productCursor.getColumnIndex("quantity"));
				editor.putString("edit_value", quantity);
				editor.apply();

				quantityDialog = new QuantityDialog();
				quantityDialog.show(getFragmentManager(), "dlg");
			}
		}
	}
	//------------------------------------------------------------------------------
	/** Search toggle button activated */
	private void onSearchModeChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			searchEverywhere = true;
			searchField.setHint("Поиск по всей базе");
		}
		else
		{
			searchEverywhere = false;
			searchField.setHint("Поиск в текущем каталоге");
		}
	}
	//------------------------------------------------------------------------------
	/** Keep the orientation the screen currently has */
	private void lockOrientation()
	{
		// Rotation would recreate the activity and rerun onCreate, which resets multi-input mode
		// and repeats the time check. Any orientation other than portrait is locked as landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	//----------------------------------------------------------------------------------------------
	@SuppressLint("Range")
	private String calculateTotal()
	{		
		BigDecimal total = BigDecimal.ZERO;

		// Request in the db products with quantity > 0
		totalCursor = queryAvailableProducts();
		// On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// the total is "0.00".
		totalCursor.moveToFirst();

		// Get quantity and price of each of them, perform cost calculation
		while(!totalCursor.isAfterLast())
		{			
			int quantity = totalCursor.getInt(totalCursor.getColumnIndex("quantity"));
			BigDecimal price = new BigDecimal(totalCursor.getString(totalCursor.getColumnIndex("price")).replace(",", "."));
			BigDecimal quantityBigDecimal = new BigDecimal(quantity);
			// Example: quantity 3 at price 2.5 adds 7.5 to the total.
			BigDecimal productSum = price.multiply(quantityBigDecimal);
			total = total.add(productSum);
			totalCursor.moveToNext();
		}
		totalCursor.close();

		// Save the calculated total sum in prefs
		String totalSum = moneyFormat.format(total);
		editor = prefs.edit();
		// The total is stored so onResume can show it, including on a parent screen after
		// returning from a child.
		editor.putString("total_sum", totalSum);
		editor.apply();
		return totalSum;
	}
	//-----------------------------------------------------------------------------
	private void updateTotalSum()
	{
		// Set total sum textview value
		TextView totalSumView = findViewById(R.id.tvTotalSum);
		totalSumView.setText(prefs.getString("total_sum", "0"));
	}
	//------------------------------------------------------------------------------
	/** Called from QuantityDialog Class to obtain quantity entered in the dialog fragment from user (via interface) */
	@Override
	public void onQuantityEntered(String value)
	{
		// Throws NumberFormatException unless the value is a plain decimal integer.
		int quantity = Integer.parseInt(value);
		// In multi-input mode the number is only remembered. It is applied on each later product
		// tap.
		if(prefs.getBoolean("multimode", false))
		{
			multiModeQuantity = quantity;
		}
		else
		{
			productsTable.setQuantity(prefs.getString("current_product_id", ""), quantity);
		}

		// < --------------------- UPDATE FORM -------------------------------- >
		refreshList(productAdapter, totalSumView);
	}
	//------------------------------------------------------------------------------
	// Back button handler
	public void btBack_Click(View btnBack)
	{
		// Finish this activity
		editor = prefs.edit();
		// Every ProductViewerActivity checks this flag in onResume and finishes. Pressing Back
		// therefore unwinds the whole chain of nested group screens.
		editor.putBoolean("close_product_activities", true);
        editor.apply();
		finish();
	}
	//---------------------------------------------------------------------------------------------
	// Search button handler
	public void btSearchProduct_Click(View v)
	{
		searchText = searchField.getText().toString();
		productCursor.close(); // the list gets a new cursor below
		// An empty search box restores the plain listing of the current group.
		if(!searchText.equals(""))
		{
			productCursor = searchProducts(groupId, searchText);
		}
		else
		{
			productCursor = queryProductsByParent(groupId);
		}

		// productCursor is reassigned, so the click handler and getView read from the new result
		// set.
		productAdapter = new ProductListAdapter(this, R.layout.product_list_layout, productCursor, fromColumns, toViewIds, 0);
		setListAdapter(productAdapter);
	}
	//---------------------------------------------------------------------------------------------
	// Toggle for multiitems mode
	public void ivMultimode_Click(View v)
	{
		multiModeIcon = v.findViewById(R.id.ivMultimode);
		boolean multiMode = prefs.getBoolean("multimode", false);
		editor = prefs.edit();
		editor.putBoolean("multimode", !multiMode);
        editor.apply();
        // apply() updates the in-memory preferences at once, so this read already sees the toggled
        // value.
        if(prefs.getBoolean("multimode", false))
        {
        	multiModeIcon.setImageResource(R.drawable.run_green);
			Toast toast = Toast.makeText(getApplicationContext(), "Режим мультиввода включен. Введите количество.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editor = prefs.edit();
			// Replaces the last product's quantity that onProductClick stored, so the multi-input
			// dialog starts from "0".
			editor.putString("edit_value", "0");
			editor.apply();

			multiModeDialog = new QuantityDialog();
			multiModeDialog.show(getFragmentManager(), "dlg2");
        }
        else
        {
        	multiModeIcon.setImageResource(R.drawable.run_grey);
   		 	Toast toast = Toast.makeText(getApplicationContext(), "Режим мультиввода выключен.", Toast.LENGTH_LONG);
   		 	toast.setGravity(Gravity.CENTER, 0, 0);
   		 	toast.show();
			multiModeQuantity = 0;
        }
	}
	//------------------------------------------------------------------------------------------------
	public void refreshList(ProductListAdapter adapter, TextView tvSum)
	{
		// The cursor is re-run so the list shows quantities changed through productsTable. The
		// total is then recalculated.
		productCursor.requery();
		adapter.notifyDataSetChanged();
		// < ------- Update total sum -------- >
		totalSum = calculateTotal();
		tvSum.setText(totalSum);
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_view_layout);

		lockOrientation();
		
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		showDiscounts = prefs.getBoolean("cb_discounts", false);

		editor = prefs.edit();
		// Multi-input mode is shared in prefs by all product screens and always starts off on a
		// new screen.
		editor.putBoolean("multimode", false);
		editor.apply();
		multiModeQuantity = 0;

		// < ------------- KEY CHECK ------------------ >
		long oldtime = prefs.getLong("timestamp", 0);
		// Seconds since the epoch. On a first run the stored value defaults to 0, so this check
		// passes.
		long newtime = System.currentTimeMillis() / 1000;
		// A stored timestamp later than the current time means the device clock was set back since
		// the last start. Activation is then cleared with reason "time_changed" and the activity
		// is closed.
		if (oldtime > newtime)
		{
			editor = prefs.edit();
			editor.putBoolean("act_done", false);
			editor.putString("keycode", "");
			editor.putString("reset_reason", "time_changed");
			editor.apply();
			this.finish();
		}
		else
		{
			editor = prefs.edit();
			// The current time is recorded here, so the next start compares against the latest
			// launch.
			editor.putLong("timestamp", newtime);
			editor.apply();
		}

		moneyFormat = new DecimalFormat("#.##");
		moneyFormat.setMinimumFractionDigits(2);

		// < ---- Search text input field ---- >
		searchField = findViewById(R.id.etSearchProduct);

		// < --------------- Search toggle (search in current folder / globally) ------------------ >
		searchToggle = findViewById(R.id.tbSearchProduct);
		searchEverywhere = false;
		searchToggle.setChecked(false);

		// < ---------- Total sum view ---------- >
		totalSumView = findViewById(R.id.tvTotalSum);

		// < --------------------- LOAD SETTINGS FROM PREFS ------------------------------------ >
		showArticle = prefs.getBoolean("cb_article", false);
		
		productsTable = new ProductsTable(this);
		// The id stored by the parent's tap becomes this screen's group.
		groupId = prefs.getString("current_product_id", "");

		// Columns and view ids pair by index. Both arrays must stay the same length and order.
		fromColumns = new String[] { "article", "productName", "price", "stock", "quantity" };
		toViewIds = new int[] { R.id.tvArticle, R.id.tvName, R.id.tvPrice, R.id.tvStock, R.id.tvQuantity };

		// < --- Query products or groups from database, according to group Id stored in prefs ---- >
		productCursor = queryProductsByParent(groupId);

		// < ----------- Create and set adapter ------------ >
		productAdapter = new ProductListAdapter(this, R.layout.product_list_layout, productCursor, fromColumns, toViewIds, 0);
		setListAdapter(productAdapter);

		// < --------- ITEM CLICK ----------- >
		getListView().setOnItemClickListener((parent, v, position, id) -> onProductClick(parent, v, position, id) );

		// < -- Triggered when search mode toggle is tapped -- >
		searchToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onSearchModeChanged(buttonView, isChecked) );

		// < -- Update total sum, making query to database -- >
		refreshList(productAdapter, totalSumView);
	}
	//------------------------------------------------------------------------------------------------
	// Check if "Finish activity" command is received from main activity and act accordingly
	@Override
	protected void onResume()
	{
		super.onResume();
		updateTotalSum();
		if(prefs.getBoolean("close_product_activities", false) == true)
			finish();
	}
	//------------------------------------------------------------------------------------------------
	/** Simple Cursor Adapter for handling product list*/
	private class ProductListAdapter extends SimpleCursorAdapter
	{
		ProductListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
		}

		@SuppressLint("Range")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent); // Call method of parent class, to get default View for list inside View variable
			TextView tvName = view.findViewById(R.id.tvName);
			TextView tvPrice = view.findViewById(R.id.tvPrice);
			TextView tvQuantity = view.findViewById(R.id.tvQuantity);
			TextView tvSum = view.findViewById(R.id.tvSum);
			LinearLayout part1 = view.findViewById(R.id.part1);
			LinearLayout part2 = view.findViewById(R.id.part2);
			LinearLayout part4 = view.findViewById(R.id.part4);
			LinearLayout part5 = view.findViewById(R.id.part5);
			// super.getView has already moved the adapter's cursor to this position. productCursor
			// is that same cursor, because every adapter here is built from it, so these reads
			// return this row.
			int flag = productCursor.getInt(productCursor.getColumnIndex("groupFlag"));
			
			// Change background color of row according to its position, odd/even
			if (position % 2 == 0)
			{
				view.setBackgroundColor(Color.rgb(238, 233, 233));
			}
			else
			{
				view.setBackgroundColor(Color.rgb(255, 255, 255));
			}

			// <--------- IF ITEM IS GROUP --------------->
			if(flag == 1)
			{
				part4.setVisibility(View.GONE);
				part5.setVisibility(View.GONE);
				part2.setVisibility(View.GONE);
				tvName.setTextSize(22);
				tvName.setPadding(0, 5, 0, 5);
				part1.setVisibility(View.VISIBLE);
			}
			// <--------- IF ITEM IS PRODUCT ------------->
			else
			{
				part4.setVisibility(View.VISIBLE);
				part5.setVisibility(View.VISIBLE);
				part1.setVisibility(View.GONE);
				tvName.setTextSize(18);
				if (showArticle)
				{
					part2.setVisibility(View.VISIBLE);
				}
				else
				{
					part2.setVisibility(View.GONE);
				}
			}
			
			int quantity = productCursor.getInt(productCursor.getColumnIndex("quantity"));
			BigDecimal price = new BigDecimal(productCursor.getString(productCursor.getColumnIndex("price")).replace(",", "."));
			String sumString;
			// If quantity in the basket > 0
			if(quantity > 0)
			{
				tvQuantity.setText(String.valueOf(quantity));
				BigDecimal quantityBigDecimal = new BigDecimal(quantity);
				BigDecimal productSum = price.multiply(quantityBigDecimal);
				sumString = moneyFormat.format(productSum);
			}
			// If not in basket
			else
			{
				tvQuantity.setText("");
				sumString = "";
			}
			tvSum.setText(sumString);
			tvPrice.setText(moneyFormat.format(price));
			return view;
		}
	}
}
