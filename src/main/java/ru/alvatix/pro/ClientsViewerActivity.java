package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

/****************************************************************************************************************************/
/****************************** ВЫВОД ДАННЫХ СПРАВОЧНИКА ТОРГОВЫХ ***********************************************************/
/*************************************************************************************************************************/
public class ClientsViewerActivity extends ListActivity {
    // Определяем переменные
    // SQL
    Cursor clientCursor = null;
    /**
     * This cursor is set in applyClientSelection, and only its first row is read.
     */
    Cursor pricelistCursor = null;
    // константы с полями таблиц, откуда нам взять данные

    private final String[] clientColumns = new String[]{"_id", "clientID", "groupFlag", "parentID", "clientName", "discount", "markup", "address", "info", "pricelist", "longitude", "latitude"};
    /**
     * The code treats "indx" as equal to a pricelist's position in the spinner, which is filled in
     * query order. The two must stay aligned.
     */
    private final String[] pricelistColumns = new String[]{"type", "name", "indx"};

    /**
     * The products table is created in onCreate and closed once a selection is applied.
     */
    private ProductsTable productsTable;
    // адаптер
    ClientAdapter adapter;
    // другие переменные
    EditText searchInput;
    /**
     * This holds the parentID of the rows listed, or "0" when no group was stored.
     */
    String currentGroupId;
    String[] fromColumns;
    int[] toViews;
    String currentPricelist, priceType;
    ProgressDialog progressDialog;
    String selectedClientName;
    /**
     * pricelistWasEmpty is true when the client had no pricelist, which is the only case the
     * spinner can be changed.
     */
    boolean pricelistWasEmpty, useGps, useGoogleMaps;
    /**
     * pricelistCount is the Pricelists row count, and below 2 the spinner stays disabled.
     * selectedPricelistIndex is the indx to apply and is updated by the spinner listener.
     */
    int pricelistCount, selectedPricelistIndex;
    String latitude, longitude; // гео координаты
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    // Формат чисел
    DecimalFormat priceFormat = new DecimalFormat("#.##");
    /*************************************************************************************************************/
    /****** ПОЛУЧЕМ КУРСОР СПРАВОЧНИКА КЛИЕНТОВ ПО важнейшей таблице свойство parentID*******************************/
    /**********************************************************************************************************************/
    private Cursor queryClientsByParent(String groupId){
        // This lists the direct children of one group. "groupFlag DESC" puts groups (flag 1) above
        // clients (flag 0). The cursor is also kept in clientCursor, which the click handler and
        // the adapter read by position.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String selection = "parentID = ?";
        clientCursor = db.query("Clients", clientColumns, selection, new String[]{groupId}, null, null, "groupFlag DESC");
        return clientCursor;
    }// конец queryClientsByParent()
    /****************************************************************************************************************************/
    /****************************************** возвращаем курсор после поиска по БАЗО ЭЗУ ************************************/
    /*****************************************************************************************************************************/
    private Cursor searchClients(String inputStr){
        // The search runs on latinName, not clientName. Input is lower-cased and transliterated
        // first, so latinName must be stored in the same form. It covers all clients regardless of
        // group.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String transliteratedQuery = Transliterator.transliterate(inputStr.toLowerCase());
        String selection = "latinName like ?";
        // The term is a bound argument wrapped in "%", so it matches anywhere in the name. A "%"
        // or "_" typed by the user still acts as a wildcard.
        return db.query("Clients", clientColumns, selection, new String[]{"%" + transliteratedQuery + "%"}, null, null, null);
    }// конец searchClients()
    /*****************************************************************************************************************/
    /*********************************** Курсор с прайс листом по индексу *********************************************/
    /******************************************************************************************************************/
    private Cursor queryPricelist(int index){
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // index is an int, so concatenating it cannot add SQL text.
        return db.query("Pricelists", pricelistColumns, "indx = " + index, null, null, null, null);
    }// queryPricelist()

