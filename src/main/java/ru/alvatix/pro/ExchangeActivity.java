package ru.alvatix.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import codec.Decoder;
import ftp.FtpAbortedException;
import ftp.FtpClient;
import ftp.FtpDataTransferException;
import ftp.FtpException;
import ftp.FtpIllegalReplyException;

/**
 * Screen for the data exchange and the license countdown. Download runs FtpImportTask and then
 * DatabaseUpdateTask. Upload runs ExportFileTask, then ExportUploadTask, then GpxFileTask, then
 * GpxUploadTask. Each task is started from the previous task's onPostExecute, so they never
 * overlap.
 */
public class ExchangeActivity extends Activity {
    ExportFileTask exportFileTask;
    DatabaseUpdateTask dbUpdateTask;
    FtpImportTask ftpImportTask;
    ExportUploadTask exportUploadTask;
    GpxFileTask gpxFileTask;
    GpxUploadTask gpxUploadTask;
    Button downloadButton, uploadButton, reactivateButton;
    Spinner modeSpinner;
    TextView infoView, dateFromView, dateToView;
    /**
     * log is shared by every task in a chain. Each step appends to it, and only btUpload_Click and
     * FtpImportTask.onPreExecute reset it, so one chain's report builds up across several tasks.
     */
    String deviceId, license, keyCode, authHash, appName, log = "", licenseType, dateFrom, dateTo, intDateFrom, intDateTo;
    Long daysLeft;
    /**
     * hasError and dbUpdateFailed are plain fields written from background threads. They are read
     * only in onPostExecute, after doInBackground has returned.
     */
    boolean autoProlong, dbUpdateFailed, hasError;
    /**
     * Index into modeItems: 0 is FTP, 1 is file only. The field defaults to 0, which matches
     * setSelection(0), so FTP mode holds even before the listener fires.
     */
    int selectedMode;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Decoder urlSigner;
    private Context appContext;
    private String ftpHost, ftpPort, ftpUser, ftpPassword, ftpImportDir, ftpExportDir;
    private String adminPassword, importFileName, exportFileName, gpxFileName, uploadFileName;
    ProgressDialog progressDialog;
    /**
     * The order matters: selectedMode compares against these positions.
     */
    String [] modeItems = {"FTP", "Выгрузка в файл"};

