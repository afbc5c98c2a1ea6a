package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Экран редактирования документа (заказа).
// ListActivity используется как базовый класс.

public class EditDocActivity extends ListActivity implements
		QuantityDialog.QuantityListener {
	ListView listView;
	Cursor ordersCursor, productsCursor, productByIdCursor;
	Cursor clientCursor; 
	Cursor selectedProductCursor ;
	Cursor pricelistCursor;
	private ProductsTable productsTable;
	TempDocAdapter tempDocAdapter;
	TextView priceListView;
	// столбцы, извлекаемые из таблиц базы данных
	private final String[] orderColumns = new String[] { "_id", "idUnique",
			"productId", "quantity" };
	private final String[] productColumns = new String[] { "_id", "productID",
			"groupFlag", "parentID", "productName", "latinName", "price",
			"defaultPrice", "stock", "quantity", "article" };
	private final String[] clientColumns = new String[] { "_id", "clientID",
			"groupFlag", "parentID", "clientName", "discount", "markup",
			"address", "info", "pricelist" };
	private final String[] pricelistColumns = new String[] { "type", "name",
			"indx" };

	String uniqueId;
	String selectedProductId;
	String docCreateTime; // время создания документа
	String latitude, longitude;
	String paymentCode;
	String docsFlagCode;
	String docComment; // текст комментария к документу
    String totalSum;
    boolean discountsEnabled;
	boolean paymentType;
	boolean docsFlag;
	String priceType;
    String priceListInfo;
    boolean pieceMode; // off-on - отображать сумму/количество
	boolean dirty; // флаг наличия изменений в документе
    String agentId;
    int priceListIndex;
	int mode = 0; // 0 - удаление, 1 - редактирование, 2 - отмена
	int selectedPosition = 0; // текущая строка таблицы
	boolean contextEnabled = false; // включено/выключено контекстное меню
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	DialogFragment quantityDialog;
    DecimalFormat priceFormat = new DecimalFormat("0.##"); // форматирование цен
    

    
    
	
	private Cursor queryClient(String thisClientId) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		clientCursor = db.query(
				"Clients", // The table to query
				clientColumns, // The columns to return
				"clientID = ?", // The columns for the
								// where clause
				new String[] { thisClientId }, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
		return clientCursor;
	}

    // создает объект Cursor для извлечения наименований продукции
	private Cursor queryProducts() {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// quantity > 0 limits the list to the lines of the current document. The cursor is kept in
		// a field so requery refreshes the same cursor the adapter shows.
		productsCursor = db.query(
				"Products", // The table to query
				productColumns, // The columns to return
				"quantity > 0", // The columns for the where clause
				null, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
		return productsCursor;
	}

	private Cursor queryProductById(int thisProductId) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		productByIdCursor = db.query(
				"Products", // The table to query
				productColumns, // The columns to return
				"_id = " + thisProductId, // The columns for the where clause
				null, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
		return productByIdCursor;
	}

	private Cursor queryOrders(String thisDocId) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ordersCursor = db.query(
				"Orders", // The table to query
				orderColumns, // The columns to return
				"idUnique=?", // The columns for the
							  // where clause
				new String[] { thisDocId }, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
		return ordersCursor;
	}

	/**
	 * Returns the name of the last row whose type equals code, or an empty string when none
	 * matches.
	 */
	@SuppressLint("Range") private String getPricelistName(String code) {
		String result = "";
		Cursor priceCursor = queryPricelist(code);
		priceCursor.moveToFirst();
		while (!priceCursor.isAfterLast()) {
			if (priceCursor.getString(priceCursor.getColumnIndex("type")).equals(
					code)) {
				result = priceCursor.getString(priceCursor
						.getColumnIndex("name"));
			}
			priceCursor.moveToNext();
		}
		priceCursor.close();
		return result;
	}

	private Cursor queryPricelist(String thisPricelistType) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query("Pricelists", // The table to query
				pricelistColumns, // The columns to return
				"type = ?", // The columns for the
							// where clause
				new String[] { thisPricelistType }, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
	}

	private Cursor queryProductByRowId(long thisRowId) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(
				"Products", // The table to query
				productColumns, // The columns to return
				"_id = " + thisRowId, // The columns for the where clause
				null, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
	}

	// обработчик для listView
	private void onRowSelected(AdapterView<?> a, View v, int position, long id) {
		contextEnabled = true; // контекстное меню включено
		selectedPosition = position; // запоминаем текущее положение курсора
	}

	// Обработчик диалога "Удаление позиции", пользователь подтвердил удаление,
	// positiveButton
	private void deleteProductLine(String thisId, DialogInterface dialog,
			int id) {
		// Quantity 0 removes the line: the requery drops it because queryProducts keeps only
		// quantity > 0.
		productsTable.setQuantity(thisId, 0);
		productsCursor.requery();
		tempDocAdapter.notifyDataSetChanged();
		refreshTotalDisplay();
		dirty = true; // убеждаемся, что флаг стоит
	}

	private static void doNothing(DialogInterface dialog, int id) {
	}

	// Обработчик для AlertDialog - сохранить документ, выйти
	private void saveAndExit(DialogInterface dialog, int id) {
		// Saving must come before clearQuantities, since it reads the quantities back from
		// productsCursor.
		saveDocument();
		productsTable.clearQuantities();
		productsTable.close();
		finish();
	}

	// Обработчик для AlertDialog - выйти с потерей изменений
	private void discardAndExit(DialogInterface dialog, int id) {
		// Orders and Docs are not touched here, so the last saved version of the document remains.
		productsTable.clearQuantities();
		productsTable.close();
		finish();
	}

	// Диалог при удалении позиции из документа
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Reads from selectedProductCursor, which onContextItemSelected has positioned on the
		// long-pressed row.
		final String productId = selectedProductCursor.getString(selectedProductCursor
				.getColumnIndex("productID")); // код продукта
		final String productName = "Удалить позицию: "
				+ selectedProductCursor.getString(selectedProductCursor
						.getColumnIndex("productName")); // наименование
															// продукта
		final String quantity = " ("
				+ selectedProductCursor.getString(selectedProductCursor
						.getColumnIndex("quantity")) + " шт.) ?";
		builder.setTitle(productName + quantity);
		builder.setPositiveButton("Да",
				(dialog, id) -> deleteProductLine(productId, dialog, id));
		builder.setNegativeButton("Нет", (dialog, id) -> doNothing(dialog, id));
		// создаем и отображаем диалоговое окно
		builder.show();
	}

	// Диалог закрытия документа
	private void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Сохранить документ?");
		builder.setPositiveButton("Да",
				(dialog, id) -> saveAndExit(dialog, id));
		builder.setNegativeButton("Нет",
				(dialog, id) -> discardAndExit(dialog, id));
		builder.show();
	}

	// Подсчитывает общую сумму документа в денежном выражении, возвращает
	// String
	@SuppressLint("Range")	private String calculateTotal() {
		// Sums price × quantity over productsCursor, which holds only lines with quantity > 0.
		// Price is parsed from its stored text, so a non-numeric value throws
		// NumberFormatException.
		BigDecimal sum = new BigDecimal(0);
		productsCursor.moveToFirst();
		while (!productsCursor.isAfterLast()) {
			int quantity = productsCursor.getInt(productsCursor
					.getColumnIndex("quantity"));
			BigDecimal price = new BigDecimal(productsCursor
					.getString(productsCursor.getColumnIndex("price")));
			price = price.multiply(new BigDecimal(quantity));
			sum = sum.add(price);
			productsCursor.moveToNext();
		}
		// With two minimum fraction digits and DecimalFormat's default half-even rounding, 104.5
		// becomes "104.50", 0.125 becomes "0.12" and zero becomes "0.00".
		String numString = priceFormat.format(sum);
		prefsEditor = prefs.edit();
		// saveDocument reads the total from total_sum instead of recomputing it. This must
		// therefore run after every quantity or price change before saving.
		prefsEditor.putString("total_sum", numString);
		prefsEditor.apply();
		return numString;
	}

	// Сохранить заказ
	@SuppressLint("Range")	private void saveDocument() {
		uniqueId = prefs.getString("current_unique_id", "");
		String thisClientName = prefs.getString("current_client_name", "");
		String thisClientId = prefs.getString("current_client_id", "0");
		String total = prefs.getString("total_sum", ""); // сумма документа
		OrdersTable orders = new OrdersTable(this);
		DocsTable docs = new DocsTable(this);
		// The check depends on the exact text calculateTotal stores for a zero sum. When the total
		// is zero nothing is deleted, so an earlier saved copy of this document stays as it was.
		if (!total.equals("0.00")) { // сохраняем заказ или дополняем
			Calendar cal = Calendar.getInstance(); // информация о дате заказа
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
			String orderDate = sdf.format(cal.getTime());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			String orderTime = sdfTime.format(cal.getTime());
			SimpleDateFormat sdfSortDate = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());
			// yyyyMMdd yields eight digits, which fit in an int for the parseInt below.
			String sortDate = sdfSortDate.format(cal.getTime());
			// Old rows for this id are deleted first, so saving again replaces the order instead
			// of adding duplicate lines.
			orders.deleteById(uniqueId); // удаляем ранее сохраненный заказ
			docs.deleteById(uniqueId);
			// productsCursor holds only rows with quantity > 0, so lines set to zero are not
			// written.
			productsCursor.moveToFirst();
			// перемещаем строки-данные курсора в таблицу Orders
			while (!productsCursor.isAfterLast()) {
				String productId = productsCursor.getString(productsCursor.getColumnIndex("productID"));
				int qty = productsCursor.getInt(productsCursor.getColumnIndex("quantity"));
				orders.insertOrder(uniqueId, productId, qty);
				productsCursor.moveToNext();
			}
			// also save document description and client's name
			docComment = prefs.getString("doc_comment", "");
			// These are read here rather than in onCreate so that choices made in ExtraDocActivity
			// while the document was open are saved. The defaults match those of ExtraDocActivity.
			paymentType = prefs.getBoolean("doc_payment_type", true);
			docsFlag = prefs.getBoolean("doc_with_docs_flag", false);
			// In ExtraDocActivity, true under doc_payment_type means consignment and is stored as
			// "1". A true documents flag is stored as "1" as well.
			if (paymentType) {paymentCode = "1";} else {paymentCode = "0";}
			if (docsFlag) {docsFlagCode = "1";} else {docsFlagCode = "0";}
			docs.insertDoc(uniqueId, docCreateTime, orderTime, orderDate,
					Integer.parseInt(sortDate), thisClientId, thisClientName,
					total, paymentCode, docsFlagCode, docComment, priceType,
					latitude, longitude);
			orders.close();
			docs.close();
		} else {
			Toast toast = Toast
					.makeText(
							getApplicationContext(),
							"ВНИМАНИЕ! Документ не будет сохранен, т.к. он не содержит данных!",
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	// Открывает список клиентов после нажатия на текст "Покупатель" в
	// фоновом документе
	private void openClientPicker() {
		prefsEditor = prefs.edit();
		prefsEditor.putString("current_client_group", "0"); // сбрасываем
															// текущую
															// группу
		prefsEditor.putBoolean("close_client_activities", false); // начинаем
																	// отображение
																	// групп
																	// клиентов
		prefsEditor.apply();
		dirty = true; // устанавливаем dirty, т.к. нажатие на этой кнопке
						// должно приводить к изменению документа
						// (теоретически)
		Intent intent = new Intent(this, ClientsViewerActivity.class);
		startActivity(intent);
	}

	// Отображает развернутую информацию о клиенте
	private void showClientInfo() {
		TextView tvClient = findViewById(R.id.tvClient);
		TextView tvDiscount = findViewById(R.id.tvDiscount);
		tvClient.setText(prefs.getString("current_client_name", ""));
		int discount = prefs.getInt("current_client_discount", 0);
		// A negative discount is shown as a markup of the same size: -10 displays as a 10% markup.
		if (discount < 0) {
			discount *= (-1);
			tvDiscount.setText("Наценка: " + discount + "%");
		} else {
			tvDiscount.setText("Скидка: " + discount + "%");
		}
	}

	// отображает общее количество штук в документе
	private void showPieceCount() {
		TextView tvSum = findViewById(R.id.tvSumDoc);
		int total = productsTable.sumQuantity();
		String totalPieces = Integer.toString(total);
		totalPieces = getString(R.string.pieces, totalPieces);
		tvSum.setText(totalPieces);
	}

	// пересчитывает и отображает итоговую сумму документа
	private void refreshTotalDisplay() {
		TextView tvSum = findViewById(R.id.tvSumDoc);
		totalSum = calculateTotal();
		tvSum.setText(totalSum);
	}

	// в зависимости от скидки и наценки клиента совершает коррекцию цен
	// в таблице Products
	@SuppressLint("Range") public void applyClientPrices() {
		  // Prices are rewritten in the Products table itself, so each call scales the price
		  // currently stored. Two calls without resetting prices apply the discount twice.
		  if (discountsEnabled == false) return; // ничего не делаем, если выключено
		  int thisClientDiscount = prefs.getInt("current_client_discount", 0);
		  int thisClientMarkup = prefs.getInt("current_client_markup", 0);
		  priceFormat.setMinimumFractionDigits(2); // два знака в дробной части
		  DatabaseHelper dbHelper = new DatabaseHelper(this);
		  SQLiteDatabase db = dbHelper.getWritableDatabase();
		  Cursor cursor = db.rawQuery("select * from Products", null);
		  // A whole number divided by 100 always terminates, so divide without a scale cannot
		  // throw here. A discount of 5 gives 0.05.
		  BigDecimal totalDiscount = new BigDecimal(thisClientDiscount).divide(new BigDecimal(100));
		  BigDecimal totalMarkup = new BigDecimal(thisClientMarkup).divide(new BigDecimal(100));
		  // cv is reused for every row. It only ever holds price, so no other column is touched.
		  ContentValues cv = new ContentValues();
		  BigDecimal productPrice, newPrice;
		  String rowIdStr;
		  // All updates commit together. On an exception the trace is printed and the transaction
		  // ends without success, which rolls back every price change.
		  db.beginTransaction();
		  try {
		    // With no markup only the discount applies: price 100 with discount 5 gives 100 - 5 =
		    // 95. A negative discount raises the price: -10 gives 110.
		    if (thisClientMarkup == 0) {
		      while (cursor.moveToNext()) {
		        int index = cursor.getColumnIndex("_id");
		        rowIdStr = Integer.toString(cursor.getInt(index));
		        index = cursor.getColumnIndex("price");
		        productPrice = new BigDecimal(cursor.getString(index));
		        newPrice = productPrice.subtract(productPrice.multiply(totalDiscount));
		        cv.put("price", newPrice.toString());
		        db.update("Products", cv, "_id=? ", new String[] {rowIdStr});
		      }
		    }
		    else {
		      while (cursor.moveToNext()) {
		        int index = cursor.getColumnIndex("_id");
		        rowIdStr = Integer.toString(cursor.getInt(index));
		        index = cursor.getColumnIndex("price");
		        productPrice = new BigDecimal(cursor.getString(index));
		        // Markup comes first, then the discount on the marked-up price. Price 100 with
		        // markup 10 and discount 5 gives 110, then 110 - 5.5 = 104.5.
		        newPrice = productPrice.add(productPrice.multiply(totalMarkup));
		        newPrice = newPrice.subtract(newPrice.multiply(totalDiscount));
		        cv.put("price", newPrice.toString());
		        db.update("Products", cv, "_id=? ", new String[] {rowIdStr});
		      }
		    }
		    db.setTransactionSuccessful();
		  }
		  catch (Exception ex) {ex.printStackTrace();}
		  finally {
		    db.endTransaction();
		    // price_changed is cleared in finally, so it is reset even when the updates were
		    // rolled back.
		    prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("price_changed", false);
		    prefsEditor.apply();
		  }
		  cursor.close();
		  db.close();
	}

    @Override
    public void onQuantityEntered(String value) {
        prefsEditor = prefs.edit(); // чистим буфер
		prefsEditor.putString("edit_value", "");
		prefsEditor.apply();
		// parseInt throws on an empty or non-numeric value. The quantity goes to
		// selectedProductId, which was set when the context menu item was chosen.
		int number = Integer.parseInt(value);
		productsTable.setQuantity(selectedProductId, number);
		productsCursor.requery();
		tempDocAdapter.notifyDataSetChanged();
		refreshTotalDisplay();
	}

	public void close_button_Click(View view) {
		// Without changes the quantities are cleared and the screen closes without asking.
		// onBackPressed follows the same rule.
		if (dirty == true) {
			showSaveDialog();
		} else {
			productsTable.clearQuantities();
			productsTable.close();
			finish();
		}
	}

	public void extra_button_Click(View view) {
        Intent extra = new Intent(this, ExtraDocActivity.class);
    	// Marked dirty before opening, since the extra screen can change the payment type,
    	// documents flag and comment.
    	dirty = true;
		startActivity(extra);
	}

	@Override public void onBackPressed() {
		if (dirty == true) {
			showSaveDialog();
		} else {
			productsTable.clearQuantities();
			productsTable.close();
			finish();
		}
		return;
	}

	// определяем, какой пункт контекстного меню был выбран
	@SuppressLint("Range") @Override public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item .getMenuInfo(); // получаем
																					// ID
																					// строки,
																					// на
																					// которой
																					// было
																					// выполнено
																					// длинное
																					// нажатие
		int rowId = (int) info.id;
		// info.id is the adapter row id, which for a cursor adapter is the _id column of Products.
		if (selectedProductCursor != null) selectedProductCursor.close(); // the previous row's cursor
		selectedProductCursor = queryProductByRowId(rowId);
		selectedProductCursor.moveToFirst();
		selectedProductId = selectedProductCursor.getString(selectedProductCursor
				.getColumnIndex("productID"));
		int itemId = item.getItemId();
		if (itemId == R.id.menu_delete) {
			// mode is kept so the next context menu opens with this item checked.
			mode = 0;
			showDeleteDialog();
			return true;
		}
		if (itemId == R.id.menu_edit) {
			mode = 1;
			// показываем диалог изменения количества
			if (productByIdCursor != null) productByIdCursor.close();
			productByIdCursor = queryProductById(rowId);
			productByIdCursor.moveToFirst();
			prefsEditor = prefs.edit();
			// передаем текущие данные через SharedPreferences
			prefsEditor.putString("edit_value", productByIdCursor.getString(productByIdCursor
					.getColumnIndex("quantity")));
			prefsEditor.putString("current_product_name", productByIdCursor.getString(productByIdCursor
					.getColumnIndex("productName")));
			prefsEditor.putString("current_product_price", productByIdCursor.getString(productByIdCursor
					.getColumnIndex("price")));
			prefsEditor.putString("current_product_stock", productByIdCursor.getString(productByIdCursor
					.getColumnIndex("stock")));
			prefsEditor.apply();
			quantityDialog = new QuantityDialog();
			quantityDialog.show(getFragmentManager(), "dlg");
			// Opening the quantity editor counts as a change even if the quantity stays the same.
			dirty = true;
			return true;
		}
		if (itemId == R.id.menu_cancel) {
			mode = 2;
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@SuppressLint("Range") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tempdoc_view_layout);
		// ######################################################################
        // установим защиту от смены время на устройстве
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
      	agentId = prefs.getString("agent_id", "");
      	discountsEnabled = prefs.getBoolean("cb_discounts", false);
  		// The guard works in whole seconds: 1 234 567 ms since the epoch becomes 1234. A stored
  		// value later than now means the clock was set back since the last start.
  		long savedTime = prefs.getLong("timestamp", 0);
  		long currentTime = System.currentTimeMillis() / 1000; // в сек
  		prefsEditor = prefs.edit();
  		// A clock set back clears the activation state. MainActivity then asks for activation
  		// again and finds the reason in reset_reason.
  		if (savedTime > currentTime) {
  			// дата и время изменены, выходим из программы
  			prefsEditor.putBoolean("act_done", false); // чтобы снова запросить
  														// активацию в
  														// MainActivity
  			prefsEditor.putString("keycode", ""); // затираем старый код
  			prefsEditor.putString("reset_reason", "time_changed"); // причина
  																	// сброса
      		prefsEditor.apply();
      		// finish() does not return from onCreate, so the setup below still runs after this
      		// branch.
      		finish();
      	} else {
	  		// сохраняем текущее время
	  		prefsEditor.putLong("timestamp", currentTime);
      		prefsEditor.apply();
      	}
      	// end ##################################################################
		dirty = false; // сбрасываем флаг изменений при каждом вызове окна
		// saveDocument reads these two keys again with its own defaults, and only those values
		// reach the saved document.
		paymentType = prefs.getBoolean("doc_payment_type", false);
		docsFlag = prefs.getBoolean("doc_with_docs_flag", true);
		priceType = prefs.getString("current_pricetype", "1"); // тип цен
		priceListInfo = getString(R.string.pricelist, getPricelistName(priceType));
		priceListView = findViewById(R.id.priceListInfo);
		priceListView.setText(priceListInfo);
		pricelistCursor = queryPricelist(priceType);
		pricelistCursor.moveToFirst();
		// Needs at least one Pricelists row of this type. On an empty cursor moveToFirst returns
		// false and getInt throws.
		priceListIndex = pricelistCursor.getInt(pricelistCursor.getColumnIndex("indx"));
		pricelistCursor.close();
		// The price column is set from the list index before applyClientPrices runs, because that
		// method scales whatever price is stored.
		productsTable = new ProductsTable(this);
		productsTable.setPriceFromIndex(priceListIndex);
		productsTable.close();
		priceFormat.setMinimumFractionDigits(2); // два знака в дробной части
		listView = getListView(); // enable CONTEXT menu
		registerForContextMenu(listView);
		// --- извлекаем значения строк курсора и присваиваем переменным
		String docId = prefs.getString("current_unique_id", ""); // уникальный
																// номер заказа
		docCreateTime = prefs.getString("current_doc_time_create", ""); // время
																		// создания
																		// заказа
		// --- end
		ordersCursor = queryOrders(docId); // содержит список
												// Document_Products
												// данного заказа
		totalSum = prefs.getString("total_sum", "0");
		latitude = prefs.getString("latitude", "");
		longitude = prefs.getString("longitude", "");
		// The client row must exist, because discount and markup are read from the first row
		// without checking moveToFirst.
		clientCursor = queryClient(prefs.getString("current_client_id", "0"));
		clientCursor.moveToFirst();
		prefsEditor = prefs.edit();
		// Discount and markup are cached in preferences because applyClientPrices, showClientInfo
		// and onResume read them from there, not from the cursor.
		prefsEditor.putInt("current_client_discount", clientCursor.getInt(clientCursor.getColumnIndex("discount")));
		prefsEditor.putInt("current_client_markup", clientCursor.getInt(clientCursor.getColumnIndex("markup")));
		prefsEditor.apply();
		showClientInfo();
		// данные корзины заносятся во временную базу
		ordersCursor.moveToFirst();
		// Saved lines are copied into the Products quantities before the product query.
		// queryProducts (quantity > 0) then returns exactly the lines of this order.
		while (!ordersCursor.isAfterLast()) {
			int qty = ordersCursor.getInt(ordersCursor.getColumnIndex("quantity"));
			String productId = ordersCursor.getString(ordersCursor.getColumnIndex("productId"));
			productsTable.setQuantity(productId, qty); 
			ordersCursor.moveToNext();
		}
		applyClientPrices(); 

		// набор данных для адаптера; из них формируются строки,
		// каждая строка содержит поля productName, quantity, price
		String[] from = new String[] { "productName", "quantity", "price" };
		// массив id представлений для данных
		int[] to = new int[] { R.id.tvProductName, R.id.tvQuantity,
				R.id.tvTempDocPrice };
		// здесь происходит инициализация объекта Cursor
		productsCursor = queryProducts();
		tempDocAdapter = new TempDocAdapter(this, R.layout.tempdoc_list_layout,
				productsCursor, from, to, 0);
		setListAdapter(tempDocAdapter);
		// A tap only marks the row. onCreateContextMenu compares the long-pressed position with
		// it.
		listView.setOnItemClickListener((a, v, position, id) -> onRowSelected(a, v, position, id));
	} 

	// Создает контекстное меню для выделенной строки
	@Override public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The menu is filled only for a long press on the row last tapped. Otherwise it stays
		// empty.
		if (position != selectedPosition) {
			return;
		} // попадаем в условие при удлинном нажатии вне выделенной строки
		if (contextEnabled == false) {
			return;
		} // отключаем контекстное меню, если не было вызова onRowSelected
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.editdoc_context, menu);
		// mode is used as a menu position, so the menu items must stay in delete, edit, cancel
		// order.
		menu.getItem(mode).setChecked(true);
	}

	// Обновляет данные документа при возврате в окно
	@SuppressLint("Range") @Override
	protected void onResume() {
		super.onResume();
	    showClientInfo();
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("multimode", false); // обычное выделение товара
															// в ProductViewerActivity
		prefsEditor.apply();
		priceType = prefs.getString("current_pricetype", "1"); // тип цен
		priceListInfo = getString(R.string.pricelist, getPricelistName(priceType));
		pricelistCursor = queryPricelist(priceType);
		pricelistCursor.moveToFirst();
		priceListIndex = pricelistCursor.getInt(pricelistCursor.getColumnIndex("indx"));
		pricelistCursor.close();
		priceListView.setText(priceListInfo);
		// обнуляем флаг, разрешающий выбор тов. позиций во время открытого документа
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("client_selected", false);
		prefsEditor.apply();
		// Prices are reset from the current list index before applyClientPrices, which scales the
		// stored price in place.
		productsTable.setPriceFromIndex(priceListIndex);
		productsTable.close();
		// пересчитываем цены, если изменился прайс или у клиента есть
		// скидка либо наценка
		boolean discount = (prefs.getInt("current_client_discount", 0) != 0 );
		boolean markup = (prefs.getInt("current_client_markup", 0) != 0);
		// Prices are recomputed on a price list change or any non-zero discount or markup. A
		// client with neither keeps the list prices.
		if( prefs.getBoolean("price_changed", false) || discount || markup) {
			applyClientPrices();
		}
		// update price list
		productsCursor.requery();
		tempDocAdapter.notifyDataSetChanged();
		totalSum = calculateTotal();
		refreshTotalDisplay();		
	}

    
    // Вызывает список выбора продукции
	public void select_button_Click(View view) {
		dirty = true; // при вызове приложения для навигации по списку категорий
						// устанавливаем флаг
		prefsEditor = prefs.edit();
		// курсор указывает на категорию верхнего уровня
		prefsEditor.putBoolean("multimode", false); // обычное выделение товара
														// в ProductViewerActivity
		prefsEditor.putString("current_product_id", "0");
		prefsEditor.putBoolean("close_product_activities", false);
		prefsEditor.apply();
		Intent intentProductView = new Intent(this, ProductViewerActivity.class);
		startActivity(intentProductView);
	}

	// при каждом нажатии на это TextView происходит переключение (через XOR)
	// отображение количества / суммы всего документа
	public void sum_tv_Click(View view) {
		// pieceMode starts false, so the first tap shows the money total and the next shows the
		// piece count.
		if (pieceMode) {showPieceCount();} else {refreshTotalDisplay();}
		pieceMode ^= true;
	}
	
	public void tvClient_Click(View view) {openClientPicker();}

	/**
	 * Adds a running number, an alternating background and a row sum to each list line.
	 */
	private class TempDocAdapter extends SimpleCursorAdapter {

		TempDocAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@SuppressLint("Range") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = super.getView(position, convertView, parent);
			// находим в макете сумму каждой строки и заносим ее в textbox сумма
			TextView tvRowSum = v.findViewById(R.id.tvTempDocSum);
			TextView tvPrice = v.findViewById(R.id.tvTempDocPrice);
			TextView tvNumber = v.findViewById(R.id.tvNumber);
			tvNumber.setText(String.valueOf(position + 1)); // номер по списку
			if (position % 2 == 0) {
				v.setBackgroundColor(Color.rgb(238, 233, 233));} else {
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}
			// super.getView has moved the adapter cursor to this position. productsCursor is that
			// same cursor, so these reads match the row being drawn.
			int qty = productsCursor.getInt(productsCursor
					.getColumnIndex("quantity"));
			BigDecimal price = new BigDecimal(productsCursor
					.getString(productsCursor.getColumnIndex("price")));
			// The row sum is price × quantity: 12.5 × 3 = 37.5, shown as "37.50".
			BigDecimal sum = price.multiply(new BigDecimal(qty));
			tvRowSum.setText(priceFormat.format(sum));
			tvPrice.setText(priceFormat.format(price));
			return v;
		} 

	}

}