    /**
     * This runs on "Да". The price type is read and prices are recomputed for
     * selectedPricelistIndex before the client is stored. The old discount and markup decide
     * whether a price refresh is flagged.
     */
    private void applyClientSelection(String clientId, String clientName, int newDiscount, int newMarkup, DialogInterface dialog, int which) {
        // Берем старые данные:
        int oldDiscount = prefs.getInt("current_client_discount", 0);
        int oldMarkup = prefs.getInt("current_client_markup", 0);
        // Берем тип выбранного прайса
        pricelistCursor = queryPricelist(selectedPricelistIndex);
        // Precondition: a Pricelists row with this indx exists.
        pricelistCursor.moveToFirst();
        priceType = pricelistCursor.getString(pricelistCursor.getColumnIndex("type"));
        pricelistCursor.close();
        // сохраняем в переменную корзины prefs
        prefsEditor = prefs.edit(); prefsEditor.putString("current_pricetype", priceType); prefsEditor.apply();
        // Обновляем базу пересчитывая цены
        productsTable.setPriceFromIndex(selectedPricelistIndex);
        // The table is closed after this selection, and the activity finishes right after.
        productsTable.close();
        // сохраняем в переменную корзины prefs
        prefsEditor = prefs.edit(); prefsEditor.putBoolean("client_selected", true);
        prefsEditor.putString("current_client_id", clientId); // ID Торговой
        prefsEditor.putString("current_client_name", clientName); // Имя торговой
        prefsEditor.putInt("current_client_discount", newDiscount); // новая скидка
        prefsEditor.putInt("current_client_markup", newMarkup); // новая наценка
        // Set true so that each ClientsViewerActivity in the nested group chain finishes in
        // onResume as the stack unwinds.
        prefsEditor.putBoolean("close_client_activities", true); // закрываем цепочку справочника клиентов
        // Действительно ли отличается скидка/наценка
        if ((oldDiscount != newDiscount) || (oldMarkup != newMarkup)) {
            // price_changed is written in both branches, so a value from an earlier selection is
            // never reused.
            prefsEditor.putBoolean("price_changed", true); // запуск прогресса пересчета цен
            // прогрес бар обновления цен:
            showPriceUpdateProgress();
        }// конец if
        else { prefsEditor.putBoolean("price_changed", false); } // НЕ запуск прогресса пересчета цен)
        // A single apply commits the client, its flags and price_changed together.
        prefsEditor.apply();
        // идем просматривать или заказывать
        finish();
    }// конец applyClientSelection