    /**
     * onCreate runs the license countdown and the clock-rollback check before any screen setup.
     * finish() only schedules the close, so the rest of onCreate still runs after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_layout);
        // Инициализируем подписчика URL адреса
        urlSigner = new Decoder();
        // Определяем представления и кнопки
        infoView = findViewById(R.id.tvExchangeInfo);
        reactivateButton = findViewById(R.id.btReactivate);
        downloadButton = findViewById(R.id.btDownload);
        uploadButton = findViewById(R.id.btUpload);
        modeSpinner = findViewById(R.id.spinner);
        // Читаем параметры приложения из настроек
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        deviceId = prefs.getString("device_id", "");
        license = prefs.getString("license", "");
        keyCode = prefs.getString("keycode", "");
        appName = prefs.getString("app_name", "");
        // Хеш для аутентификации приложения на сервере
        String hashSuffix = appName;
        // The hash is md5 applied three times to appName, giving 32 lowercase hex characters. It
        // is recomputed on every onCreate and never stored.
        authHash = md5(md5(md5(hashSuffix)));
        // With no stored timestamp the default 0 never exceeds the current time, so a first start
        // never counts as a clock rollback.
        long lastTimestamp = prefs.getLong("timestamp", 0);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        // Аттрибуты лицензии
        licenseType = prefs.getString("license_type", "");
        long actTime = prefs.getLong("activation_time", 0);
        autoProlong = prefs.getBoolean("cb_autoprolong", false);
        // The subtraction and division are on longs, so whole days are cut off before Math.round
        // runs. For example, 302400 seconds (3.5 days) counts as 3 and gives daysLeft = 7. A
        // missing activation_time of 0 measures from 1970, which makes daysLeft strongly negative.
        daysLeft = 10 - Math.round((double) ((currentTimestamp - actTime) / 86400));
        // Проверяем, нужно ли продлевать лицензию
        if (licenseType.equals("1")) {
            // Only license_type "1" expires. Other types skip both the countdown and the renewal.
            if (!autoProlong) {
                reactivateButton.setVisibility(View.VISIBLE);
                log = "Внимание! До окончания активации осталось " + daysLeft + " дней!";
                infoView.setTextColor(getResources().getColor(R.color.green));
                // A negative value clears the activation and records license_end. finish() does
                // not return from onCreate, so the timestamp check and view setup below still run.
                if (daysLeft < 0) {
                    clearActivation();
                    editor = prefs.edit();
                    editor.putString("reset_reason", "license_end");
                    editor.apply();
                    Toast toast = Toast.makeText(getApplicationContext(), "Срок действия вашей лицензии истек! Для продолжения работы перезапустите приложение и пройдите активацию.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish(); // Если срок лицензии истек, то сразу завершить текущую Activity
                } else if (daysLeft < 4) {
                    // At 0 to 3 days left the warning turns red and gets a reminder. At 4 to 8 it
                    // stays green with the renew button shown.
                    infoView.setTextColor(getResources().getColor(R.color.red));
                    log = log + " Не забудьте продлить активацию!";
                } else if (daysLeft > 8) {
                    // At 9 or 10 days left the renew button is hidden.
                    reactivateButton.setVisibility(View.GONE); // Скрываем кнопку продления если еще срок не вышел
                }
                infoView.setText(log);
            } else {
                reactivateButton.setVisibility(View.GONE); // Скрываем кнопку продления
                // Автоматически отключаем активацию, если время вышло
                if (daysLeft < 0) {
                    clearActivation();
                    editor = prefs.edit();
                    editor.putString("reset_reason", "license_end");
                    editor.apply();
                    Toast toast = Toast.makeText(getApplicationContext(), "Срок действия вашей лицензии истек! Для продолжения работы перезапустите приложение и пройдите активацию.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish(); // Если срок лицензии истек, то сразу завершить текущую Activity
                }
                // Если включено автоматическое продление, то попытка продлить лицензию на сервере
                if (daysLeft < 8) {
                    // This check is not an else of the negative case, so every value below 8,
                    // negative ones included, starts a renewal request.
                    log = "Внимание! До окончания активации осталось " + daysLeft + " дней! Попытка автопродления лицензии...";
                    infoView.setTextColor(getResources().getColor(R.color.green));
                    reactivateLicense(); // начинаем попытку автопродления
                }
            }
        }
        // Проверяем, не изменилось ли время устройства на более раннее (сбрасываем активацию)
        editor = prefs.edit();
        // The stored timestamp is refreshed on every start. A current time below the last stored
        // one means the device clock was moved back, and that clears the activation.
        if (lastTimestamp > currentTimestamp) {
            clearActivation();
            editor.putString("reset_reason", "time_changed");
            // commit writes synchronously, so the reset reason or the new timestamp is on disk
            // before onCreate continues.
            editor.commit();
            finish(); // Если время перемотано назад, то сразу завершить текущую Activity, сбросив активацию
        } else {
            editor.putLong("timestamp", currentTimestamp);
            editor.commit();
        }
        // Задаем имена файлов
        appContext = getApplicationContext();
        importFileName = appContext.getString(R.string.import_file);
        exportFileName = appContext.getString(R.string.export_file);
        // The GPX name is the prefix from settings plus ".gpx". The same name is used for
        // GpxUploadTask.
        gpxFileName = prefs.getString("gpx_file_prefix", "") + ".gpx";
        // Читаем параметры FTP из настроек
        ftpHost = prefs.getString("ftp_host", "");
        ftpPort = prefs.getString("ftp_port", "");
        ftpUser = prefs.getString("ftp_username", "");
        ftpPassword = prefs.getString("ftp_password", "");
        ftpImportDir = prefs.getString("ftp_dir_import", "");
        ftpExportDir = prefs.getString("ftp_dir_export", "");
        adminPassword = prefs.getString("admin_password", "");
        // Задаем корректные начальные данные для метки периода выгрузки
        updateDatePeriod(true);
        //********** Список выбора типа выгрузки(FTP, файл)********************************************/
        // Создаем адаптер
        ArrayAdapter<String> adapterList = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modeItems);
        // Устанавливаем необходимый вид списка
        adapterList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        modeSpinner = findViewById(R.id.spinner);
        modeSpinner.setAdapter(adapterList);
        modeSpinner.setPrompt("Title");
        // The listener set below may still fire for position 0 after layout. That only writes the
        // same value again.
        modeSpinner.setSelection(0); // Список можно предварительно выбрать
        modeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // The spinner is disabled during transfers by disableButtons, so the mode cannot
                // change while a chain is running.
                selectedMode = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onResume() { // Этот метод выполняется после возврата из DatePickerActivity, чтобы применить выбранные даты
        super.onResume();
        // false keeps the dates DatePickerActivity stored in prefs. Only onCreate passes true,
        // which resets the period to today.
        updateDatePeriod(false);
    }

    /*******************Период выгрузки**************************************/
    // При нажатии на кнопку выбора периода, вызываем окно выбора периода
    public void imPeriodPickClick(View view) {
        // No result comes back through the Intent. DatePickerActivity writes the period to prefs,
        // and onResume reads it back.
        Intent intent = new Intent(this, DatePickerActivity.class);
        startActivity(intent);
    }
    /*************************Проверяем период выгрузки***********************************/
    // Начальное заполнение периода выгрузки и вывод его на экран
    private void updateDatePeriod(boolean initial) {
        // Keeps four prefs keys in step: date_from and date_to for display, int_date_from and
        // int_date_to in yyyyMMdd. An empty key is filled with today. With initial set to true,
        // all four are overwritten with today.
        final Calendar cal = Calendar.getInstance();
        // Определяем текущую дату
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String currentDate = sdf.format(cal.getTime()); // таким будет и начальное, и конечное значение даты при первом заполнении
        // Проверяем, что начальная дата периода заполнена, иначе внести текущую дату
        String dateFromFormatted = prefs.getString("date_from","");
        // With initial true the period is always reset to today, whatever was stored before.
        if (dateFromFormatted.equals("") || initial) {
            editor = prefs.edit();
            editor.putString("date_from", currentDate);
            editor.apply();
        }
        // Проверяем, что конечная дата периода заполнена, иначе внести текущую дату
        String dateToFormatted = prefs.getString("date_to","");
        if (dateToFormatted.equals("") || initial) {
            editor = prefs.edit();
            editor.putString("date_to", currentDate);
            editor.apply();
        }
        // Определяем текущую дату в виде целого число в формате гггг/мм/дд
        SimpleDateFormat sdi = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // yyyyMMdd orders the same way as text and as a number, while dd-MM-yyyy does not follow
        // date order. That is why both forms are stored.
        String currentIntDate = sdi.format(cal.getTime()); // таким будет и начальное, и конечное значение даты при первом заполнении
        // Проверяем, что начальная целочисленная дата периода заполнена, иначе внести текущую дату
        String intDateFrom = prefs.getString("int_date_from","");
        if (intDateFrom.equals("") || initial) {
            editor = prefs.edit();
            editor.putString("int_date_from", currentIntDate);
            editor.apply();
        }
        // Проверяем, что конечная целочисленная дата периода заполнена, иначе внести текущую дату
        String intDateTo = prefs.getString("int_date_to","");
        if (intDateTo.equals("") || initial) {
            editor = prefs.edit();
            editor.putString("int_date_to", currentIntDate);
            editor.apply();
        }
        // Читаем выбранный период
        this.intDateFrom = prefs.getString("int_date_from",""); // даты в int формате
        this.intDateTo = prefs.getString("int_date_to","");
        this.dateFrom = prefs.getString("date_from",""); // даты в нормальном русском формате
        this.dateTo = prefs.getString("date_to","");
        // Вывод на экран
        dateFromView = findViewById(R.id.tvPeriodDateFrom);
        dateToView = findViewById(R.id.tvPeriodDateTo);
        dateFromView.setText(dateFrom);
        dateToView.setText(dateTo);
    }

    /********************* Сброс активации и выход **********************/
    public void close_button_Click(View view) {
        finish();
    }

    // Сброс активации
    public void clearActivation() {
        // Clears the activation flag and the key code. The callers store reset_reason with their
        // own editor.
        editor = prefs.edit();
        editor.putBoolean("act_done", false);
        editor.putString("keycode","");
        editor.apply();
    }

    /**************Пытаемся продлить (активировать) лицензию************/
    // Попытка продления лицензии при нажатии на кнопку - перейти в отдельный новый поток
    public void btReactivate_Click(View view){
        reactivateLicense();
    }

    // Отправка POST запроса в отдельном потоке
    public class LicenseActivationTask extends AsyncTask<String, String, String> {
        // выполнение асинхронной задачи
        protected String doInBackground(String... param) {
            // The result is never null: postRequest returns an empty string when the request
            // fails.
            return postRequest(param[0]); // param[0] - url в переданном параметре
        }

        protected void onPostExecute(String result) { // обрабатываем полученную от сервера мессагу
            super.onPostExecute(result);
            // Only the exact body "Activated" counts as success. postRequest joins the response
            // lines without separators, so a multi-line reply cannot match.
            if (result.equals("Activated")) {
                long currentTimestamp = System.currentTimeMillis() / 1000;
                SharedPreferences.Editor activationEditor;
                activationEditor = prefs.edit();
                // A fresh activation_time makes the next onCreate compute daysLeft = 10.
                activationEditor.putLong("activation_time", currentTimestamp);
                activationEditor.apply();
                infoView.setTextColor(getResources().getColor(R.color.green));
                infoView.setText("Лицензия успешно продлена.");
            } else { // Если какая-то ошибка (пришла не мессага "Activated")
                infoView.setTextColor(getResources().getColor(R.color.red));
                infoView.setText("Ошибка продления лицензии.");
            }
        }
    }

    // Запускаем сам поток, вызывая из него POST реквест
    private void reactivateLicense() {
        // Builds the query from license, deviceId, keyCode and authHash, then appends it to the
        // value returned by urlSigner.decode. The POST runs on LicenseActivationTask, so nothing
        // blocks the main thread.
        if (isNetworkAvailable()) {
            String requestParams = "";
            // формируем строку с параметрами
            try {
                // Each value is URL-encoded separately so that "&", "=" or "?" inside it cannot
                // break the query.
                requestParams = "?lic=" + URLEncoder.encode(license, "UTF-8")
                        + "&devid=" + URLEncoder.encode(deviceId, "UTF-8")
                        + "&code=" + URLEncoder.encode(keyCode, "UTF-8")
                        + "&auth=" + URLEncoder.encode(authHash, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run. If it did, requestParams would stay empty and the signed URL
                // would be sent without parameters.
                Toast toast = Toast.makeText(getApplicationContext(), "Неподдерживаемые символы в строке URL", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // получаем адрес запроса
            String url = urlSigner.decode(appName, getResources().getString(R.string.a_string)) + requestParams;
            // Результат POST запроса проверяем в асинхронной задаче
            new LicenseActivationTask().execute(url);

            // Скрываем кнопку активации и область ввода, чтобы показать результат запроса
            reactivateButton.setVisibility(View.INVISIBLE);
            // The button and layout2 become INVISIBLE rather than GONE, so the layout keeps its
            // size while infoView shows the result.
            LinearLayout layout = findViewById(R.id.layout2);
            layout.setVisibility(View.INVISIBLE);
        } else {
            showMessage("Ошибка! Отсутствует Интернет соединение! Установите соединение в настройках Вашего устройства, затем повторите попытку.");
        }

    }

    // Создаем сам POST request
    private String postRequest(String url) {
        // Sends a POST with no body; all data travels in the query string. Any IOException is
        // printed, and whatever was read before it is returned, possibly an empty string.
        StringBuilder builder = new StringBuilder();
        try {
            URL postAddress = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) postAddress.openConnection();
            // The User-Agent header is sent with an empty value instead of the platform default.
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine drops line breaks, so a multi-line reply becomes one string.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /********************* Отключение и включение кнопок во время выполнения потоков закачки ************************/
    private void disableButtons() {
        // Disables every control that could start another task or change selectedMode while one is
        // running. enableButtons reverses all four.
        downloadButton.setEnabled(false);
        uploadButton.setEnabled(false);
        reactivateButton.setEnabled(false);
        modeSpinner.setEnabled(false);
    }
    private void enableButtons() {
        downloadButton.setEnabled(true);
        uploadButton.setEnabled(true);
        reactivateButton.setEnabled(true);
        modeSpinner.setEnabled(true);
    }
    // Заходим в другие параллельные потоки
    public void btDownload_Click(View view) { // метод, запускающийся при нажатии на кнопку скачивания данных
        // This clears the previous report before any new messages, since the FTP path rebuilds log
        // from scratch.
        showMessage(""); // Обнуляем сообщения при новой загрузке (до основных сообщений)

        // The database update starts only after a successful download. FtpImportTask.onPostExecute
        // launches it when hasError is still false.
        if (selectedMode == 0) { // для FTP режима - скачиваем файл с сервера
            // Флаги для процессов закачки и заливки БД
            hasError = false; // Ставим начальные значения. Проверяем выполняются 2 этапа - вначале скачивание с ftp-сервера и только если получилось - перезапись БД
            dbUpdateFailed = false;
            // Запускаем закачку файла с FTP сервера (сначала проверяем наличие интернет соединения)
            if (isNetworkAvailable()) {
                ftpImportTask = new FtpImportTask();
                ftpImportTask.execute();
            } else {
                showMessage("Ошибка! Отсутствует Интернет соединение! Установите соединение в настройках Вашего устройства, затем повторите попытку.");
            }
        }

        // File mode skips the network and parses whatever import file is already in getFilesDir().
        // log is not reset on this path, so new messages are appended to the previous contents.
        if (selectedMode == 1) { // Если режим записи файла выбран - только перезаписываем БД в единой очереди
            dbUpdateFailed = false;
            dbUpdateTask = new DatabaseUpdateTask();
            dbUpdateTask.execute();
        }
    }

    public void btUpload_Click(View view) { // метод, запускающийся при нажатии на кнопку записи файла
        // Запускаем в отдельном потоке перезапись заказов в файл для обмена с 1С
        log = "";
        // log was cleared just above because every task in the upload chain appends to it.
        showMessage("Сохранение документов в файл выгрузки...");
        exportFileTask = new ExportFileTask();
        exportFileTask.execute();
    }

    public void btDelete_Click(View view) { // удаление документов-накладных и их строк при нажатии кнопки "удалить документы" (после ввода пароля)
        // The delete needs the admin password from settings. The typed value is compared exactly,
        // case included.
        AlertDialog.Builder passBuilder = new AlertDialog.Builder(this);
        passBuilder.setMessage("Пароль");
        final EditText passInput = new EditText(this);
        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passBuilder.setView(passInput);
        // AlertDialog closes itself after either button, so neither handler dismisses it.
        passBuilder.setPositiveButton("ОК", (dialog, which) -> checkAdminPassword(passInput, dialog, which));
        passBuilder.setNegativeButton("Отмена", (dialog, which) -> dismissDialog(dialog, which));
        passBuilder.show();
    }
    private void checkAdminPassword(EditText passInput, DialogInterface dialog, int which) {
        String password = passInput.getText().toString();
        // On a match both document tables are emptied right away with no further confirmation.
        if (password.equals(adminPassword)) {
            deleteDocuments();
        } else { // при неверном пароле выводим сообщение
            infoView.setText("Неверный пароль!");
        }
    }
    /**
     * Exists only so the negative button has a handler. The dialog closes on its own.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        // Диалог закрывается сам, дополнительных действий нет
    }
    private void deleteDocuments() { // окончательный метод удаления документов
        // Очищаем таблицу с документами (накладными)
        DocsTable docStore = new DocsTable(this);
        // Runs on the main thread. DocsTable is emptied before OrdersTable, and each is closed
        // right after.
        docStore.deleteAll();
        docStore.close();
        // Очищаем таблицу со строками документов
        OrdersTable orderStore = new OrdersTable(this);
        orderStore.deleteAll();
        orderStore.close();
        // Выводим сообщение
        showMessage("Документы удалены.");
    }

    /**
     * Check if the device has Internet connection.
     *
     * @return true if the device has Internet connection, false otherwise.
     */
    private boolean isNetworkAvailable() {
        // Get the system service for checking network status
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check if the device has an active network connection
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // True whenever an active network exists, even if it is still connecting. The FTP and HTTP
        // calls report their own failures.
        return (networkInfo != null);
    }

    // **********блокировка ориентации экрана, чтобы не было ошибок вывода при переворачивании*********************/
    // Определяем текущую ориентацию экрана и блокируем ориентацию экрана
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockCurrentOrientation() {
        // Если ориентация портретная
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Блокируем нынешнее положение экрана на вертикальной
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {// Иначе выполняем условие для горизонтальной ориентации
            // Блокируем нынешнее возможное положение экрана на горизонтальной
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    // Вернуть экран в подвижный (ориентация по датчику)
    private void unlockOrientation() {
        // Restores rotation by sensor, not the manifest setting. After any task the screen follows
        // the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /***************************Второстепенный поток закачки файла с FTP сервера в AsyncTask **********************/
    private class FtpImportTask extends AsyncTask<Void, String, Void> {
        /**
         * The steps are connect, log in, change to ftpImportDir, read the file date, then download
         * into getFilesDir(). Each failed step sets hasError and skips the rest. The disconnect
         * always runs.
         */
        protected Void doInBackground(Void... unused) { // Вся загрузка файла происходит в AsyncTask
            File importFile = new File(appContext.getFilesDir(), importFileName);
            FtpClient ftpClient = new FtpClient();
            ftpClient.setType(2);
            // Подключаемся и авторизуемся
            String toolMsg = "Подключаемся к " + ftpHost + " ...\n";
            publishProgress(toolMsg);
            log = log + toolMsg;
            // ftpPort is stored as text and parsed on every connect. A value that is not a number
            // is reported as a failed connect.
            connectToServer(ftpClient, ftpHost, ftpPort);
            // connectToServer swallows its own exceptions, so the outcome is only visible through
            // ftpClient.isConnected().
            if(ftpClient.isConnected()) { // подключение установлено
                toolMsg = "Авторизация...";
                publishProgress(toolMsg);
                login(ftpClient, ftpUser, ftpPassword);
                // Если авторизация успешна, переходим в каталог для импорта файлов и скачиваем
                if (ftpClient.isAuthenticated()) {
                    // The login call also returns nothing. Its result is read through
                    // ftpClient.isAuthenticated() above.
                    toolMsg = "Переход в каталог " + ftpImportDir + " ...\n";
                    publishProgress(toolMsg);
                    log = log + toolMsg;
                    // Попытка перейти в каталог
                    if (changeDirectory(ftpClient, ftpImportDir)) {

                        toolMsg = "Загрузка файла...\n";
                        publishProgress(toolMsg);
                        log = log + toolMsg;

                        // Выводим в лог дату модификации файла базы данных на FTP
                        String modTimeFormatted = "";
                        // A failure to read the date is only logged. The download continues, and
                        // the date text stays empty, as it does for a null date.
                        try { // пробуем получить отформатированное дата время последнего редактирования файла в каталоге FTP
                            Date fileDate = ftpClient.modifiedDate(importFileName);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy (HH:mm)", Locale.getDefault());
                            modTimeFormatted = fileDate == null ? "" : sdf.format(fileDate);
                        } catch (IOException e) { // Если дату получить не удалось - просто не выводим, но продолжаем закачку БД
                            log = log + "Ошибка получения даты файла на FTP. " + e.toString() + " ...\n";
                            e.printStackTrace();
                        } catch (FtpIllegalReplyException e) {
                            log = log + "Ошибка ответа сервера FTP. " + e.toString() + " ...\n";
                            e.printStackTrace();
                        } catch (FtpException e) {
                            log = log + "Ошибка получения даты файла на FTP. " + e.toString() + " ...\n";
                            e.printStackTrace();
                        }
                        log = log + "Загружается база данных с датой выгрузки " + modTimeFormatted + " ...\n";

                        // The download overwrites importFileName in getFilesDir(), which
                        // DatabaseUpdateTask then reads.
                        if (downloadFile(ftpClient, importFileName, new File(importFile.toString()))){
                            toolMsg = "Файл загружен.\n";
                            publishProgress(toolMsg);
                            log = log + toolMsg;
                        } else {
                            toolMsg = "Ошибка загрузки файла! Файл не загружен с FTP-сервера!\n";
                            log = log + toolMsg;
                            publishProgress(toolMsg);
                            // hasError is what onPostExecute checks to decide whether to start the
                            // database update.
                            hasError = true; //При наличии ошибки при закачке не вызываем метод обновления таблиц (см очередь в метод onPostExecute(Void result)))
                        }
                    } else { // Ошибка входа в каталог FTP с файлом
                        toolMsg = "Ошибка входа в каталог " + ftpImportDir + ". Файл не загружен с FTP-сервера!\n";
                        log = log + toolMsg;
                        publishProgress(toolMsg);
                        hasError = true; //При наличии ошибки при закачке не вызываем метод обновления таблиц (см очередь в метод onPostExecute(Void result)))
                    }
                } else { // Ошибка авторизации
                    log = log + "Ошибка! Неправильный логин или пароль подключения к серверу! Файл не загружен с FTP-сервера!\n";
                    toolMsg = "Ошибка! Неправильный логин или пароль подключения к серверу! Файл не загружен с FTP-сервера!\n";
                    publishProgress(toolMsg);
                    hasError = true; //При наличии ошибки при закачке не вызываем метод обновления таблиц (см очередь в метод onPostExecute(Void result)))
                }
            } else { // Подключение к FTP серверу не удалось
                log = log + "Ошибка подключения к серверу! Файл не загружен с FTP-сервера!\n";
                toolMsg = "Ошибка подключения к серверу! Файл не загружен с FTP-сервера!\n";
                publishProgress(toolMsg);
                hasError = true; //При наличии ошибки при закачке не вызываем метод обновления таблиц (см очередь в метод onPostExecute(Void result)))
            }
            // Runs on every path, including failed connects, so the client is always released.
            disconnectFromServer(ftpClient);
            return null;
        }
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            unlockOrientation(); // разблокировка ориентации
            if (!hasError) { // Файл скачан - запускаем обновление базы данных
                // The dialog is dismissed before DatabaseUpdateTask starts, because that task
                // stores a new dialog in the same progressDialog field.
                progressDialog.dismiss();
                dbUpdateTask = new DatabaseUpdateTask();
                dbUpdateTask.execute();
            } else { // При ошибке выводим лог с подсказкой и включаем кнопки
                log = log + "Произошла ошибка загрузки. Возможные причины - отсутствие Интернет-соединения, пробемы с FTP сервером, или допущенная ошибка в настройках FTP. Для начала, зайдите в окно настроек приложения и проверьте, возможно Вы допустили ошибку в параметрах FTP.";
                showMessage(log);
                progressDialog.dismiss();
                enableButtons();
            }
        }
        protected void onProgressUpdate (String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage(progress[0]); // обновить выведенное на диалоге сообщение
        }
        /**
         * Runs on the main thread before doInBackground. The dialog, locked orientation and
         * disabled buttons all exist before any progress update arrives.
         */
        protected void onPreExecute() { // запускаем диалог на основном потоке (выводиться сообщение загрузки обновлений)
            super.onPreExecute();
            // A rotation would recreate the Activity while the task still holds the old instance's
            // dialog and views. The lock stays until onPostExecute unlocks it.
            lockCurrentOrientation(); // Блокируем ориентацию экрана
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            progressDialog.setMessage("Загрузка обновлений для Базы Данных...");
            progressDialog.setCanceledOnTouchOutside(false); // запрет закрытия диалога при касании за его границами
            progressDialog.show();
            disableButtons(); // При закачке файла отключаем кнопки
            // This is the start of a download report. DatabaseUpdateTask appends to this log and
            // does not reset it.
            log = ""; // Очищаем лог в начале попытки загрузки обновлений каталогов
        }
    }
    // метод, закачивающий файл с FTP сервера
    private boolean downloadFile(FtpClient ftpClient, String fileName, File file) {
        // Returns true only when ftpClient.download returns without throwing. Every caught exception type
        // adds its own line to log and returns false.
        try {
            file = new File(file.toString());
            ftpClient.download(fileName, file);
            return true;
        } catch (IllegalStateException e) {
            log = log + "Ошибка при скачивании файла! Повторите попытку позже. " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            log = log + "Ошибка при скачивании файла! Файл не найден! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при скачивании файла! Возможно, недостаточно памяти на устройстве" + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка FTP при скачивании файла! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка при скачивании файла! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpDataTransferException e) {
            log = log + "Произошла ошибка при скачивании файла! Повторите попытку. " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpAbortedException e) {
            log = log + "Ошибка! Скачивание файла неожиданно завершилось! Повторите попытку. " + e.getMessage() + "\n";
            e.printStackTrace();
        }
        return false;
    }
    /*************Основной поток обновления БД из загруженного файла импорта в AsyncTask**********************/
    // Реализация внутреннего класса потока переноса данных из загруженного на телефон файла в базу приложения в AsyncTask
    public class DatabaseUpdateTask extends AsyncTask<Void, String, Void> {

        protected Void doInBackground(Void... unused) {
            // The reference tables are wiped and rebuilt from the import file in one transaction,
            // so a missing or broken file leaves the old rows in place.
            SQLiteDatabase db = new DatabaseHelper(ExchangeActivity.this).getWritableDatabase();

            try {
                // Подготавливаем парсер XML
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                // Получаем файл для импорта данных из 1С
                File importFile = new File(appContext.getFilesDir(), importFileName);
                // UTF-8 чтение из файла
                FileInputStream fIn = new FileInputStream(importFile);

                // Для вывода шкалы прогресса импорта определяем количество элементов в обновляемом файле (считает только элементы - довольно быстро)
                int totalCount = 0;
                // This first pass only counts lines that contain "<item" in any case, as
                // importEvents matches it, to size the progress bar. It counts lines, not tags.
                BufferedReader br = new BufferedReader(new FileReader(importFile));
                String strLine;
                while ((strLine = br.readLine()) != null)   {
                    // Строки с тегами наборов данных
                    if ((strLine.toLowerCase().contains("<item"))){ totalCount++;}
                }
                br.close();

                // The file is read a second time for parsing, through the stream opened above.
                parser.setInput(new InputStreamReader(fIn));

                // A missing file has already thrown FileNotFoundException at new FileInputStream.
                // That is caught by the outer IOException handler, so this block is reached only
                // when the file exists.
                if (importFile.exists()) {
                    try {
                        // All inserts from importEvents share one transaction, so they are written
                        // together.
                        db.beginTransaction();
                        // Стираем старые данные из справочников
                        db.delete("Clients", null, null);
                        db.delete("Products", null, null);
                        db.delete("Pricelists", null, null);
                        // Ошибки чтения и разбора отменяют всё обновление
                        try {
                            importEvents(parser, db, totalCount);
                        } catch (XmlPullParserException e) {
                            log = log + "Ошибка разбора XML файла. " + e.toString() + " ...\n";
                            log = log + "Файл с базой данных содержит ошибки, либо выгружен не до конца. Возможно нужно выгрузить базу из 1С ещё раз.";
                            e.printStackTrace();
                            dbUpdateFailed = true;
                        } catch (IOException e) {
                            log = log + "Ошибка чтения XML файла. " + e.toString() + " ...\n";
                            e.printStackTrace();
                            dbUpdateFailed = true;
                        }
                        // After the parse or read errors caught above the transaction rolls back,
                        // and the old rows stay.
                        if (!dbUpdateFailed) db.setTransactionSuccessful();
                    } catch (Exception e) {
                        log = log + "Ошибка транзакции при обновлении базы данных. " + e.toString() + " ...\n";
                        e.printStackTrace();
                        dbUpdateFailed = true;
                    } finally {
                        // endTransaction must run on every path, or the database would stay locked
                        // in a transaction.
                        db.endTransaction();
                        // закрываем входящий поток
                        fIn.close();
                    }
                }
            } catch (XmlPullParserException e) {
                log = log + "Ошибка разбора XML файла. " + e.toString() + " ...\n";
                log = log + "Файл с базой данных содержит ошибки, либо выгружен не до конца. Возможно нужно выгрузить базу из 1С ещё раз.";
                e.printStackTrace();
                dbUpdateFailed = true;
            } catch (IOException e) {
                log = log + "Ошибка чтения XML файла. " + e.toString() + " ...\n";
                e.printStackTrace();
                dbUpdateFailed = true;
            }
            db.close();

            return null;
        }
        // парсинг XML файла для записи данных в базу
        private void importEvents(XmlPullParser parser, SQLiteDatabase db, int totalCount) throws XmlPullParserException, IOException {
            // Walks the XML once. A container tag switches the mode and each item is inserted by
            // the current mode. tableChanger and isGroup persist until another container tag
            // changes them.
            int tableChanger = 0; // Режим записи: 1 = клиенты, 2 = товары, 3 = прайс-листы
            boolean rootFound = false;
            boolean isGroup = false;
            boolean isPricelistEmpty = true;
            int count = 0; // счетчик позиций для прогресс бара
            int pricelistRowCounter = 0; // для сквозной нумерации прайс-листов

            // Tag names are compared in lower case, so any capitalization of the tags is accepted.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName().toLowerCase();
                        // Теги до корневого тега salesmaster пропускаем
                        if (!rootFound && !name.equals("salesmaster")){
                            // Everything before the first salesmaster start tag is ignored. After
                            // it every tag is handled, even tags outside that element.
                            eventType = parser.next();
                            continue;
                        }
                        else {
                            rootFound = true;
                        }
                        // Извлекаем данные о константах (в первую очередь основной прайс-лист)
                        if (name.equals("constants")) {
                            // Each pricelist attribute on constants overwrites main_pricelist.
                            // With several such attributes, the last one wins.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String atrName = parser.getAttributeName(i).toLowerCase();
                                String atrValue = parser.getAttributeValue(i);
                                if(atrName.equals("pricelist")){
                                    editor = prefs.edit();
                                    editor.putString("main_pricelist", atrValue);
                                    editor.apply();
                                }
                            }
                        }
                        // Задаем режим внесения прайс-листов
                        if (name.equals("pricelists")){
                            // From here on every item is a price list row until a catalog tag
                            // changes the mode.
                            tableChanger = 3; // Записываем прайс-листы
                        }
                        // Задаем режим внесения клиентов или продуктов (в зависимости от обновляемого каталога)
                        if (name.equals("catalog")) {
                            // Only the first attribute is read, so comment must come first in the
                            // catalog tag. Any other value leaves the previous mode in place.
                            String attributeName = parser.getAttributeName(0).toLowerCase(); // Первый аттрибут - тип каталога (клиенты или продукты)
                            String typeValue = parser.getAttributeValue(0).toLowerCase();
                            if (attributeName.equals("comment") && typeValue.equals("clients"))
                            {// режим перезаписи справочника клиентов
                                tableChanger = 1;
                            }
                            if (attributeName.equals("comment") && typeValue.equals("products"))
                            { // режим перезаписи справочника продуктов
                                tableChanger = 2;
                            }
                        }
                        // Задаем режим внесения групп или позиций
                        if (name.equals("groups")) {
                            // isGroup is not reset between catalogs. A catalog without its own
                            // groups or elements tag keeps the previous setting.
                            isGroup = true;
                        }
                        if (name.equals("elements")) {
                            isGroup = false;
                        }
                        // Извлекаем данные об одной позиции, сохраняем в общей куче данных аттрибутов
                        if (name.equals("item")) {
                            // Создаем карту для сохранения пар [аттрибут, значение]
                            Map<String, String> attributes = new HashMap<>();
                            // Names are lowercased before being put in the map. Two attributes
                            // that differ only in case collapse into one, and the later one wins.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String atrName = parser.getAttributeName(i).toLowerCase();
                                String atrValue = parser.getAttributeValue(i);
                                attributes.put(atrName, atrValue);
                            }
                            // Вносим полученные данные в таблицу, соответствующую текущему режиму
                            if(tableChanger == 3) { // записываем прайс-листы

                                // Прайс-лист считается полученным, если у элемента есть аттрибуты
                                if (!attributes.isEmpty()) {
                                    // An item with no attributes still inserts a row below, but it
                                    // does not count as a received price list.
                                    isPricelistEmpty = false;
                                }
                                if (attributes.get("type") == null) {
                                    attributes.put("type", "");
                                }
                                if (attributes.get("name") == null) {
                                    attributes.put("name", "");
                                }
                                ContentValues pricelistRow = new ContentValues();
                                pricelistRow.put("type", attributes.get("type"));
                                pricelistRow.put("name", attributes.get("name"));
                                // indx keeps the file order of price list rows, starting at 0 and
                                // rising by one for every item, including empty ones.
                                pricelistRow.put("indx", pricelistRowCounter); // Нумеруем каждый прайс-лист для последующей сортировки

                                // любую запись помещаем в базу в виде строки
                                db.insert("Pricelists", null, pricelistRow);
                                // Price list rows are not counted in count, so they do not move
                                // the progress bar.
                                pricelistRowCounter++;
                            }

                            // ****ГРУППЫ****
                            if (isGroup) {

                                // записываем группы клиентов
                                if (tableChanger == 1) {
                                    // Пополняем счетчик записей для прогресс бара
                                    count++;

                                    // Вносим в таблицу Clients
                                    ContentValues clientsGroupRow = new ContentValues();

                                    // идентификатор группы клиентов
                                    if (attributes.get("guid") == null) {
                                        attributes.put("guid", "");
                                    }
                                    String clientId = attributes.get("guid");

                                    // Инициализируем имя (либо пустотой, либо получаем из атрибутов)
                                    if (attributes.get("name") == null) {
                                        attributes.put("name", "");
                                    }
                                    String clientName = attributes.get("name");

                                    // Родительская группа у групп задается аттрибутом parid
                                    // A missing or empty parid becomes "0", which makes the group
                                    // a root node.
                                    if (attributes.get("parid") == null || attributes.get("parid").equals("")) {
                                        attributes.put("parid", "0");
                                    }
                                    String clientParentId = attributes.get("parid");

                                    // остальные поля для группы заполняем значениями по умолчанию
                                    String clientDiscount = "0";
                                    String clientMarkup = "0";
                                    String clientAddress = "";
                                    String clientInfo = "";
                                    String clientPricelist = "";
                                    String clientLongitude = "";
                                    String clientLatitude = "";
                                    String clientRoute = "";
                                    String clientRouteOrder = "0";

                                    // помещаем в базу
                                    clientsGroupRow.put("clientID", clientId);
                                    // Groups are stored in the same table as elements and told
                                    // apart only by groupFlag "1".
                                    clientsGroupRow.put("groupFlag", "1");
                                    clientsGroupRow.put("parentID", clientParentId);
                                    clientsGroupRow.put("clientName", clientName);
                                    // latinName holds the transliterated lowercase name next to
                                    // the original.
                                    clientsGroupRow.put("latinName", Transliterator.transliterate(clientName.toLowerCase()));
                                    clientsGroupRow.put("discount", clientDiscount);
                                    clientsGroupRow.put("markup", clientMarkup);
                                    clientsGroupRow.put("address", clientAddress);
                                    clientsGroupRow.put("info", clientInfo);
                                    clientsGroupRow.put("pricelist", clientPricelist);
                                    clientsGroupRow.put("longitude", clientLongitude);
                                    clientsGroupRow.put("latitude", clientLatitude);
                                    clientsGroupRow.put("route", clientRoute);
                                    clientsGroupRow.put("routeOrder", clientRouteOrder);

                                    db.insert("Clients", null, clientsGroupRow);
                                }

                                // записываем группы товаров
                                if (tableChanger == 2) {
                                    // Пополняем счетчик записей для прогресс бара
                                    count++;

                                    // Вносим в таблицу Products
                                    ContentValues productGroupRow = new ContentValues();

                                    // идентификатор группы товаров
                                    if (attributes.get("guid") == null) {
                                        attributes.put("guid", "");
                                    }
                                    String productId = attributes.get("guid");

                                    // Инициализируем имя (либо пустотой, либо получаем из атрибутов)
                                    if (attributes.get("name") == null) {
                                        attributes.put("name", "");
                                    }
                                    String productName = attributes.get("name");

                                    // Родительская группа у групп задается аттрибутом parid
                                    if (attributes.get("parid") == null || attributes.get("parid").equals("")) {
                                        attributes.put("parid", "0");
                                    }
                                    String productParentId = attributes.get("parid");

                                    // остальные поля для группы заполняем значениями по умолчанию
                                    String productPrice = "0"; // цена группы всегда равна нулю
                                    // The numeric fields of a group are stored as "0", while its
                                    // text fields stay empty.
                                    String productStock = "0";
                                    String productArticle = "";
                                    String productImage = "";
                                    String productDefaultPrice = "0";
                                    String productBox = "";
                                    String productUnit = "";

                                    // помещаем в базу
                                    productGroupRow.put("productID", productId);
                                    productGroupRow.put("groupFlag", "1");
                                    productGroupRow.put("parentID", productParentId);
                                    productGroupRow.put("productName", productName);
                                    productGroupRow.put("latinName", Transliterator.transliterate(productName.toLowerCase()));
                                    productGroupRow.put("price", productPrice);
                                    productGroupRow.put("defaultPrice", productDefaultPrice);
                                    productGroupRow.put("stock", productStock);
                                    productGroupRow.put("article", productArticle);
                                    productGroupRow.put("image", productImage);
                                    productGroupRow.put("box", productBox);
                                    productGroupRow.put("unit", productUnit);

                                    db.insert("Products", null, productGroupRow);
                                }
                            }

                            // ****ЭЛЕМЕНТЫ****
                            else { // если не является группой - пишем элемент справочника

                                // записываем клиентов
                                if (tableChanger == 1) {
                                    // Пополняем счетчик записей для прогресс бара
                                    count++;
                                    ContentValues clientElementRow = new ContentValues();

                                    if (attributes.get("guid") == null) {
                                        attributes.put("guid", "");
                                    }
                                    String clientId = attributes.get("guid");

                                    // Инициализируем имя (либо пустотой, либо получаем из атрибутов)
                                    if (attributes.get("name") == null) {
                                        attributes.put("name", "");
                                    }
                                    String clientName = attributes.get("name");

                                    // Присваиваем head-group id в поле parent_id у elements
                                    // Elements take their parent from grpid, not parid. A missing
                                    // or empty value puts the element at the root ("0").
                                    if (attributes.get("grpid") == null || attributes.get("grpid").equals("")) {
                                        attributes.put("grpid", "0");
                                    }
                                    String clientParentId = attributes.get("grpid");

                                    // Missing element values are stored as empty strings, not "0",
                                    // unlike the group defaults above.
                                    if (attributes.get("disc") == null) {
                                        attributes.put("disc", "");
                                    }
                                    String clientDiscount = attributes.get("disc");
                                    if (attributes.get("markup") == null) {
                                        attributes.put("markup", "");
                                    }
                                    String clientMarkup = attributes.get("markup");
                                    if (attributes.get("addr") == null) {
                                        attributes.put("addr", "");
                                    }
                                    String clientAddress = attributes.get("addr");
                                    if (attributes.get("info") == null) {
                                        attributes.put("info", "");
                                    }
                                    String clientInfo = attributes.get("info");
                                    if (attributes.get("pricetype") == null) { // здесь аттрибут для прайса клиента - pricetype
                                        attributes.put("pricetype", "");
                                    }
                                    String clientPricelist = attributes.get("pricetype");
                                    if (attributes.get("long") == null) {
                                        attributes.put("long", "");
                                    }
                                    String clientLongitude = attributes.get("long");
                                    if (attributes.get("lat") == null) {
                                        attributes.put("lat", "");
                                    }
                                    String clientLatitude = attributes.get("lat");
                                    if (attributes.get("route") == null) {
                                        attributes.put("route", "");
                                    }
                                    String clientRoute = attributes.get("route");
                                    // A missing route_order is stored as "" for clients, while
                                    // client groups use "0".
                                    if (attributes.get("route_order") == null) {
                                        attributes.put("route_order", "");
                                    }
                                    String clientRouteOrder = attributes.get("route_order");


                                    // помещаем в базу
                                    clientElementRow.put("clientID", clientId);
                                    clientElementRow.put("groupFlag", "0"); // элемент, не группа
                                    clientElementRow.put("parentID", clientParentId);
                                    clientElementRow.put("clientName", clientName);
                                    clientElementRow.put("latinName", Transliterator.transliterate(clientName.toLowerCase()));
                                    clientElementRow.put("discount", clientDiscount);
                                    clientElementRow.put("markup", clientMarkup);
                                    clientElementRow.put("address", clientAddress);
                                    clientElementRow.put("info", clientInfo);
                                    clientElementRow.put("pricelist", clientPricelist);
                                    clientElementRow.put("longitude", clientLongitude);
                                    clientElementRow.put("latitude", clientLatitude);
                                    clientElementRow.put("route", clientRoute);
                                    clientElementRow.put("routeOrder", clientRouteOrder);

                                    db.insert("Clients", null, clientElementRow);
                                }

                                // записываем продукцию
                                if (tableChanger == 2) {
                                    // Пополняем счетчик записей для прогресс бара
                                    count++;

                                    ContentValues productElementRow = new ContentValues();

                                    if (attributes.get("guid") == null) {
                                        attributes.put("guid", "");
                                    }
                                    String productId = attributes.get("guid");

                                    // Инициализируем имя (либо пустотой, либо получаем из атрибутов)
                                    if (attributes.get("name") == null) {
                                        attributes.put("name", "");
                                    }
                                    String productName = attributes.get("name");

                                    // Присваиваем head-group id в поле parent_id у elements
                                    if (attributes.get("grpid") == null || attributes.get("grpid").equals("")) {
                                        attributes.put("grpid", "0");
                                    }
                                    String productParentId = attributes.get("grpid");

                                    // The price column of an element is always "0". The value from
                                    // the file goes to defaultPrice.
                                    String productPrice = "0";
                                    if (attributes.get("quant") == null) {
                                        attributes.put("quant", "");
                                    }
                                    String productStock = attributes.get("quant");
                                    if (attributes.get("artic") == null) {
                                        attributes.put("artic", "");
                                    }
                                    String productArticle = attributes.get("artic");
                                    String productImage = "";
                                    if (attributes.get("price") == null) { // аттрибут price - цена по умолчанию
                                        attributes.put("price", "");
                                    }
                                    // A decimal comma becomes a dot, so "12,50" is stored as
                                    // "12.50". Nothing else in the value is changed.
                                    String productDefaultPrice = attributes.get("price").replace(",",".");
                                    String productBox = "";
                                    String productUnit = "";

                                    // помещаем в базу
                                    productElementRow.put("productID", productId);
                                    productElementRow.put("groupFlag", "0"); // элемент, не группа
                                    productElementRow.put("parentID", productParentId);
                                    productElementRow.put("productName", productName);
                                    productElementRow.put("latinName", Transliterator.transliterate(productName.toLowerCase()));
                                    productElementRow.put("price", productPrice);
                                    productElementRow.put("defaultPrice", productDefaultPrice);
                                    productElementRow.put("stock", productStock);
                                    productElementRow.put("article", productArticle);
                                    productElementRow.put("image", productImage);
                                    productElementRow.put("box", productBox);
                                    productElementRow.put("unit", productUnit);

                                    db.insert("Products", null, productElementRow);
                                }
                            }
                            // После каждой записи клиента или товара обновляем процент в окне загрузки
                            if (tableChanger == 1 || tableChanger == 2) {
                                // Integer percent: 45 rows of 300 give 15.
                                int numberPercent = count*100/totalCount;
                                publishProgress("Обновляются справочники: " + numberPercent + "%");
                            }
                        }
                    }
                eventType = parser.next();
            }

            // Если прайс-листы не получены, добавляем базовый прайс-лист по умолчанию
            if(isPricelistEmpty) {
                // When no price list item had attributes, a single default list of type "1" is
                // added. main_pricelist and current_pricetype are then set to that type.
                ContentValues defaultPriceList = new ContentValues();
                defaultPriceList.put("type", "1");
                defaultPriceList.put("name", "Базовый");
                defaultPriceList.put("indx", 0);
                db.insert("Pricelists", null, defaultPriceList);

                SharedPreferences.Editor pricelistEditor = prefs.edit();
                pricelistEditor.putString("main_pricelist", "1");
                // current_pricetype is written only in this fallback. A received price list leaves
                // it unchanged.
                pricelistEditor.putString("current_pricetype", "1");
                pricelistEditor.apply();
            }
        }
        protected void onPostExecute (Void result) { // действия после выполнения
            super.onPostExecute(result);

            enableButtons(); // При завершении процесса включаем кнопки обратно
            progressDialog.dismiss(); // закрываемое сообщение
            // Уведомляем об окончании работы
            log = dbUpdateFailed ? log + "При загрузке базы данных произошли ошибки! База данных не обновлена!\n" : log + "Загрузка базы данных завершена!\n";
            // The final report includes the download messages, because FtpImportTask's log is not
            // reset.
            showMessage(log);
            unlockOrientation(); // разблокировка ориентации
        }

        protected void onProgressUpdate (String... progress){
            super.onProgressUpdate(progress);
            // обновить выведенное на диалоге сообщение
            progressDialog.setMessage(progress[0]);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            lockCurrentOrientation(); // Блокируем ориентацию экрана
            // Appends rather than resets, so the FTP download messages stay in front of the update
            // messages.
            log = log + "Начато обновление справочников Базы Данных...\n";
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            progressDialog.setMessage("Обновление справочников Базы Данных...");
            progressDialog.setCanceledOnTouchOutside(false); // запрет закрытия диалога при касании за его границами
            progressDialog.show();
            disableButtons();
        }
    }
    /******************Основной поток выгрузки данных из приложения в XML в AsyncTask********/
    private class ExportFileTask extends AsyncTask<Void, Void, Void> {
        /**
         * Writes the documents to the export file in getFilesDir(). In FTP mode, onPostExecute
         * then starts ExportUploadTask on that file.
         */
        protected Void doInBackground(Void... unused) {
            SQLiteDatabase db = new DatabaseHelper(ExchangeActivity.this).getReadableDatabase();
            SalesExporter exporter = new SalesExporter(appContext, db);
            // пытаемся осуществить экспорт с обработкой ошибок
            try {
                // The count returned by exportDocuments is reported as the number of documents.
                int countRows = exporter.exportDocuments();
                // Выводим сообщение (с количеством записей)
                log = log + "Файл успешно сохранен!\n" + "Выгружено " + countRows + " документов.\n";
            } catch (IOException e) {
                log = log + "Ошибка ввода/вывода при сохранении! " + e.getMessage() + " Возможно, недостаточно памяти на устройстве.\n";
                e.printStackTrace();
            }
            db.close();
            return null;
        }
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            unlockOrientation(); // разблокировка ориентации
            enableButtons(); // При завершении процесса включаем кнопки обратно
            progressDialog.dismiss(); // закрываемое сообщение
            showMessage(log); // выводим сообщение
            // Создаем и запускаем фоновый поток отправки файла выгрузки на FTP сервер (только в FTP-режиме)
            if (selectedMode == 0) { // Если выбран режим записи данных на сервер (FTP, а не файл)
                if (isNetworkAvailable()) { // Проверяем интернет
                    // uploadFileName tells the upload tasks which file to send. The value set here
                    // makes ExportUploadTask go on to GPX.
                    uploadFileName = exportFileName;
                    log = log + "Отправка файла выгрузки...\n";
                    exportUploadTask = new ExportUploadTask();
                    exportUploadTask.execute();
                } else { // Если нет интернета - сообщение
                    showMessage("Ошибка! Отсутствует Интернет соединение! Установите соединение в настройках Вашего устройства, затем повторите попытку."); // Выводим сообщение
                }
            }
        }
        protected void onPreExecute() {
            super.onPreExecute();
            lockCurrentOrientation(); // Блокируем ориентацию экрана
            disableButtons();
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            progressDialog.setMessage("Создание файла выгрузки...");
            progressDialog.show();
        }
    } // end of ExportFileTask class
    /******************Основной поток выгрузки данных GPX в AsyncTask********/
    private class GpxFileTask extends AsyncTask<Void, Void, Void> {
        /**
         * Builds the GPX file. It is started only from ExportUploadTask, and in FTP mode it hands
         * over to GpxUploadTask.
         */
        protected Void doInBackground(Void... unused) {
            SQLiteDatabase db = new DatabaseHelper(ExchangeActivity.this).getReadableDatabase();
            GpxExporter exporter = new GpxExporter(appContext, db);
            // пытаемся осуществить экспорт с обработкой ошибок
            try {
                exporter.export();
                // Выводим сообщение
                log = log + "Файл GPX успешно сохранен!\n";
            } catch (IOException e) {
                log = log + "Ошибка ввода/вывода при сохранении файла GPX! " + e.getMessage() + " Возможно, недостаточно памяти на устройстве.\n";
                e.printStackTrace();
            }
            db.close();
            return null;
        }
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            unlockOrientation(); // разблокировка ориентации
            enableButtons(); // При завершении процесса включаем кнопки обратно
            progressDialog.dismiss(); // закрываемое сообщение
            showMessage(log); // выводим сообщение

            // Создаем и запускаем фоновый поток отправки файла GPX на FTP сервер (только в FTP-режиме)
            if (selectedMode == 0) { // Если выбран режим записи данных на сервер (FTP, а не файл)
                if (isNetworkAvailable()) { // Проверяем интернет
                    // uploadFileName is switched to the GPX file before GpxUploadTask reads it.
                    uploadFileName = gpxFileName;
                    log = log + "Отправка файла GPX...\n";
                    gpxUploadTask = new GpxUploadTask();
                    gpxUploadTask.execute();
                } else { // Если нет интернета - сообщение
                    showMessage("Ошибка! Отсутствует Интернет соединение! Установите соединение в настройках Вашего устройства, затем повторите попытку."); // Выводим сообщение
                }
            }
        }
        protected void onPreExecute() {
            super.onPreExecute();
            lockCurrentOrientation(); // Блокируем ориентацию экрана
            disableButtons();
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            progressDialog.setMessage("Создание файла GPX...");
            progressDialog.show();
        }
    }
    /***************************Второстепенный поток закачки файла выгрузки с GPX на FTP сервер **********************/
    private class GpxUploadTask extends AsyncTask <Void, String, Void> {
        /**
         * Sends uploadFileName to the folder named by gpx_ftp_dir, defaulting to "GPX". A failed
         * connect or login adds nothing here; only the messages from connectToServer or login
         * reach the log.
         */
        protected Void doInBackground(Void... unused) {
            // Reset at the start because the same field is shared with the other tasks.
            hasError = false;
            File uploadFile = new File(appContext.getFilesDir(), uploadFileName);
            // Подключаемся и авторизуемся
            FtpClient ftpClient = new FtpClient();
            ftpClient.setType(2);
            publishProgress("Подключение...");
            // The port is parsed again from text on every upload.
            connectToServer(ftpClient, ftpHost, ftpPort);
            if(ftpClient.isConnected()) { // подключение установлено
                publishProgress("Авторизация...");
                login(ftpClient, ftpUser, ftpPassword);
                // В случае успешной авторизации переходим в каталог и загружаем файл
                if (ftpClient.isAuthenticated()) {
                    publishProgress("Переход в каталог...");
                    // каталог для GPX берется из настроек
                    String gpxFtpDir = prefs.getString("gpx_ftp_dir", "GPX");
                    // The GPX folder is separate from ftpExportDir and comes from its own setting.
                    if(changeDirectory(ftpClient, gpxFtpDir)) { // пробуем перейти в заданный в настройках подкаталог для GPX
                        if (uploadFile(ftpClient, new File(uploadFile.toString()))) { // загружаем файл
                            log = log + "Файл GPX успешно отправлен!\n";
                        } else { // fail to upload
                            log = log + "Ошибка! Файл GPX не отправлен!\n";
                            hasError = true; // отмечаем ошибку отправки
                        }
                    } else { // fail to open directory
                        log = log + "Ошибка входа в каталог " + gpxFtpDir + ". Из-за этого файл GPX не удалось отправить!\n";
                        hasError = true; // отмечаем ошибку отправки
                    }
                }
            }
            // Runs on every path, including a failed connect or login.
            disconnectFromServer(ftpClient);
            return null;
        }
        protected void onPostExecute (Void result) {
            super.onPostExecute(result);
            enableButtons();
            progressDialog.dismiss(); // закрываем диалог
            showMessage(log); // выводим сообщение
            unlockOrientation(); // разблокировка ориентации
        }
        protected void onProgressUpdate (String... progress){
            super.onProgressUpdate(progress);
            // обновить выведенное на диалоге сообщение
            progressDialog.setMessage(progress[0]);
        }
        // Вызываем диалог
        protected void onPreExecute () {
            super.onPreExecute();
            lockCurrentOrientation(); // Блокируем ориентацию экрана во время обработки, чтобы случайно не сбросить прогресс поворотом при обработке, это не хорошо
            disableButtons(); // При запуске диалога прибираем кнопки
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            progressDialog.setMessage("Отправка GPX файла...");
            progressDialog.setCanceledOnTouchOutside(false); // запрет закрытия диалога при касании за его границами
            progressDialog.show();
        }
    }
    /***************************Второстепенный поток закачки файла выгрузки на FTP сервер **********************/
    private class ExportUploadTask extends AsyncTask <Void, String, Void> {
        /**
         * Sends uploadFileName to ftpExportDir. It follows the same steps as GpxUploadTask, but
         * its onPostExecute may continue the chain with GPX.
         */
        protected Void doInBackground(Void... unused) {
            hasError = false;
            File uploadFile = new File(appContext.getFilesDir(), uploadFileName);
            // Подключаемся и авторизуемся
            FtpClient ftpClient = new FtpClient();
            ftpClient.setType(2);
            String toolMsg;
            publishProgress("Подключение...");
            connectToServer(ftpClient, ftpHost, ftpPort);
            if(ftpClient.isConnected()) { // подключение установлено
                publishProgress("Авторизация...");
                login(ftpClient, ftpUser, ftpPassword);
                // В случае успешной авторизации переходим в каталог и загружаем заказанные товары в виде файла в XML формате
                if (ftpClient.isAuthenticated()) {
                    publishProgress("Переход в каталог...");
                    if(changeDirectory(ftpClient, ftpExportDir)) { // пробуем перейти в заданный в настройках подкаталог для обменов с сервером
                        if (uploadFile(ftpClient, new File(uploadFile.toString()))) { // загружаем файл.
                            log = log + "Файл успешно отправлен на FTP-сервер!\n";
                        } else { // fail to upload
                            toolMsg = "Ошибка! Файл не отправлен на FTP-сервер!\n";
                            log = log + toolMsg;
                            hasError = true; // отмечаем ошибку отправки
                        }
                    } else { // fail to open directory
                        toolMsg = "Ошибка входа в каталог " + ftpExportDir + ". Из-за этого файл с заказами не удалось отправить!\n";
                        log = log + toolMsg;
                        hasError = true; // отмечаем ошибку отправки
                    }
                }
            }
            disconnectFromServer(ftpClient);

            return null;
        }
        protected void onPostExecute (Void result) {
            super.onPostExecute(result);
            enableButtons(); // По завершении процесса включаем кнопки обратно
            progressDialog.dismiss(); // закрываемое сообщение
            showMessage(log); // Выводим сообщение
            unlockOrientation(); // разблокировка ориентации
            // Если был выгружен файл с заказами и в настройках включено сохранение/отправка GPX-треков
            if (uploadFileName.equals(exportFileName) && prefs.getBoolean("save_gpx_tracks",false)) { // сперва проверяем, что это не закачка файла gpx
                // Запускаем основной поток создания файла треков GPX
                gpxFileTask = new GpxFileTask();
                // Runs only after the export file was sent and save_gpx_tracks is on. A failed
                // upload still continues to GPX.
                gpxFileTask.execute();
            }
        }
        protected void onProgressUpdate (String... progress){
            super.onProgressUpdate(progress);
            // обновить выведенное на диалоге сообщение
            progressDialog.setMessage(progress[0]);
        }
        // Вызываем диалог
        protected void onPreExecute () {
            super.onPreExecute();
            lockCurrentOrientation(); // Блокируем ориентацию экрана во время обработки, чтобы случайно не сбросить прогресс поворотом при обработке, это не хорошо
            disableButtons(); // При запуске диалога прибираем кнопки
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            // The dialog opens with the accumulated log, which ends with the "sending" line added
            // in ExportFileTask.onPostExecute.
            progressDialog.setMessage(log);
            progressDialog.setCanceledOnTouchOutside(false); // запрет закрытия диалога при касании за его границами
            progressDialog.show();
        }
    }

    /**********************Методы для работы с FTP***************************************************************/
    private void connectToServer(FtpClient c, String host, String port) { // Подключиться к FTP
        // Exceptions are logged and swallowed. Callers learn the result only by checking
        // ftpClient.isConnected() afterwards.
        try {
            c.connect(host, Integer.parseInt(port));
        } catch (NumberFormatException e) {
            log = log + "Неверно указан порт FTP сервера! " + e.getMessage() + "\n";
        } catch (IllegalStateException e) {
            log = log + "Ошибка подключения к серверу! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при подключении к серверу! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка подключения к серверу FTP! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка подключения к серверу! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        }
    }

    private void login(FtpClient c, String userName, String password) {
        try {
            // Exceptions are logged and swallowed. Callers check ftpClient.isAuthenticated() afterwards.
            c.login(userName, password);
        } catch (IllegalStateException e) {
            log = log + "Ошибка в логине/пароле! " + e.getMessage() + " Зайдите в настройки и проверьте имя пользователя FTP и пароль.\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при аутентификации! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка аутентификации FTP! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка аутентификации! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        }
    }

    private boolean changeDirectory(FtpClient c, String path) {
        try {
            // Returns true only when c.changeDirectory returns without throwing.
            c.changeDirectory(path);
            return true;
        } catch (IllegalStateException e) {
            log = log + "Ошибка! Не удалось перейти в каталог " + path + ". " + e.getMessage() + " Возможно, данного каталога не существует на сервере.\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при переходе в каталог сервера! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка FTP при переходе в каталог " + path + ". " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка при переходе в каталог! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        }
        return false;
    }

    private boolean uploadFile(FtpClient c, File file) {
        try {
            file = new File(file.toString());
            // Returns true only when c.upload returns without throwing. FileNotFoundException must stay
            // before IOException.
            c.upload(file);
            return true;
        } catch (IllegalStateException e) {
            log = log + "Ошибка отправки файла выгрузки! Повторите попытку позже. " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            log = log + "Ошибка! Файл не найден! " + e.getMessage() + " Возможно, проблемы с памятью устройства.\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при отправке файла выгрузки! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка FTP при отправке файла выгрузки! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка при отправке файла выгрузки! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpDataTransferException e) {
            log = log + "Произошла ошибка при отправке файла выгрузки! Повторите попытку." + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpAbortedException e) {
            log = log + "Ошибка! Передача файла неожиданно завершилась! Повторите попытку. " + e.getMessage() + "\n";
            e.printStackTrace();
        }
        return false;
    }

    private void disconnectFromServer(FtpClient c) {
        try {
            // Called on every path, including after a failed connect. Its errors are only appended
            // to log.
            c.disconnect(true); // отключаемся от сервера
        } catch (IllegalStateException e) {
            log = log + "Ошибка отключения от сервера! Повторите попытку позже. " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (IOException e) {
            log = log + "Ошибка ввода/вывода при отключении от сервера! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpIllegalReplyException e) {
            log = log + "Произошла неизвестная ошибка при отключении от сервера FTP! " + e.getMessage() + "\n";
            e.printStackTrace();
        } catch (FtpException e) {
            log = log + "Ошибка при отключении от сервера! Код ошибки: " + e.getCode() + " " + e.getMessage() + "\n";
            e.printStackTrace();
        }
    }

    //****************************Проверка активации********************************************************************* //
    public static String md5(String s) { //метод md5 хеширования*
        // Returns the MD5 digest as 32 lowercase hex characters, or null if MD5 is unavailable.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] hash = digest.digest(s.getBytes());
            BigInteger bigInt = new BigInteger(1,hash);
            StringBuilder md5Hex = new StringBuilder(bigInt.toString(16));
            // BigInteger drops leading zero digits: a digest whose first byte is 0 prints as 30
            // digits and gets two zeros added back.
            while( md5Hex.length() < 32 ){
                md5Hex.insert(0, "0");
            }
            return md5Hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    /*******************Вывод сообщения на экран***************************/
    private void showMessage(String message) {
        // Always resets the color to black, overriding the green or red set by the license
        // messages.
        infoView.setTextColor(getResources().getColor(R.color.black));
        infoView.setText(message);
    }
}