    /**
     * "Нет" changes nothing, and client_selected stays false as set when the dialog opened.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) { }

    /**
     * The position comes from the list, so clientCursor must be the cursor behind the current
     * adapter. The group query and search both reassign it.
     */
    private void onClientClicked(String[] rawPricelists, AdapterView l, View v, int position, long id) {
        // взяли data в курсоре для position
        clientCursor.moveToPosition(position);
        // получаем из курсора почти все данные для понимания
        int iGroupFlag = clientCursor.getInt(clientCursor.getColumnIndex("groupFlag"));
        String stClientId = clientCursor.getString(clientCursor.getColumnIndex("clientID"));
        String stClientName = clientCursor.getString(clientCursor.getColumnIndex("clientName"));
        String stAddress = clientCursor.getString(clientCursor.getColumnIndex("address"));
        String stInfo = clientCursor.getString(clientCursor.getColumnIndex("info"));
        // и очень важное свойство прайсащта клиента
        currentPricelist = clientCursor.getString(clientCursor.getColumnIndex("pricelist"));
        // группа - открываем вложенный список
        if (iGroupFlag == 1) {
            Intent intent = new Intent(ClientsViewerActivity.this, ClientsViewerActivity.class);
            // сохраняем текущую группу клиентов в переменную prefs current_client_group
            prefsEditor = prefs.edit(); prefsEditor.putString("current_client_group", stClientId);
            // The nested activity reads current_client_group, stored just above, in its onCreate.
            // The close flag is cleared so it does not finish at once in onResume.
            prefsEditor.putBoolean("close_client_activities", false);
            prefsEditor.apply();
            startActivity(intent);
        }else{// значит это клиент

            // грузим изначальную (свою) скидку из клиентов
            int iDiscount = clientCursor.getInt(clientCursor.getColumnIndex("discount"));
            // .. и наценку
            int iMarkup = clientCursor.getInt(clientCursor.getColumnIndex("markup"));
            // клиент пока не выбран
            prefsEditor = prefs.edit();
            // This stays false until the user confirms with "Да".
            prefsEditor.putBoolean("client_selected", false);
            prefsEditor.apply();
            // Делаем диалоговое окно с опцией изменения прайс листа клиента, как спиннера
            LayoutInflater li = LayoutInflater.from(this);
            View view = li.inflate(R.layout.spinner, l, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            // The default is used only when the client's pricelist is empty, and is "1" when no
            // main pricelist is stored.
            String defaultPricelist = prefs.getString("main_pricelist", "1");// по умолчанию первый
                    // нет прайслиста
            if (currentPricelist.isEmpty()) { currentPricelist = defaultPricelist; // присваиваем первый прайслист
                    pricelistWasEmpty = true;
            }else{ pricelistWasEmpty = false; }// конец доп условий
            // The pricelist is looked up by type, and the resulting indx doubles as the spinner
            // position.
            selectedPricelistIndex = findPricelistIndex(currentPricelist);
            builder.setTitle("Выбрать торговую точку?");
            String message = stClientName + "\n" + "\nСКИДКА: " + iDiscount + "%\n";
            if(!stAddress.isEmpty()){ message = message + "\nАДРЕС: " + stAddress + "\n"; }
            if(!stInfo.isEmpty()){ message = message + "\nДОП.ИНФО: " + stInfo; }
            builder.setMessage(message);
            builder.setPositiveButton("Да", (dialog, which) -> applyClientSelection(stClientId, stClientName, iDiscount, iMarkup, dialog, which));
            builder.setNegativeButton("Нет", (dialog, which) -> onDialogCancel(dialog, which));
            // Create the AlertDialog
            AlertDialog alertDialog = builder.create();
            Spinner spinner = view.findViewById(R.id.spinner);
            // Создаем адаптер, передаем в него массив данных
            ArrayAdapter<String> pricelistAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rawPricelists);
            // указываем layout, который будет использоваться для списка
            pricelistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // присваиваем адаптер spinner
            // если у клиента нет прайслиста, даем возможность его выбрать
            spinner.setClickable(pricelistWasEmpty);
            spinner.setEnabled(pricelistWasEmpty);// отдаем возможность изменить или нет
            spinner.setAdapter(pricelistAdapter);
            // With the spinner locked, this preselected pricelist is the one applied.
            spinner.setSelection(selectedPricelistIndex); // выбираем текущий прайслист
            // при одном прайслисте выбирать нечего
            if (pricelistCount < 2) {
                // This runs after the setEnabled above, so a single pricelist stays locked even
                // for a client without one.
                spinner.setEnabled(false); // отдаем возможность изменить или нет
            }// конец if
            // The listener writes into selectedPricelistIndex, which applyClientSelection reads
            // when "Да" is pressed.
            spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
            // Тут стартуем уже диалоговое окно
            alertDialog.show();
        }// конец else

    }// конец onClientClicked()

    // ПОЛУЧАЕМ ИНДЕКС ИЗ ПРАЙС ЛИСТОВ ПО ЕГО ТИПУ
    @SuppressLint("Range")
    private int findPricelistIndex(String nameType){
        // Returns indx of the first Pricelists row whose type equals nameType. Precondition: such
        // a row exists and its indx holds a decimal integer.
        int indexBack = 0;
        //уровень 1 SQL  Получаем индекс для позиции
        // получаем SQLite
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // строим запрос
        Cursor indexCursor = db.query("Pricelists", pricelistColumns, "type = ?", new String[]{nameType}, null, null, null);
        // уровень 2 Находим строку со всеми колонками и  одиночную:
        indexCursor.moveToFirst();
        // получаем нужный индекс:
        indexBack = Integer.parseInt(indexCursor.getString(indexCursor.getColumnIndex("indx")));
        // все закрываем
        indexCursor.close();
        return indexBack;
    }// конец findPricelistIndex

    // Показываем индикатор обновления цен
    private void showPriceUpdateProgress() {
        // The dialog is indeterminate and not cancelable. It lasts only until onDestroy, since
        // applyClientSelection finishes right after showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Подождите...Идёт обновление цен");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }// конец showPriceUpdateProgress()

    /*****************************************************************************************************************************/
    /************************************************** НАЖИМАЕМ ПОИСК ******************************************************/
    /************************************************************************************************************************/
    public void btSearchClient_Click(View view) {
        // Empty input returns to the current group, and any text searches all clients.
        // clientCursor is replaced so clicks read the same rows the new adapter shows.
        String stSearchString = searchInput.getText().toString();
        clientCursor.close(); // the list gets a new cursor below
        if(stSearchString.equals("")){ clientCursor = queryClientsByParent(currentGroupId); }
        else {clientCursor = searchClients(stSearchString); }
        // создаем новый адаптер
        adapter = new ClientAdapter(this, R.layout.clients_list_layout, clientCursor, fromColumns, toViews, 0);
        // переключаем адаптер
        setListAdapter(adapter);
    }// конец btSearchClient_Click()
    /*****************************************************************************************************************************/
    /************************************************** ЖЦ АКТИВИТИ ***********************************************************/
    /****************************************************************************************************************************/
    @SuppressLint("Range")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clients_view_layout);
        // Проверяем время
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The value is stored in seconds. A stored value later than now means the device clock
        // went back.
        long oldTimestamp = prefs.getLong("timestamp", 0);
        long timestamp = System.currentTimeMillis() / 1000L;
        prefsEditor = prefs.edit();
        // In that case activation is cleared: act_done false, keycode emptied, reset_reason
        // "time_changed". The stored timestamp is left unchanged, so the check fails again until
        // the clock passes it. finish() only schedules closing, and the rest of onCreate still
        // runs.
        if (oldTimestamp > timestamp) {
            // если прошлый тайлстамп больше чем текущий - значит время подверглось изменению
            prefsEditor.putBoolean("act_done", false);
            prefsEditor.putString("keycode", "");
            prefsEditor.putString("reset_reason", "time_changed");
            prefsEditor.apply();
            finish();
        }else {  // время в порядке:
            // The stored timestamp only moves forward, since this branch runs only when now is not
            // earlier.
            prefsEditor.putLong("timestamp", timestamp);
            prefsEditor.apply();
        }// конец else
        // загружаем свойство нужно ли использовать GPS устройствоя и ли Гугл карты в интерфейсе?
        useGps = prefs.getBoolean("use_gps", false);
        useGoogleMaps = prefs.getBoolean("use_google_maps", false);
        // Задаем формат для суммы
        priceFormat.setMinimumFractionDigits(2);
        // поле поиска торгового
        searchInput = findViewById(R.id.etSearchClient);
        // получаем текущую группу торговых
        currentGroupId = prefs.getString("current_client_group", "0");        // группа торговая из prefs
        // определяем переменные для формирования списка клиент адаптер
        fromColumns = new String[] {"clientName"};
        // The adapter binds only clientName. The icon, background and text size are set in
        // getView.
        toViews = new int[] {R.id.tvClientName};
        // первоначальный запрос строк курсора
        clientCursor = queryClientsByParent(currentGroupId);
        // формируем адаптер
        adapter = new ClientAdapter(this, R.layout.clients_list_layout, clientCursor, fromColumns, toViews, 0);
        // назначаем адаптер
        setListAdapter(adapter);
        // Читаем массив названий прайсов с расчетом максисума
        String[] rawPricelists;
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // получаем очередь данных
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Names are read in query order, which is the order spinner positions follow.
        Cursor tmpCursor = db.rawQuery("SELECT  * FROM Pricelists", null);
        // массив по количеству прайслистов
        rawPricelists =  new String[tmpCursor.getCount()];
        int indx = 0;// рабочий параметр счетчик
        while (tmpCursor.moveToNext()) {

            rawPricelists[indx] = tmpCursor.getString(tmpCursor.getColumnIndex("name"));
            indx++; }// заполняем строку массива
        // This equals the number of Pricelists rows read.
        pricelistCount = indx; // запоминаем количество прайслистов
        tmpCursor.close();
        db.close();
        // Создаем обработчик для списка
        productsTable = new ProductsTable(this);
        // rawPricelists is captured once, so every dialog shows the pricelists as read at
        // creation.
        AdapterView.OnItemClickListener itemListener = (l, v, position, id) ->
                onClientClicked(rawPricelists, l, v, position, id);
        getListView().setOnItemClickListener(itemListener);
    }//конец  onCreate


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it does not outlive the activity's window.
        if (progressDialog != null){ progressDialog.dismiss(); }// конец if
    }// конец onDestroy

    /********************************************************************************************************************************************/
    /************************************************** Переход из заказа в справочник на группу -  *****************************************/
    /********************************************************************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
        // This flag is set when a client is chosen, so each activity in the chain finishes on
        // return. It is cleared before a subgroup is opened.
        if (prefs.getBoolean("close_client_activities", false)) {
            // выводим наверх всю цепочку до этой активити
            finish();
        }// конец if
    }// конец onResume()

    // Адаптер
    public class ClientAdapter extends SimpleCursorAdapter {
        // конструктор
        ClientAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags){
            super(context, layout, cursor, from, to, flags);
        }// конец конструктора
        // ПОВОРАЧИВАЕТ НА ГУГЛ МАПС
        private void onMapIconClick(int position, View v) {
            // The comparison is by reference, so the tags must stay the string literals assigned
            // in getView.
            if (v.getTag() == "map") {
                Intent intent = new Intent(ClientsViewerActivity.this, MapsActivity.class);
                // запихиваем данные в намерение
                Bundle b = new Bundle();
                // This moves the shared clientCursor to the clicked row. getView also moves it.
                clientCursor.moveToPosition(position);
                // геоданные
                latitude = clientCursor.getString(clientCursor.getColumnIndex("latitude"));
                longitude = clientCursor.getString(clientCursor.getColumnIndex("longitude"));
                selectedClientName = clientCursor.getString(clientCursor.getColumnIndex("clientName"));
                // кладем в бандл параметры
                b.putString("lat", latitude);
                b.putString("lng", longitude);
                b.putString("mapType", "hybrid");
                b.putString("client", selectedClientName);
                // вешаем бандл на интент
                intent.putExtras(b);
                startActivity(intent);
            }// конец if
            else if (v.getTag() == "map_grey") {
                Toast toast = Toast.makeText(getApplicationContext(), "Геокоординаты торговой точки отсутствуют в базе данных.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0); toast.show(); }// конец else
        }   // конец onMapIconClick()
        // Определяем вид
        @SuppressLint("Range")
        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            // super.getView moves clientCursor to pos and binds clientName, so the reads below
            // come from this row.
            View view = super.getView(pos, inView, parent);
            ViewHolder holder;
            // A recycled view already carries its ViewHolder from an earlier call.
            if (inView == null) {
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.tvClientName);
                holder.iconView = view.findViewById(R.id.icon);
                view.setTag(holder);
            } else { holder = (ViewHolder) view.getTag(); }
            // берем данные
            int iGroupFlag = clientCursor.getInt(clientCursor.getColumnIndex("groupFlag"));
            float fTextSize;
            // кооординаты
            latitude = clientCursor.getString(clientCursor.getColumnIndex("latitude"));
            longitude = clientCursor.getString(clientCursor.getColumnIndex("longitude"));
            // The map is active only with GPS and maps both enabled and both coordinates
            // non-empty. Precondition: both columns are non-null.
            Boolean mapShowable =  useGps && useGoogleMaps && (!(latitude.isEmpty() || longitude.isEmpty()));
            // Определяем отрисовку
            if (pos%2 == 0){ view.setBackgroundColor(Color.rgb(238,233,233)); } // серый
            else { view.setBackgroundColor(Color.rgb(255, 255, 255)); }// белый
            // определяем в какой группе группа или клиент
            if (iGroupFlag == 0){ // значит торговая точка, на нее нужны по определенным условиям иконки в виде глобуса:
                String tag;
                if (mapShowable){ // можно отобразить карту - red
                    holder.iconView.setImageResource(R.drawable.map);
                    tag = "map";
                }// конец if
                else { holder.iconView.setImageResource(R.drawable.map_grey); // нельзя показать карту
                    tag = "map_grey";
                }// конец else
                holder.iconView.setTag(tag);
                // Действительно ли можно ли в принципе выводить иконки на карту в этом устройстве?
                if (useGps && useGoogleMaps) {
                    holder.iconView.setVisibility(View.VISIBLE);// иначе - да
                    holder.iconView.setClickable(true);
                }else { // их и нельзя использовать в приложении из-за прав доступа
                    holder.iconView.setVisibility(View.INVISIBLE); // нельзя
                    holder.iconView.setClickable(false);}
                // Client rows use 18sp and group rows use 22sp.
                fTextSize = 18f;
            }// конец if
            else { // создаем картинку группы
                holder.iconView.setImageResource(R.drawable.closed_folder);
                // A recycled client row may carry a map tag or a hidden icon.
                holder.iconView.setTag(null);
                holder.iconView.setVisibility(View.VISIBLE);
                fTextSize = 22f;
            }// конец else
            // ставим размер текста
            holder.nameView.setTextSize(fTextSize);
            // клики на карту
            // The listener is replaced on every bind, so pos always refers to the row now shown.
            holder.iconView.setOnClickListener(v -> onMapIconClick(pos, v));
            return view;
        }// конец view
    }// конец ClientAdapter

    // используется адаптером
    public static class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }// конец ViewHolder
}// конец класса ClientsViewerActivity
